/*
 * Fills the header of a cobe's detail page from a Chat entry: title, owner, points, constellation
 * and an animated image. It picks between owner actions (edit, transfer) and viewer actions (like,
 * favorite) by comparing the signed-in account with the cobe's account. bindData stores the Chat
 * in the cobe field and installs every click listener, so the action methods read that field and
 * are meant to run only after a bind. Like, favorite and share requests go through the HTTP
 * proxies, and their callbacks route view and toast changes back through runOnUiThread or
 * mainHandler. Liked and favorited ids are also kept in CacheMap, so a later bind shows the grey,
 * unclickable button from the local record alone.
 */
package com.garmeren.module.elridex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;
import java.util.List;

public class ItemElriDexHeadViewHolder extends BaseViewHolder<Entry> {

    /**
     * The page fragment; sendCommments hands the comment send to it.
     */
    private ChatItemFragment fragment;

    /**
     * The Chat on display, set only by bindData with a non-null entry and read by every click
     * handler and network callback; it stays null until such a bind.
     */
    private Chat cobe;
    private View rootView;
    private ImageView backBtn, shareBtn;
    private RoundedImageView themView;
    private RoundedImageView ownerImageView, gradeImage;
    private FontTextView title, idView, send, sendCommentBtn, cobeInfoView, pointView, constellationView, equiqNum;
    private LinearLayout transferLayout, likeLayout, hostActLayout, noHostLayout, editLayout;
    private RelativeLayout sendLayout, themLayout;
    private TextView ownerNameView;
    /**
     * A no-argument Handler is tied to the looper of the thread that builds the holder; shareCobe
     * posts the share sheet through it.
     */
    private Handler mainHandler;
    private EditText editText;
    private InputMethodManager imm;
    /**
     * Set by bindData from either the local like cache or the server's m_Like flag; clackLike
     * changes the button but leaves this flag as it was.
     */
    public boolean liked = false;

    private FontTextView praiseView, uncommonView, topicView, gradeTxt, hatchView, favText;
    private ChatItemFragment.CommentAdapter listAdapter;
    private LinearLayout gradeLayout, hatchLayout, favLayout, equipLayout;

    public ItemElriDexHeadViewHolder(View itemView, ChatItemFragment.CommentAdapter adapter, ChatItemFragment fragment) {
        super(itemView);
        // Registration happens per holder at construction; onDestroy holds the matching
        // unregister.
        EventBus.getBus().register(this);
        rootView = itemView;
        listAdapter = adapter;
        mainHandler = new Handler();
        this.fragment = fragment;
        backBtn = (ImageView) rootView.findViewById(R.id.back_item_cobe);
        shareBtn = (ImageView) rootView.findViewById(R.id.share_item_cobe);
        idView = (FontTextView) rootView.findViewById(R.id.id_item_cobe);
        themView = (RoundedImageView) rootView.findViewById(R.id.them_item_cobe);
        themLayout = (RelativeLayout) rootView.findViewById(R.id.them_layout);
        title = (FontTextView) rootView.findViewById(R.id.title_item_cobe);
        ownerImageView = (RoundedImageView) rootView.findViewById(R.id.user_head_view);
        ownerNameView = (TextView) rootView.findViewById(R.id.user_name_view);

        sendCommentBtn = (FontTextView) rootView.findViewById(R.id.send_commment_item_cobe);
        sendLayout = (RelativeLayout) rootView.findViewById(R.id.action_bottom_bar);
        editText = (EditText) rootView.findViewById(R.id.comment_edit_box);
        send = (FontTextView) rootView.findViewById(R.id.text_camera_btn);
        transferLayout = (LinearLayout) rootView.findViewById(R.id.action_transfer_layout);
        likeLayout = (LinearLayout) rootView.findViewById(R.id.action_like_layout);

        praiseView = (FontTextView) rootView.findViewById(R.id.praise_num);
        uncommonView = (FontTextView) rootView.findViewById(R.id.uncommon_num);
        hostActLayout = (LinearLayout) rootView.findViewById(R.id.host_act_layout);
        noHostLayout = (LinearLayout) rootView.findViewById(R.id.viewer_layout);
        topicView = (FontTextView) rootView.findViewById(R.id.topic_msg_view);
        editLayout = (LinearLayout) rootView.findViewById(R.id.action_edit_layout);
        pointView = (FontTextView) rootView.findViewById(R.id.point_item_cobe);
        constellationView = (FontTextView) rootView.findViewById(R.id.constellation_view);
        equiqNum = (FontTextView) rootView.findViewById(R.id.equip_num);
        cobeInfoView = (FontTextView) rootView.findViewById(R.id.text_item_cobe);
        gradeImage = (RoundedImageView) rootView.findViewById(R.id.grade_image);
        gradeTxt = (FontTextView) rootView.findViewById(R.id.grade_txt);
        gradeLayout = (LinearLayout) rootView.findViewById(R.id.grade_layout);
        hatchLayout = (LinearLayout) rootView.findViewById(R.id.hatch_layout);
        favLayout = (LinearLayout) rootView.findViewById(R.id.follover_item_layout);
        favText = (FontTextView) rootView.findViewById(R.id.follover_view_item);
        equipLayout = (LinearLayout) rootView.findViewById(R.id.equip_layout);
        hatchView = (FontTextView) rootView.findViewById(R.id.hatch_view);
    }

