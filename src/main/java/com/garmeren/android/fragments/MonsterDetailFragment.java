/*
 * Shows one monster item in a detail screen, either read-only from an Event or interactively from
 * a Chat. In the Event case, showEventUI fills the views straight from the event's fields and
 * hides the bottom bar. In the Chat case, the fragment starts two asynchronous requests: a
 * reverse-geocode lookup, and a chain that runs getEvent, then goPay, then showUI on the UI
 * thread, so labels, the wallet profile and the click handlers are in place before any action can
 * run. Buying, selling or withdrawing goes through buyOrSell, whose success calls updataChat; that
 * fetches a fresh chat and re-runs the whole chain. The network callbacks fill shared fields
 * (mEvent, profile, isSelled, redeemMessage, message), and showUI and buyOrSell read them later.
 */
package com.garmeren.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.unity3d.UnityPlayerActivity;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance holds either a Chat (set through newInstance) or an Event (set through
 * newInstanceToEvent) in the inherited mItem field, and every later step depends on which of the
 * two was supplied.
 */
public class MonsterDetailFragment extends BaseItemFragment {
    /**
     * Set only by newInstanceToEvent; when it is non-null and its StartUp is 78, onCreateView
     * renders it through showEventUI and starts no chat requests.
     */
    private Event baseMonsterEvent;
    private LinearLayout bottomLayout;
    /**
     * Filled by goPay with the current account's profile; buyOrSell compares its Points with the
     * item price before a purchase, and the buy button only gets its listener after this field is
     * set.
     */
    private Event profile;//钱包相关

    RoundedImageView imgMonster, imgOwner;
    FontTextView tvTitle, tvLoaction, tvType, tvLikes, tvBio, tvPrice, tvOwner, tvBuyOrSell,tvBadge,tvShare;
    View rootView;

    /**
     * The chat being shown; updataChat replaces it with a fresh server copy, and setData replaces
     * it when an incoming Chat has Type 78.
     */
    Chat mchat;
    /**
     * Event fetched by getEvent for mchat.FollowingID and stored on the UI thread; buyOrSell reads
     * its "tMorePoints" text when the wallet is short.
     */
    private Event mEvent;

