/*
 * Renders one user's profile card from an Event. bind stores the event, sets the chat button and
 * the verified and sex badges, and loads the avatar and cover. It then calls loadData, which
 * fetches the event's entries and fills one profile section per entry, chosen by the entry's
 * PhotoID. Network callbacks arrive through proxy callbacks, and each view change they cause is
 * posted through mActivity.runOnUiThread. The event field is shared state: the chat and share
 * listeners read whichever event was bound last, so bind must run before either button is tapped.
 */
package com.garmeren.module.wepro.holder;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * mActivity, mContainer and mChannelId are not declared here and come from BasePageHolder; this
 * holder fills them in its constructor.
 */
public class WeproPageHolder extends BasePageHolder<Event> {
    private CardView cardView;
    private ImageView coverImageView;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView userInfoView;
    private TextView userIdView;
    /**
     * Assigned only in bind and read by loadData and both click listeners, so it is null until the
     * first bind.
     */
    private Event event;
    private ImageView shareBtn;
    private LinearLayout llInterestLayout;
    private FlowLayout flowInterestLayout;
    private TextView tvBioMessage;
    private TextView tvLookingMessage;
    private LinearLayout llMeeItem;
    private TextView tvIndustryMessage;
    private LinearLayout llOrganizationItem;
    private TextView tvOrganizationMessage;
    private LinearLayout llEducationItem;
    private TextView tvEducationMessage;
    private LinearLayout llLinkItem;
    private LinearLayout llLinkedItem;
    private LinearLayout llPublicationItem;
    private TextView tvLinkPublication;
    private TextView tvLinkIn;
    private LinearLayout llWebIcon;
    private TextView tvLinkWeb;
    private RecyclerView rcyMessage;
    /**
     * Comma-separated meeting styles from the PhotoID 4 entry. MeetAdapter reads this field for
     * both its count and its labels, so loadData assigns it before attaching the adapter.
     */
    private String[] split;
    private LinearLayout llIndustryItem;
    private LinearLayout llBioItem;
    private LinearLayout llLookingItem;
    private TextView meetMessage;
    private ImageView ivLinkPublicationIcon;
    private ImageView ivLinkInIcon;
    private ImageView ivLinkWebIcon;
    private RelativeLayout rlBg;
    private FloatingActionButton enterChat;
    private ImageView verfiedButton;
    private ImageView sexTag;

    public WeproPageHolder(Activity activity, ViewGroup container, Long channelId) {
        mActivity = activity;
        mContainer = container;
        mChannelId = channelId;
        // attachToRoot is false, so the container does not receive the view here; the caller adds
        // the card returned by getView.
        View main = LayoutInflater.from(container.getContext()).inflate(R.layout.wepro_page_item_view, container, false);
        cardView = main.findViewById(R.id.fund_card_view);
        // Tagging the card with this holder lets code that holds only the view get back to the
        // holder through getTag.
        cardView.setTag(this);
        init(main);
    }