    /** Called from ChatItemFragment.onDestroy: the head leaves the bus with its page. */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }

    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void bindData(Entry entry) {
        // A null entry changes nothing, so views and listeners from an earlier bind stay in place.
        if (entry != null) {
            // The cast assumes a Chat; any other Entry subtype throws ClassCastException here.
            cobe = (Chat) entry;

            backBtn.setOnClickListener((v) -> back());
            shareBtn.setOnClickListener((v) -> shareCobe());

            idView.setText("#" + cobe.ID);
            // The DecimalFormat pattern "0" prints Radius with no decimals, rounding half-even:
            // 2.6 becomes "3" and 2.5 becomes "2".
            String content = cobe.getTitle() + "  #" + cobe.ID + "\t" + mActivity.getString(R.string.xintu) + cobe.VoteNumber + " /" + mActivity.getString(R.string.generation) + new DecimalFormat("0")
                    .format(cobe.Radius);

            cobeInfoView.setText(content + "\t\t\t\t" + content);
            String oneK = cobe.getExtraInfo("gene");
            // The fourth character of the "gene" extra info is read as one hex digit, so "gene"
            // must be at least four characters and that character must be 0-9 or a-f. An 'a' gives
            // 10, and anything else makes Integer.valueOf throw. A cobe without a gene keeps the
            // background.
            if (oneK != null) {
                String color = "" + oneK.charAt(3);
                int themColor = Integer.valueOf(color, 16);
                themLayout.setBackgroundColor(ImageUtil.getZodiacBgColor(cobe.SubType, themColor));
            }
            // Radius == 0 is passed as a boolean flag, and both gene strings are passed even when
            // absent.
            Bitmap vipBmp = ImageUtil.composeZodiac(mActivity, cobe.SubType, cobe.Radius == 0
                    , cobe.getExtraInfo("gene"), cobe.getExtraInfo("xgene"), false);
            themView.setImageBitmap(vipBmp);

            // The animation bobs the image 20 px up and down from its own position, and REVERSE
            // makes it swing back each cycle.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -20, 20);
            // Each leg of the swing lasts 2000 ms, so one full up-and-down cycle takes 4 s.
            translateAnimation.setDuration(2000);
            translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
            translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
            themView.setAnimation(translateAnimation);
            translateAnimation.start();

            title.setText(cobe.getTitle() + "\t#" + cobe.ID);
            // The face is loaded with the absolute account id, while the background colour uses
            // the signed id; the view's layout height sets the image size.
            FaceLoader.load(mActivity, Math.abs(cobe.AccountID), Util.getShortName(cobe.m_FirstName, cobe.m_LastName), Util.getBackgroundColor(cobe.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);
            if (!TextUtils.isEmpty(cobe.getAccountName())) {
                ownerNameView.setText(cobe.getAccountName());
            } else {
                // With no account name on the cobe, the owner profile is fetched and its first and
                // last names are written back into the Chat on the UI thread. The update is
                // dropped if the activity has been destroyed.
                UserProxy.getInstance().getProfile(cobe.AccountID, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // ret is the callback's status field; throughout this class only 1 is
                        // treated as success.
                        if (ret == 1 && event != null) {
                            if (mActivity.isDestroyed()) {
                                return;
                            }
                            mActivity.runOnUiThread(() -> {
                                cobe.m_FirstName = event.FirstName;
                                cobe.m_LastName = event.LastName;
                                ownerNameView.setText(event.getAccountName());
                            });
                        }
                    }
                });
            }
            // The equip count shows TimeCount.
            equiqNum.setText("" + cobe.TimeCount);
            pointView.setText(mActivity.getString(R.string.cobe_points) + cobe.Points);
            constellationView.setText(StringUtil.getConstellation(cobe.CreateTime, mActivity));

            // The local cache is checked first, then the server's m_Like flag; either one gives
            // the same grey, disabled liked state, and only when both are absent is the like
            // button active.
            if (CacheMap.hasLikeItemId(mActivity, cobe.ID)) {
                liked = true;
                likeLayout.setBackgroundResource(R.drawable.rounder_gary_8);
                praiseView.setText(R.string.liked);
                likeLayout.setClickable(false);
            } else {
                if (cobe.m_Like == 1) {
                    liked = true;
                    praiseView.setText(R.string.liked);
                    likeLayout.setBackgroundResource(R.drawable.rounder_gary_8);
                    likeLayout.setClickable(false);
                } else {
                    liked = false;
                    praiseView.setText(mActivity.getString(R.string.like));
                    likeLayout.setBackgroundResource(R.drawable.rounder_purplish_red_8);
                    likeLayout.setClickable(true);
                }
            }
            // Favorite state comes only from the local cache and needs a positive id, so an id of
            // 0 or below always shows the active favorite button.
            if (CacheMap.hasFavItemId(mActivity, cobe.getId()) && cobe.getId() > 0) {
                favLayout.setBackgroundResource(R.drawable.rounder_gary_8);
                favLayout.setClickable(false);
                favText.setText(R.string.bookmark);
            } else {
                favLayout.setBackgroundResource(R.drawable.rounder_purplish_red_8);
                favLayout.setClickable(true);
                favText.setText(mActivity.getString(R.string.favorite));
            }

            // Both sides are unboxed with longValue, so the ids are compared as numbers rather
            // than as Long references; a null on either side throws NullPointerException.
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == cobe.getAccountId().longValue()) {
                transferLayout.setVisibility(View.VISIBLE);
                likeLayout.setVisibility(View.GONE);
                hostActLayout.setVisibility(View.VISIBLE);
                noHostLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);

            } else {
                transferLayout.setVisibility(View.GONE);
                likeLayout.setVisibility(View.VISIBLE);
                hostActLayout.setVisibility(View.GONE);
                noHostLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
            }

            sendCommentBtn.setOnClickListener((v) -> this.sendCommments());

            likeLayout.setOnClickListener((v) -> clackLike());

            uncommonView.setText("" + new DecimalFormat("0")
                    .format(cobe.Radius));
            // An empty or null Message falls back to the default topic string.
            topicView.setText(TextUtils.isEmpty(cobe.Message) ? mActivity.getString(R.string.cobe_topic_info) : cobe.Message);
            // Both the transfer and edit buttons open the same text-only editor.
            transferLayout.setOnClickListener((v) -> edit());
            editLayout.setOnClickListener((v) -> edit());

            // TakenTime is compared with the wall clock in epoch milliseconds; while it is in the
            // future the hatch button is grey, disabled and given no listener.
            if(cobe.TakenTime > System.currentTimeMillis()) {
                hatchLayout.setClickable(false);
                hatchView.setText(R.string.in_the_incubation);
                hatchLayout.setBackgroundResource(R.drawable.rounder_gary_8);
            } else {
                hatchLayout.setClickable(true);
                hatchLayout.setOnClickListener((b) -> showHatch());
            }

            favLayout.setOnClickListener((v) -> favCobe(cobe));
            equipLayout.setOnClickListener((v) -> transferCobe());
        }
    }

    /**
     * Switches the button to the bookmarked look at once, then sends the cobe's fields to chatApi.
     * Only a reply of 1 saves the id in the cache, so after a failed request the button looks
     * bookmarked until the next bind shows it active again.
     */
    private void favCobe(Chat chat) {
        favText.setText(R.string.bookmark);
        favLayout.setBackgroundResource(R.drawable.rounder_gary_8);

        // The server reads these fields by key; geocode packs latitude, longitude and radius into
        // one comma-separated value, for example "31.2,121.5,3.0".
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("address", chat.Address));
        values.add(new NameValue("points", chat.Points));
        values.add(new NameValue("audiourl", chat.AudioUrl));
        values.add(new NameValue("fileurl", chat.FileUrl));
        values.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        values.add(new NameValue("message", chat.Message));
        values.add(new NameValue("pageurl", chat.PageUrl));
        values.add(new NameValue("photoid", chat.PhotoID));
        values.add(new NameValue("referenceid", chat.ID));
        values.add(new NameValue("subtype", chat.SubType));
        values.add(new NameValue("title", chat.Title));
        values.add(new NameValue("extrainfo", chat.ExtraInfo));
        // The request type is 11 unless the chat's own Type is 14, which is passed through
        // unchanged.
        int iType = 11;
        if (chat.Type == 14) {
            iType = 14;
        }
        values.add(new NameValue("type", iType));
        ChatProxy.getInstance().chatApi(138529L, null, values, new ChatCallback() {
            @Override
            public void callback(Chat chatItem) {
                if (ret != 1) {
                    return;
                }
                // The cache write comes before the toast, and it is this record that bindData
                // reads on the next bind.
                CacheMap.saveFavItemId(mActivity, chat.ID);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showHatch() {
        ContainerImmerseActivity.goCobeIncubator(mActivity, 2);
    }

    /**
     * Runs two chained commands. The first uses ":" on itemID. The second uses a prefix taken from
     * the first result's iCMD transfer info (default ":") followed by the user's AccountID, and
     * the grade is built from the Points of the Chat entries it returns.
     */
    private void calculateGradeNum(Event mUser, Long itemID) {
        EventProxy.getInstance().command(itemID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (mUser == null) {
                        return;
                    }
                    List<Entry> entryList = getAll();
                    // Stops when the first command returns nothing or when its first result is not
                    // an Event.
                    if (entryList == null || entryList.size() <= 0 || !(entryList.get(0) instanceof Event)) {
                        return;
                    }
                    Event event = (Event) entryList.get(0);
                    String queryLocation = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                    String CMDSearchItem = ":";
                    if (((Event) entryList.get(0)).hasTransferInfo("iCMD")) {
                        CMDSearchItem = events.get(0).getTransferInfo("iCMD");
                    }
                    // The page count defaults to 20. It becomes null for an event with a "room"
                    // entry, a Style of "34" or "53", or StartUp 83; otherwise the event's own QB
                    // count is used when it has one.
                    Integer qbCount = 20;
                    if (event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")) || event.StartUp == 83 || "53".equals(event.getTransferInfo("Style"))) {
                        qbCount = null;
                    } else {
                        if (event.getQBCount() != null) {
                            qbCount = event.getQBCount();
                        }
                    }
                    EventProxy.getInstance().command(events.get(0).ID, CMDSearchItem + mUser.AccountID, null, null, null, qbCount, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            super.callback();
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Entry> entryList = getAll();
                                        // The sum starts at 1 and adds each returned Chat's Points
                                        // and then the user's Points. A total of 25,001 gives
                                        // 25001 / 10000 = 2, shown as grade 3; any total of
                                        // 100,000 or more is capped at index 9 and shown as 10.
                                        int mPoints = 1;
                                        for (int i = 0; i < entryList.size(); i++) {
                                            if (entryList.get(i) instanceof Chat) {
                                                mPoints += ((Chat) entryList.get(i)).Points;
                                            }
                                        }
                                        mPoints += mUser.Points;
                                        int gradeNum = mPoints / 10000;
                                        if (gradeNum > 9) {
                                            gradeNum = 9;
                                        }
                                        gradeTxt.setText("" + (gradeNum + 1));
                                        gradeLayout.setBackgroundResource(StringUtil.gradeLayoutRes[gradeNum]);
                                        gradeImage.setImageResource(StringUtil.gradeImageRes[gradeNum]);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void edit() {
        // The editor is started from the item view's context and opened on the cobe's id.
        EditChatActivity.goActivityTextOnly(this.itemView.getContext(), cobe.getId());
    }

    private void transferCobe() {
        ContainerActivity.goTransferZodiac(mActivity, cobe.getTitle(), cobe.getId());
    }

    /**
     * Sends the like and greys out and disables the button straight away, without waiting for the
     * reply; the cache records the like only when the server returns 1.
     */
    public void clackLike() {
        likeItem();
        likeLayout.setBackgroundResource(R.drawable.rounder_gary_8);
        praiseView.setText(R.string.liked);
        likeLayout.setClickable(false);
    }
    /**
     * Sends a comment with a fixed dislike message and the codes 6 and 13. On a reply of 1 it
     * calls dislikeItemId on the cache, on the UI thread.
     */
    private void disLikeItem() {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("message", "DisLike it."));
        values.add(new NameValue("photoid", 0));

        CommentProxy.getInstance().sendComment(cobe.getFollowingId(), cobe.getId(), 6, 13, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            CacheMap.dislikeItemId(mActivity, cobe.getId());
                        }
                    }
                });
            }
        });
    }
    /**
     * Uses the same sendComment call as disLikeItem, with code 2 and only a photoid value. The
     * cache is written on the UI thread, and only when mActivity is non-null and the reply is 1.
     */
    public void likeItem() {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("photoid", 0));

        CommentProxy.getInstance().sendComment(cobe.getFollowingId(), cobe.getId(), 6, 2, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> {
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(mActivity, cobe.getId());
                        }
                    });
                }
            }
        });
    }
    private void sendCommments() {
        // The fragment owns the comment input and performs the send.
        fragment.sendComments();
    }

    /**
     * Requests a share item from the server. On success it builds a ShareEntry with a "From
     * <owner> (<app name>)" heading, the title (or the message if the title is empty), the
     * server's share URL, a signed file URL when FileUrl is set, and the launcher icon. The share
     * sheet is then posted through mainHandler.
     */
    private void shareCobe() {
        if (cobe == null) {
            return;
        }
        ChatProxy.getInstance().newShareItem(1470426L, cobe.ID, cobe.Title, cobe.Message, 6,
                new ChatCallback() {
                    @Override
                    public void callback(Chat entry, List<Comment> comments) {
                        if (ret == 1 && entry != null) {
                            ShareEntry shareEntry = new ShareEntry(5, "From " + entry.getAccountName() + " (" + shareBtn.getContext().getResources()
                                    .getString(R.string.app_name) + ")", !TextUtils.isEmpty(cobe.Title) ? cobe.Title : cobe.Message, entry.getShareUrl(), !TextUtils.isEmpty(cobe.FileUrl) ? TransferMgr.signUrl(cobe.FileUrl) : null, cobe.getAccountName(), "", cobe, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                            mainHandler.post(() -> ShareHelper.sendShare(mActivity, shareEntry));
                        }
                    }
                });
    }

    private void back() {
        // Closing the header closes the whole hosting activity.
        mActivity.finish();
    }

    public void hidePic() {
        // The placeholder views are looked up by id on each call rather than cached in fields.
        rootView.findViewById(R.id.no_comments).setVisibility(View.GONE);
        rootView.findViewById(R.id.no_comments_text).setVisibility(View.GONE);
    }

}