    /**
     * Template taken from the event's "redeemPointsMsg"; showUI replaces "$p" with mchat.Points,
     * so a template "Pay $p?" with Points 50 becomes "Pay 50?".
     */
    String redeemMessage;
    /**
     * Points field of the most recent sell dialog; buyOrSell reads it when sending a sell request
     * and again in the success callback.
     */
    EditText editText;
    /**
     * Only postComment reads these paths, and it starts at index 1, so the entry at index 0 is
     * never uploaded.
     */
    private List<String> mPath = new ArrayList<String>();
    /**
     * Counter postComment uses to let a second image comment finish before the activity is closed.
     */
    private int mTotle;
    /**
     * Type label chosen from Rank or SubType; a value outside 0 to 6 matches no branch and leaves
     * the label from its earlier assignment.
     */
    String subType;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_monster_detail, container, false);
        imgMonster = (RoundedImageView) rootView.findViewById(R.id.monster_avator);
        imgOwner = (RoundedImageView) rootView.findViewById(R.id.monster_ower_avator);
        tvTitle = (FontTextView) rootView.findViewById(R.id.tv_title);
        tvLoaction = (FontTextView) rootView.findViewById(R.id.tv_loaction_value);
        tvType = (FontTextView) rootView.findViewById(R.id.tv_type);
        tvLikes = (FontTextView) rootView.findViewById(R.id.tv_likes);
        tvBio = (FontTextView) rootView.findViewById(R.id.tv_message);
        tvPrice = (FontTextView) rootView.findViewById(R.id.tv_price);
        tvOwner = (FontTextView) rootView.findViewById(R.id.tv_owner_value);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.linear_bottom);

        tvBuyOrSell = (FontTextView) rootView.findViewById(R.id.tv_buyorsell);
        tvBadge = (FontTextView) rootView.findViewById(R.id.tv_badge);
        tvShare= (FontTextView) rootView.findViewById(R.id.tv_share);
        // The share label gets its listener here, before any data has loaded, so shareAction reads
        // whatever mchat holds at click time.
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareAction();
            }
        });

        if (baseMonsterEvent != null && baseMonsterEvent.StartUp == 78) {//如果事件不为空则显示对应UI
            showEventUI();
        } else {
            // Both requests are asynchronous and independent; the location text may arrive before
            // or after the buttons are wired by the getEvent chain.
            getLoaction();
            getEvent();
        }
        return rootView;
    }

    /**
     * True when the current account owns the chat; showUI sets it, and both click handlers read it
     * at click time.
     */
    boolean isUsered = false;
    /**
     * Set by getEvent only when the matching label exists: true for an owner whose Points are
     * above 0, false for an owner whose Points are below 0; in all other cases it keeps its value.
     */
    boolean isSelled = false;
    /**
     * Confirmation text for the buy or withdraw dialog, built by showUI; it stays "" for a
     * non-owner when no redeem template was received.
     */
    String message = "";


    /**
     * Read-only rendering of baseMonsterEvent; the bottom bar is hidden, no listeners are
     * attached, and only the two image loads touch the network.
     */
    private void showEventUI() {
        bottomLayout.setVisibility(View.GONE);

        // Rank values 0 to 6 map to the same type strings that showUI uses for the chat's SubType.
        if (baseMonsterEvent.Rank == 0) {
            subType = getString(R.string.monster_all);
        } else if (baseMonsterEvent.Rank == 1) {
            subType = getString(R.string.monster_metal);
        } else if (baseMonsterEvent.Rank == 2) {
            subType = getString(R.string.monster_pant);
        } else if (baseMonsterEvent.Rank == 3) {
            subType = getString(R.string.monster_water);
        } else if (baseMonsterEvent.Rank == 4) {
            subType = getString(R.string.monster_fire);

        } else if (baseMonsterEvent.Rank == 5) {
            subType = getString(R.string.monster_earth);
        } else if (baseMonsterEvent.Rank == 6) {
            subType = getString(R.string.monster_air);
        }

        tvType.setText(getString(R.string.type) + " " + subType);
        tvTitle.setText(baseMonsterEvent.DeviceName);
        tvBio.setText(baseMonsterEvent.Description);
        tvPrice.setText(String.valueOf(baseMonsterEvent.Points));
        tvLikes.setText(getString(R.string.like) + ":" + String.valueOf(baseMonsterEvent.TotalLike));
        tvOwner.setText(baseMonsterEvent.getAccountName());

        // The avatar is keyed by the absolute AccountID, while the background colour is computed
        // from the raw AccountID.
        FaceLoader.load(imgOwner.getContext(), Math.abs(baseMonsterEvent.AccountID), Util.getShortName(baseMonsterEvent.FirstName, baseMonsterEvent.LastName), Util.getBackgroundColor(baseMonsterEvent.AccountID), imgOwner.getLayoutParams().width, imgOwner);
        // The cover loads only for a non-empty URL. It is signed first, then resized to a square
        // using the view width for both sides, and centre-cropped.
        if (!TextUtils.isEmpty(baseMonsterEvent.CoverUrl))
            Picasso.with(mActivity).load(TransferMgr.signUrl(baseMonsterEvent.CoverUrl)).resize(imgMonster.getLayoutParams().width, imgMonster.getLayoutParams().width).centerCrop().into(imgMonster);
    }

    /**
     * Fetches the current account's profile with the second argument set to true. On success it
     * stores the profile from the callback thread, then posts showUI to the UI thread.
     */
    private void goPay() {

        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {

                // When ret is not 1 or the event is null, nothing is posted, so showUI never runs
                // and the buttons stay without listeners.
                if (ret == 1 && event != null) {
                    if (mActivity != null) {
                        profile = event;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                showUI();
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Fetches the event linked to mchat.FollowingID. On the UI thread it picks the buy/sell label
     * from ownership and the sign of mchat.Points, records redeemMessage, and then calls goPay.
     */
    private void getEvent() {
        EventProxy.getInstance().getEvent(mchat.FollowingID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEvent = event;
                                // The three cases are as follows. An owner with negative Points
                                // gets "tSell" and isSelled false. An owner with positive Points
                                // gets "tNoSell" and isSelled true. Everyone else gets "tBuy".
                                // Example: an owner with Points -30 sees the tSell text; an owner
                                // with Points exactly 0 matches neither owner test and sees the
                                // tBuy text.
                                if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mchat.AccountID) && mchat.Points < 0) {
                                    if (event.hasTransferInfo("tSell")) {
                                        String sell = event.getTransferInfo("tSell");

                                        tvBuyOrSell.setText(sell);
                                        isSelled = false;
                                    }
                                } else if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mchat.AccountID) && mchat.Points > 0) {
                                    if (event.hasTransferInfo("tNoSell")) {
                                        String sell1 = event.getTransferInfo("tNoSell");

                                        tvBuyOrSell.setText(sell1);
                                        isSelled = true;
                                    }
                                } else {
                                    if (event.hasTransferInfo("tBuy")) {
                                        String tBuy = event.getTransferInfo("tBuy");
                                        tvBuyOrSell.setText(tBuy);
                                    }
                                }

                                // The share label text also comes from the event, and is replaced
                                // only when the key is present.
                                if (event.hasTransferInfo("tShare")) {
                                    String tShare = event.getTransferInfo("tShare");

                                    tvShare.setText(tShare);
                                }

                                if (event.hasTransferInfo("tPoints")) {
                                    String coin = event.getTransferInfo("tPoints");

                                }
                                // Stored for showUI, which substitutes the price into it for
                                // non-owners.
                                if (event.hasTransferInfo("redeemPointsMsg")) {
                                    redeemMessage = event.getTransferInfo("redeemPointsMsg");
                                }

                                // goPay runs last, so isSelled, redeemMessage and the labels are
                                // already set when showUI builds message and the listeners from
                                // them.
                                goPay();
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Reverse-geocodes the chat's Lat/Log. When no address comes back, it shows the distance from
     * the coordinates stored in AppConfiguration to the chat point, formatted by
     * Util.convertDistance.
     */
    private void getLoaction() {

        GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
        geocoderProxy.searchAddressByGeo(mchat.Lat, mchat.Log, new SearchAddressCallback() {
            @Override
            public void callback(boolean translate, GpsLocation location) {

                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Both branches run inside runOnUiThread, because the geocoder
                            // callback may arrive on another thread.
                            if (location != null) {
                                tvLoaction.setText(location.address);
                            } else {
                                Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, mchat.Lat, mchat.Log);

                                tvLoaction.setText(Util.convertDistance(tvLoaction.getContext(), distance));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the saved state and the screen width in inherited fields for later use.
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(mActivity);
    }


    /**
     * Builds a fragment for a chat. The arguments bundle stays empty, and the item lives only in
     * the mItem and mchat fields.
     */
    public static MonsterDetailFragment newInstance(Entry chat) {

        MonsterDetailFragment f = new MonsterDetailFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        f.mItem = chat;
        // Passing an Entry that is not a Chat throws ClassCastException here.
        f.mchat = (Chat) f.mItem;
        return f;
    }

    /**
     * Builds a fragment for an event in the same way; an Entry that is not an Event throws
     * ClassCastException at the cast.
     */
    public static MonsterDetailFragment newInstanceToEvent(Entry event) {

        Bundle args = new Bundle();
        MonsterDetailFragment f = new MonsterDetailFragment();
        f.setArguments(args);
        f.mItem = event;
        f.baseMonsterEvent = (Event) f.mItem;
        return f;
    }

    /**
     * Runs on the UI thread after goPay succeeds. It sets the ownership flag and dialog text,
     * wires the badge and buy/sell handlers, and fills every field from mchat, so each refresh
     * rebuilds the listeners from fresh data.
     */
    private void showUI() {

        // Ownership compares the account id with the absolute chat AccountID, the same test
        // getEvent uses. Owners get an edit badge and a sell or withdraw message chosen by
        // isSelled. Others get a like badge, and the redeem text with "$p" replaced by the price:
        // with Points 120, "$p" becomes "120".
        if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mchat.AccountID)) {
            isUsered = true;
            tvBadge.setText(mActivity.getString(R.string.edit));
            if(isSelled){
                message="收回么要?";
            }else{
                message=getString(R.string.Are_you_sure_to_sell_it);
            }
        } else {
            isUsered = false;
            tvBadge.setText(mActivity.getString(R.string.like));
            if(!TextUtils.isEmpty(redeemMessage)){
                message = redeemMessage.replace("$p", String.valueOf(mchat.Points));
            }
        }

        // Owners open the editor only when mchat.ID is above 0; everyone else sends a like.
        tvBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUsered) {
                    if (mchat.ID > 0) {
                        //编辑怪物
                        EditChatActivity.goActivity(v.getContext(), mchat.ID);
                    }
                } else {
                    likeItem();
                }
            }
        });

        // An owner whose item is not listed gets the price dialog. Everyone else gets a
        // confirmation dialog that shows message.
        tvBuyOrSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUsered && !isSelled) {
                    View pointView = LayoutInflater.from(mActivity).inflate(R.layout.popview_monster_point, null);
                    editText = (EditText) pointView.findViewById(R.id.edit_point);
                    // The field is prefilled with the absolute price, so Points -30 shows as "30".
                    editText.setText(String.valueOf(Math.abs(mchat.Points)));
                    TextView tvTitle = (TextView) pointView.findViewById(R.id.tv_title);

                    TextView tvSure = (TextView) pointView.findViewById(R.id.tv_sure);
                    TextView tvCancel = (TextView) pointView.findViewById(R.id.tv_cancel);


                    final AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).create();
                    dialog.setView(pointView);
                    dialog.show();
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    tvSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty or blank entry shows a toast and sends nothing. The dialog
                            // closes in both cases.
                            if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                                buyOrSell("1");
                            } else {
                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_point_not_null), Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });


                } else {

                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(message)
                            .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The code is read when the positive button is pressed:
                                    // non-owners send "0" (buy), and owners send "3" when isSelled
                                    // is true. "1" is chosen here only if isSelled changed after
                                    // this dialog opened, because unlisted owners take the
                                    // price-dialog branch.
                                    String photoID = isUsered ? isSelled?"3":"1" : "0";
                                    buyOrSell(photoID);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();


                }
            }
        });


        // Same 0 to 6 mapping as showEventUI, read from the chat's SubType.
        if (mchat.SubType == 0) {
            subType = getString(R.string.monster_all);
        } else if (mchat.SubType == 1) {
            subType = getString(R.string.monster_metal);
        } else if (mchat.SubType == 2) {
            subType = getString(R.string.monster_pant);
        } else if (mchat.SubType == 3) {
            subType = getString(R.string.monster_water);
        } else if (mchat.SubType == 4) {
            subType = getString(R.string.monster_fire);

        } else if (mchat.SubType == 5) {
            subType = getString(R.string.monster_earth);
        } else if (mchat.SubType == 6) {
            subType = getString(R.string.monster_air);
        }
        tvType.setText(getString(R.string.type) + " " + subType);
        tvTitle.setText(mchat.Title);
        tvBio.setText(mchat.Message);
        tvPrice.setText(String.valueOf(mchat.Points));
        tvLikes.setText(getString(R.string.like) + ":" + String.valueOf(mchat.m_Like));
        tvOwner.setText(mchat.getAccountName());

        // Same avatar call as showEventUI, but with the chat's account and name fields.
        FaceLoader.load(imgOwner.getContext(), Math.abs(mchat.AccountID), Util.getShortName(mchat.m_FirstName, mchat.m_LastName), Util.getBackgroundColor(mchat.AccountID), imgOwner.getLayoutParams().width, imgOwner);
        // Signed, square, centre-cropped load, done only when the chat has a file URL.
        if (!TextUtils.isEmpty(mchat.FileUrl))
            Picasso.with(mActivity).load(TransferMgr.signUrl(mchat.FileUrl)).resize(imgMonster.getLayoutParams().width, imgMonster.getLayoutParams().width).centerCrop().into(imgMonster);

        // Tapping the monster image opens UnityPlayerActivity with "Barbarian", a URL built from
        // the configured protocol, the API domain and "/test/Barbarian", and 1.
        imgMonster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnityPlayerActivity.show(getContext(), "Barbarian", AppConfiguration.get().getProtocol() + AppConfiguration.get().getApiDomain() + "/test/Barbarian", 1);
            }
        });
    }


    /**
     * Only a Chat whose Type is 78 replaces mchat and triggers a server refresh. Every item,
     * matching or not, is still passed to the base implementation.
     */
    @Override
    public void setData(Entry item) {
        if (item instanceof Chat) {
            Chat chat = (Chat) item;
            if (chat.Type == 78) {
                this.mchat = chat;
                updataChat();//需要调用接口重新赋值
            }
        }
        super.setData(item);
    }


    /**
     * 买卖小怪
     *
     * @param photoID 0-购买，1-出售，3-收回出售
     */

    private void buyOrSell(final String photoID) {

        // A buy first checks the wallet. With 40 points and a price of 50, 40 < 50 shows the
        // "tMorePoints" text (or the built-in fallback) and returns without a request. An equal
        // balance passes.
        if (photoID.equals("0")) {
            if (profile.Points < mchat.Points) {
                String more = mEvent.hasTransferInfo("tMorePoints") ? mEvent.getTransferInfo("tMorePoints") : getString(R.string.monster_point_more);
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(more)
                        .setPositiveButton(getString(R.string.sure), null)
                        .show();
                return;
            }
            // The buy request sends photoid and the current button label as message, together with
            // the chat ids and the constants 6 and 78. On ret 1 it refreshes the chat on the UI
            // thread.
            List<NameValue> list = NameValue.list();
            list.add(new NameValue("photoid", photoID));
            list.add(new NameValue("message", tvBuyOrSell.getText().toString().trim()));

            CommentProxy.getInstance().sendComment(mchat.FollowingID, mchat.ID, 6, 78, list, new CommentCallback() {
                @Override
                public void callback(Comment item) {
                    if (ret == 1) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    updataChat();
                                }
                            });

                        }

                    }
                }
            });
        } else {
            // For "3", the negated price is sent, so Points 50 sends "-50". For "1", the trimmed
            // dialog text is sent unchanged. Any other code sends an empty list.
            List<NameValue> list = NameValue.list();
            if (photoID.equals("3")) {
                list.add(new NameValue("points", String.valueOf(0-mchat.Points)));
            } else if (photoID.equals("1")) {
                list.add(new NameValue("points", editText.getText().toString().trim()));
            }

            // On ret 1 the price label is updated on the UI thread, and updataChat is started from
            // the callback thread.
            ChatProxy.getInstance().chatApi(mchat.FollowingID, mchat.ID, list, new ChatCallback() {
                @Override
                public void callback(Chat item) {
                    if (ret == 1) {

                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (photoID.equals("1")) {
                                        // editText is read again at callback time, so the label
                                        // shows whatever the field holds when the response
                                        // arrives.
                                        tvPrice.setText(editText.getText().toString().trim());
                                    }
                                }
                            });

                            updataChat();
                        }


                    }
                }
            });
        }
    }

    /**
     * Re-fetches the chat by ID and replaces mchat on the callback thread. It then re-runs
     * getLoaction and getEvent, so the location, labels, flags and listeners are rebuilt through
     * the getEvent, goPay, showUI chain.
     */
    private void updataChat() {
        ChatProxy.getInstance().getChat(mchat.ID, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1 && mActivity != null) {
                    mchat = chat;
                    getLoaction();

                    getEvent();
                }

            }
        });
    }


    /**
     * For each path after index 0, it uploads files whose path contains ".img" or ".mp4". Each
     * successful upload then posts a comment carrying the file URL and the text "host post". A
     * successful comment closes the activity. With one path or none, the activity closes at once.
     */
    private void postComment(final Chat chat) {
        if (mPath.size() > 1) {

            for (int i = 1; i < mPath.size(); i++) {
                if (mPath.get(i).contains(".img")) {
                    // The timestamp and the loop index in the key keep several images from the same
                    // account and chat from overwriting each other.
                    final String name = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + i + ".jpg";
                    // A separate TransferMgr per file, because its getDownloadUrl turns the upload
                    // key into the URL that is posted.
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    transferMgr.upload(name, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String date, final String key) {
                            String url = transferMgr.getDownloadUrl(key);
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("pageurl", url));
                            list.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, list, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    // With exactly three paths (two uploads), the first
                                                    // successful comment only raises mTotle from 0 to 1,
                                                    // and the second closes the activity. With any other
                                                    // count, the first success closes it. A failed send
                                                    // shows a toast and leaves the activity open.
                                                    if (mTotle == 0 && mPath.size() == 3) {
                                                        mTotle++;
                                                    } else {
                                                        mActivity.finish();
                                                    }
                                                } else {
                                                    Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {

                        }
                    });
                } else if (mPath.get(i).contains(".mp4")) {
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    File file = new File(mPath.get(i));
                    // The video key is the chat's FollowingID plus the local file name, with no
                    // timestamp.
                    transferMgr.upload("flash/" + mchat.FollowingID + "/" + file.getName(), mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String date, String key) {
                            String url = TransferMgr.mOss != null ? transferMgr.getDownloadUrl(key) : "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("pageurl", url));
                            list.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, list, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    mActivity.finish();
                                                } else {
                                                    Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {

                        }
                    });
                }
            }
        } else {
            mActivity.finish();
        }
    }

    /**
     * Requests a share item using the constant 1470426L, the chat ID, title, message and 6. On ret
     * 1 with a non-null chat, it builds a ShareEntry and hands it to ShareHelper on the UI thread.
     */
    public void shareAction() {
        ChatProxy.getInstance().newShareItem(1470426L, mchat.ID, mchat.Title, mchat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1) {
                    if (chat != null && mActivity != null) {
                        // The entry uses "From <account> (<app name>)" as its heading and the
                        // title as its text, or the message when the title is empty. It carries
                        // the server's share URL and the signed file URL, or null when there is no
                        // file.
                        final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mchat.Title) ? mchat.Title : mchat.Message, chat.getShareUrl(), !TextUtils.isEmpty(mchat.FileUrl) ? TransferMgr.signUrl(mchat.FileUrl) : null, chat.getAccountName(), "", mchat);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ShareHelper.sendShare(mActivity, entry);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Sends a "DisLike it." comment with photoid 0 and the constant 13 for the current chat; a
     * successful result changes no view.
     */
    private void disLikeItem() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", "DisLike it."));
        nameValues.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mchat.getFollowingId(), mchat.getId(), 6, 13, nameValues, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a "Like it." comment with photoid 0 and the constant 2. The badge calls this for
     * non-owners, and the likes count shown is only refreshed by a later chat reload.
     */
    @Override
    public void likeItem() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", "Like it."));
        nameValues.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mchat.getFollowingId(), mchat.getId(), 6, 2, nameValues, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {

                        }
                    }
                });
            }
        });
    }
}