    /**
     * Looks up every child view once so bind and loadData only set text and visibility. It also
     * attaches the chat and share listeners, which read the event field when tapped.
     */
    private void init(View main) {
        sexTag = main.findViewById(R.id.sex_tag);
        coverImageView = main.findViewById(R.id.cover_image_view);
        headIconView = main.findViewById(R.id.head_icon_view);
        userNameView = main.findViewById(R.id.user_name_view);
        userIdView = main.findViewById(R.id.user_id_view);
        userInfoView = main.findViewById(R.id.user_info_view);
        shareBtn = main.findViewById(R.id.share_btn);
        //interest
        llInterestLayout = main.findViewById(R.id.ll_interest_item);
        flowInterestLayout = main.findViewById(R.id.flow_interest_layout);
        //Bio
        llBioItem = main.findViewById(R.id.ll_bio_item);
        tvBioMessage = main.findViewById(R.id.tv_bio_message);
        //verfied
        verfiedButton = main.findViewById(R.id.verified_button);
        //looking
        llLookingItem = main.findViewById(R.id.ll_looking_item);
        tvLookingMessage = main.findViewById(R.id.tv_looking_message);
        //meet in
        llMeeItem = main.findViewById(R.id.ll_meet_item);
        rcyMessage = main.findViewById(R.id.rcy_message);
        meetMessage = main.findViewById(R.id.meet_message);
        //industry
        llIndustryItem = main.findViewById(R.id.ll_industry_item);
        tvIndustryMessage = main.findViewById(R.id.tv_industry_message);
        //Organizations
        llOrganizationItem = main.findViewById(R.id.ll_organizations_item);
        tvOrganizationMessage = main.findViewById(R.id.tv_organizations_message);
        //education
        llEducationItem = main.findViewById(R.id.ll_education_item);
        tvEducationMessage = main.findViewById(R.id.tv_education_message);
        //link
        llLinkItem = main.findViewById(R.id.ll_link_item);
        // linkedIn item
        llLinkedItem = main.findViewById(R.id.ll_linked_item);
        //publication
        llPublicationItem = main.findViewById(R.id.ll_publication_item);
        ivLinkPublicationIcon = main.findViewById(R.id.iv_link_publication_icon);
        // The three link icons are tinted gray here, once, rather than on each bind.
        ivLinkPublicationIcon.setColorFilter(Color.GRAY);
        tvLinkPublication = main.findViewById(R.id.tv_link_publication);
        //enter chat
        enterChat = main.findViewById(R.id.add_content_float_btn);
        enterChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both ids are unboxed to int before comparing, so the test compares numbers
                // rather than object identity. Tapping on one's own card does nothing, and bind
                // also hides the button in that case.
                if (AppConfiguration.get().ACCOUNT_ID.intValue() != event.getAccountId().intValue()) {
                    // Sends a command carrying the card owner's account id. On success the
                    // callback's likes list supplies the room to open.
                    EventProxy.getInstance().command(1037556L, ":?@" + event.getAccountId(), null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                // A null or empty likes list, or any ret other than 1, leaves the
                                // user on the current screen.
                                if (likes != null && likes.size() > 0) {
                                    final Like room = likes.get(0);
                                    // The callback is not assumed to run on the UI thread, so
                                    // starting RoomActivity is posted to it.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RoomActivity.goActivity(mActivity, room.ID);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
        //connect
        ivLinkInIcon = main.findViewById(R.id.iv_link_in_icon);
        ivLinkInIcon.setColorFilter(Color.GRAY);
        tvLinkIn = main.findViewById(R.id.tv_link_in);

        //web
        llWebIcon = main.findViewById(R.id.ll_web_item);
        ivLinkWebIcon = main.findViewById(R.id.iv_link_web_icon);
        ivLinkWebIcon.setColorFilter(Color.GRAY);
        tvLinkWeb = main.findViewById(R.id.tv_link_web);
        rlBg = main.findViewById(R.id.rl_bg);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a share item for the bound event. Only a reply with ret == 1 and a
                // non-null chat produces a share.
                ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            // The title uses the account name from the returned chat plus the
                            // app's name from resources.
                            String title = chat.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name);
                            String desc = "";
                            if (TextUtils.isEmpty(event.getAccountName())) {
                                desc = event.getContent();
                            } else {
                                desc = event.getContent();
                            }
                            String url = chat.getShareUrl();
                            String text = chat.getAccountName();
                            // The icon is the signed head icon URL for the event's account, or
                            // null when FaceLoader returns an empty URL, so the share goes out
                            // without an image.
                            String icon = !TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)) : null;
                            final ShareEntry entry = new ShareEntry(5, title, desc, url, "", text, icon, null);
                            // ShareHelper opens UI, so the share is posted to the UI thread from
                            // the callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void bind(Event mItem, int pos, int offset) {
        this.event = mItem;
        // Hides the chat button on the user's own card, matching the check in its click listener.
        if (AppConfiguration.get().ACCOUNT_ID.intValue() == event.getAccountId().intValue()) {
            enterChat.setVisibility(View.GONE);
        } else {
            enterChat.setVisibility(View.VISIBLE);
        }
        // Asynchronous: it returns at once, and the profile sections fill in later when the
        // response arrives.
        loadData();
        // The badge shows verified only when the weProVerified transfer info exists, is non-empty
        // and is not "0". For example, "1" gives verify, while "0", "" or a missing key gives
        // verify_not. The badge is visible in every case.
        if (event.hasTransferInfo("weProVerified")) {
            if (!TextUtils.isEmpty(event.getTransferInfo("weProVerified")) && !event.getTransferInfo("weProVerified").equals("0")) {
                verfiedButton.setVisibility(View.VISIBLE);
                verfiedButton.setImageResource(R.mipmap.verify);
            } else {
                verfiedButton.setVisibility(View.VISIBLE);
                verfiedButton.setImageResource(R.mipmap.verify_not);
            }
        } else {
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify_not);
        }
        // Passes initials from the first and last name, a per-account background color and the
        // icon's layout width, so FaceLoader has what it needs to draw the head icon.
        FaceLoader.load(headIconView.getContext(), mItem.AccountID, Util.getShortName(mItem.FirstName, mItem.LastName),
                Util.getBackgroundColor(mItem.AccountID), headIconView.getLayoutParams().width, headIconView);
        // m_Sex 1 shows the male tag and 2 the female tag. Any other value hides the tag.
        if (mItem.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (mItem.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }
        userNameView.setText(mItem.getAccountName());
        if(!TextUtils.isEmpty(mItem.Description)){
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(mItem.Description);
        }else{
            userInfoView.setVisibility(View.GONE);
        }
        // Builds a label such as the app name followed by " ID:12345".
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:" + mItem.getAccountId());
        // The cover height is set to 160dp in pixels before Picasso reads it below for the resize
        // target.
        coverImageView.getLayoutParams().height = Util.dip2px(mActivity, 160);
        if (!TextUtils.isEmpty(mItem.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            // Decodes at half the screen width and half the cover height, and centerCrop fills the
            // view. For example, on a 1080-pixel screen where 160dp is 480px, the image is
            // requested at 540 by 240.
            Picasso.with(mActivity).load(TransferMgr.signUrl(mItem.CoverUrl)).centerCrop().resize(SystemUtil.getScreenWidth(mActivity) / 2,
                    (coverImageView.getLayoutParams().height) / 2).into(coverImageView);
        } else {
            // Without a cover URL no image is loaded, and only the background color changes.
            rlBg.setBackgroundResource(R.color.colorAccent);
        }
    }

    /**
     * Requests the event's entries. Each entry is treated as a Chat whose PhotoID picks the
     * section: 1 interests, 2 bio, 3 looking for, 4 meeting styles, 5 industry, 6 organizations, 7
     * education, 8 links. Other values are ignored.
     */
    private void loadData() {
        EventProxy.getInstance().command(event.getId(), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Any ret other than 1 leaves every section as it was.
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Entry> entries = getAll();
                            for (int i = 0; i < entries.size(); i++) {
                                // The cast requires every entry from getAll to be a Chat; any
                                // other Entry type throws ClassCastException.
                                Chat chat = (Chat) entries.get(i);
                                if (chat.PhotoID.longValue() == 1) {
                                    if (TextUtils.isEmpty(chat.getContent())) {
                                        llInterestLayout.setVisibility(View.GONE);
                                    } else {
                                        llInterestLayout.setVisibility(View.VISIBLE);
                                        // The emptiness test above reads getContent(), while the
                                        // tags come from Message split on '#'. Empty pieces are
                                        // skipped, so "#golf#jazz" gives "", "golf" and "jazz",
                                        // and two tags, "#golf" and "#jazz", are added.
                                        String[] item = chat.Message.split("#");
                                        for (String item1 : item) {
                                            if (!TextUtils.isEmpty(item1)) {
                                                View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_item, null);
                                                TextView tv = view.findViewById(R.id.tv_item_title);
                                                tv.setText("#" + item1);
                                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                                // Right and top margins of 10 space the tags apart
                                                // as FlowLayout wraps them.
                                                params.rightMargin = 10;
                                                params.topMargin = 10;
                                                view.setLayoutParams(params);
                                                flowInterestLayout.addView(view);
                                            }
                                        }
                                    }
                                } else if (chat.PhotoID.longValue() == 2) {
                                    llBioItem.setVisibility(View.VISIBLE);
                                    tvBioMessage.setText(chat.getContent());
                                } else if (chat.PhotoID.longValue() == 3) {
                                    llLookingItem.setVisibility(View.VISIBLE);
                                    tvLookingMessage.setText(chat.getContent());
                                } else if (chat.PhotoID.longValue() == 4) {
                                    llMeeItem.setVisibility(View.VISIBLE);
                                    // The content is treated as a list of meeting styles when it
                                    // contains any of these eight labels. Otherwise a prompt text
                                    // replaces the list. Content holding only "After Work" takes
                                    // the prompt branch, although bindData has an icon for that
                                    // label when it appears with a listed one.
                                    if (chat.getContent().contains("Breakfast") ||
                                            chat.getContent().contains("Coffee") ||
                                            chat.getContent().contains("Dinner") ||
                                            chat.getContent().contains("Lunch") ||
                                            chat.getContent().contains("On A Walk") ||
                                            chat.getContent().contains("Video Call") ||
                                            chat.getContent().contains("Voice Call") ||
                                            chat.getContent().contains("Weekends")) {
                                        rcyMessage.setVisibility(View.VISIBLE);
                                        meetMessage.setVisibility(View.GONE);
                                        // Splits on commas only; the spaces after each comma are
                                        // removed later by trim in onBindViewHolder. For example,
                                        // "Coffee, Lunch" gives "Coffee" and " Lunch", shown as
                                        // "Coffee" and "Lunch".
                                        split = chat.getContent().split(",");
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
                                        rcyMessage.setLayoutManager(layoutManager);
                                        // A fresh adapter is attached each time. It reads the
                                        // split field just assigned above.
                                        MeetAdapter adapter = new MeetAdapter();
                                        rcyMessage.setAdapter(adapter);
                                    } else {
                                        rcyMessage.setVisibility(View.GONE);
                                        meetMessage.setVisibility(View.VISIBLE);
                                        meetMessage.setText("Tell your matches what are the most practical times or ways to get together for a first meeting...");
                                    }
                                } else if (chat.PhotoID.longValue() == 5) {
                                    llIndustryItem.setVisibility(View.VISIBLE);
                                    // An empty industry entry shows "Computer Software" instead of
                                    // blank text.
                                    tvIndustryMessage.setText(TextUtils.isEmpty(chat.getContent()) ? "Computer Software" : chat.getContent());
                                } else if (chat.PhotoID.longValue() == 6) {
                                    llOrganizationItem.setVisibility(View.VISIBLE);
                                    tvOrganizationMessage.setText(chat.getContent());
                                } else if (chat.PhotoID.longValue() == 7) {
                                    llEducationItem.setVisibility(View.VISIBLE);
                                    tvEducationMessage.setText(chat.getContent());
                                } else if (chat.PhotoID.longValue() == 8) {
                                    // The link section needs a second request: the comments under
                                    // this chat, looked up by its following id and id. Each
                                    // comment's PhotoID selects the row it fills.
                                    CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, null, null, new CommentListCallback() {
                                        @Override
                                        public void callback(final List<Comment> comments) {
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The link section becomes visible on any successful
                                                        // reply, even when the list is empty and no row
                                                        // below is shown.
                                                        llLinkItem.setVisibility(View.VISIBLE);
                                                        if (comments.size() > 0) {
                                                            for (int i = 0; i < comments.size(); i++) {
                                                                // PhotoID 10 fills the LinkedIn row, 11 the web row
                                                                // and 12 the publication row. Comments with other
                                                                // ids are skipped.
                                                                if (comments.get(i).PhotoID.longValue() == 10) {
                                                                    llLinkedItem.setVisibility(View.VISIBLE);
                                                                    tvLinkIn.setText(comments.get(i).getContent());
                                                                } else if (comments.get(i).PhotoID.longValue() == 11) {
                                                                    llWebIcon.setVisibility(View.VISIBLE);
                                                                    tvLinkWeb.setText(comments.get(i).getContent());
                                                                } else if (comments.get(i).PhotoID.longValue() == 12) {
                                                                    llPublicationItem.setVisibility(View.VISIBLE);
                                                                    tvLinkPublication.setText(comments.get(i).getContent());
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * This card has no playback or resources to manage, so start reports false, and pause and
     * release do nothing.
     */
    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }


    /**
     * Horizontal list of meeting-style chips. It reads the outer split field on every call, not a
     * copy, so its count and labels follow the latest assignment of split.
     */
    private class MeetAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.meet_style_item, viewGroup, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int i) {
            // trim removes the space left after each comma by the split in loadData.
            holder.bindData(split[i].trim());
        }

        @Override
        public int getItemCount() {
            return split.length;
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView tvMeetStyle;
        private ImageView ivMeetIcon;

        /**
         * Looks up the label and icon views once per recycled row.
         */
        ItemHolder(View view) {
            super(view);
            tvMeetStyle = view.findViewById(R.id.tv_meet_style);
            ivMeetIcon = view.findViewById(R.id.iv_meet_icon);
        }

        /**
         * The label is shown as given, and the icon is chosen by exact, case-sensitive match. A
         * label with no match leaves the icon the row already had, which may come from a recycled
         * row.
         */
        public void bindData(String str) {
            tvMeetStyle.setText(str);
            if (str.equals("After Work")) {
                ivMeetIcon.setImageResource(R.mipmap.after_work);
            } else if (str.equals("Breakfast")) {
                ivMeetIcon.setImageResource(R.mipmap.breakfast);
            } else if (str.equals("Coffee")) {
                ivMeetIcon.setImageResource(R.mipmap.coffee);
            } else if (str.equals("Dinner")) {
                ivMeetIcon.setImageResource(R.mipmap.dinner);
            } else if (str.equals("Lunch")) {
                ivMeetIcon.setImageResource(R.mipmap.lunch);
            } else if (str.equals("On A Walk")) {
                ivMeetIcon.setImageResource(R.mipmap.on_wark);
            } else if (str.equals("Video Call")) {
                ivMeetIcon.setImageResource(R.mipmap.video_call);
            } else if (str.equals("Voice Call")) {
                ivMeetIcon.setImageResource(R.mipmap.voice_call);
            } else if (str.equals("Weekends")) {
                ivMeetIcon.setImageResource(R.mipmap.weekends);
            }
        }
    }
}
