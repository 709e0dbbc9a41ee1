/*
 * Fills in and wires up the header of a profile screen. It finds views inside a supplied content
 * view, attaches click handlers, and then shows one user's profile event: counts, name, cover,
 * badges and actions. initView has to run first, because bindData and the click handlers write to
 * and read the view fields it sets. bindData then stores the shown user in mUser, which the
 * follow, share, chat and story handlers read later. Much of the work is asynchronous: proxy and
 * chain calls return through callbacks that save results into fields such as storyids,
 * ConnectionEvent, PremiumEvent, mFlag and isFriend, and many then hand view changes to
 * runOnUiThread. Visibility is decided from AppConfiguration flags and from whether the shown
 * account is the signed-in one, and later checks in bindData can override earlier ones.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.WebRtcVideoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.autoplay.AddLikeUpEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.UserDialogHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.RippleBackground;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.sns.SNS;
import com.garmeren.module.zodiac.WalletActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Holds no layout of its own. Every view field is found by id inside mContentView, so the content
 * view passed in must contain each id looked up in initView. If an id is missing, findViewById
 * returns null and the later setter calls on that field throw.
 */
public class UserInfoHeadHelper {
    private View backBtn;
    private ImageView coverImageView;
    private ImageView headIconView;
    TextView userNameView;
    private ImageView vipTagView;
    private TextView userIdView;
    private TextView userInfoView;
    private TextView followerCountView;
    private TextView followerTagView;
    private TextView followingCountView;
    private TextView followingTagView;
    private TextView tvTotalScore;
    private ImageView sexTag;
    private ImageView storyBtn, qrBtn, recommondBtn, scanQrBtn, settingBtn;
    private TextView pointsView, userTypeView;
    private View verifyTag;
    private TextView verifyTextTag;
    private RoundedImageView chatBtn;
    private CardView cardView, likeBtn, starPointBtn;
    /**
     * Set only by getConnection and getPremium, and only once their event loads with ret 1. Until
     * then, taps on the connections and premium buttons do nothing, because their handlers check
     * these fields for null.
     */
    private Event ConnectionEvent, PremiumEvent;
    private RippleBackground rippleBackground;
    private RelativeLayout rlBg, followInfoLayout, cobeInfoLayout;
    ImageView optionImageView;
    private Button followBtn, shareBtn, connectionsBtn, chatOrAddBtn, callBtn;
    private ImageView shareButton, verifiedButton;
    private MaterialRatingBar userRating;
    private LinearLayout pointLayout, kyaniteLayout, powerLevelLayout, walletLayout, llRatingLayout;
    FontTextView kyaniteNum;
    private FontTextView powerNum, walletNum;
    Activity mActivity;
    private Event event;
    /**
     * Follow state of the shown user as the follow button reads it: 2 means followed and any other
     * value means not followed. bindData copies it from mUser.m_ConfirmFlag after its follower
     * check, and the follow handler flips it between 2 and 0 when a request succeeds.
     */
    private int mFlag;
    private View mContentView;
    /**
     * Ids of the shown user's story chats, filled by getStoryIds. When this array is non-empty,
     * tapping the head icon plays these stories instead of running the head-icon actions.
     */
    private long[] storyids;
    /**
     * Set only by the three-argument constructor. Inside MainActivity it shows the back button and
     * makes that button post BackToHomePager instead of finishing the activity.
     */
    private boolean mIsBack = false;
    /**
     * Room id that the chat button, wired in bindData under one APP setting, passes to
     * RoomActivity. setLikeId has to be called before that button is tapped, otherwise null is
     * passed.
     */
    private Long likeId;
    /**
     * Read by judgeFriend's callback: when true, the chat-or-add button stays visible even for a
     * non-friend. It therefore has to be set through setisSearch before bindData runs.
     */
    private boolean isSearch = false;

    public UserInfoHeadHelper(Activity activity, View contentView) {
        this.mActivity = activity;
        this.mContentView = contentView;
    }

    /**
     * Behaves like the two-argument constructor but also sets mIsBack, which initView and bindData
     * read when the host is MainActivity.
     */
    public UserInfoHeadHelper(Activity activity, View contentView, boolean isback) {
        this.mActivity = activity;
        this.mContentView = contentView;
        this.mIsBack = isback;
    }

    public void setLikeId(Long id) {
        this.likeId = id;
    }

    /**
     * Must run once before bindData: it finds every view field and installs the click handlers.
     * The recommend, follow, share, chat, call and share-icon handlers read mUser directly, so
     * they rely on bindData having stored a user. The follower-list, head-icon and cover handlers
     * check for null first.
     */
    public void initView() {
        backBtn = mContentView.findViewById(R.id.back_btn);
        pointsView = (TextView) mContentView.findViewById(R.id.points_view);
        rlBg = (RelativeLayout) mContentView.findViewById(R.id.rl_bg);
        llRatingLayout = (LinearLayout) mContentView.findViewById(R.id.ll_rating_layout);
        userRating = (MaterialRatingBar) mContentView.findViewById(R.id.user_rating);
        tvTotalScore = (TextView) mContentView.findViewById(R.id.tv_total_score);
        verifiedButton = (ImageView) mContentView.findViewById(R.id.verified_button);
        shareButton = (ImageView) mContentView.findViewById(R.id.share_btn);
        cardView = (CardView) mContentView.findViewById(R.id.card_head);
        likeBtn = (CardView) mContentView.findViewById(R.id.like_btn);
        starPointBtn = (CardView) mContentView.findViewById(R.id.star_point_btn);
        cobeInfoLayout = (RelativeLayout) mContentView.findViewById(R.id.cobe_info_layout);
        kyaniteLayout = (LinearLayout) mContentView.findViewById(R.id.kyanite_layout);
        powerLevelLayout = (LinearLayout) mContentView.findViewById(R.id.power_level_layout);
        walletLayout = (LinearLayout) mContentView.findViewById(R.id.wallet_layout);
        pointLayout = (LinearLayout) mContentView.findViewById(R.id.point_layout);
        kyaniteNum = (FontTextView) mContentView.findViewById(R.id.num_diamond_view);
        powerNum = (FontTextView) mContentView.findViewById(R.id.num_power_view);
        walletNum = (FontTextView) mContentView.findViewById(R.id.wallet_num);
        qrBtn = (ImageView) mContentView.findViewById(R.id.qr_btn);
        scanQrBtn = (ImageView) mContentView.findViewById(R.id.scan_qr_btn);
        chatBtn = (RoundedImageView) mContentView.findViewById(R.id.chat_userinfo_btn);
        // Back and QR buttons. In MainActivity the back button appears only when mIsBack is set,
        // and the QR button only when mIsBack is false and showScanButton holds. In any other
        // activity back is shown and QR is hidden. bindData repeats this decision later, taking
        // the shown account into account.
        if (mActivity instanceof MainActivity) {
            if (mIsBack) {
                qrBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            } else {
                if (showScanButton()) {
                    qrBtn.setVisibility(View.VISIBLE);
                }
                backBtn.setVisibility(View.GONE);
            }
        } else {
            qrBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
        }
        // The scan and QR buttons both start CaptureActivity with request code 15, so the host
        // activity receives the scan result in onActivityResult under that code.
        scanQrBtn.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, CaptureActivity.class);
            mActivity.startActivityForResult(intent, 15);
        });
        // With mIsBack, the tap posts BackToHomePager on the bus for a subscriber to handle and
        // the activity stays open. Otherwise the host activity is finished.
        backBtn.setOnClickListener(v -> {
            if (mIsBack) {
                EventBus.getBus().post(new BackToHomePager());
            } else {
                mActivity.finish();
            }
        });
        qrBtn.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, CaptureActivity.class);
            mActivity.startActivityForResult(intent, 15);
        });
        settingBtn = (ImageView) mContentView.findViewById(R.id.setting_btn);
        if (mActivity instanceof MainActivity) {
            settingBtn.setVisibility(View.VISIBLE);
        } else {
            settingBtn.setVisibility(View.GONE);
        }
        settingBtn.setOnClickListener(v -> ContainerActivity.go(mActivity, 0));

        storyBtn = (ImageView) mContentView.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(v -> StoryActivity.go(mActivity, AppConfiguration.get().profileStoryId));
        optionImageView = (ImageView) mContentView.findViewById(R.id.option_menu_btn);
        // Fetches the signed-in account's profile, not the shown user's, and leaves the result to
        // ProfileOptionsCallback, which receives this helper.
        optionImageView.setOnClickListener(v -> {
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new ProfileOptionsCallback(this));
        });
        recommondBtn = (ImageView) mContentView.findViewById(R.id.recommond_btn);
        recommondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recommend timeline for the shown account with the command ':@'
                // followed by its account id, e.g. ':@42'. It reads mUser at tap time, so bindData
                // must have run first.
                EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().recommendId, "", ":@" + mUser.AccountID);
            }
        });

        sexTag = (ImageView) mContentView.findViewById(R.id.sex_tag);
        coverImageView = (ImageView) mContentView.findViewById(R.id.cover_image_view);
        // setImageAlpha takes 0 to 255, so 90 draws the cover at about 35 percent opacity (90 /
        // 255).
        coverImageView.setImageAlpha(90);
        rippleBackground = (RippleBackground) mContentView.findViewById(R.id.content_userhead);
        headIconView = (ImageView) mContentView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) mContentView.findViewById(R.id.user_name_view);
        vipTagView = (ImageView) mContentView.findViewById(R.id.vip_tag);
        userIdView = (TextView) mContentView.findViewById(R.id.user_id_view);
        followerTagView = (TextView) mContentView.findViewById(R.id.follower_tag_view);
        followingTagView = (TextView) mContentView.findViewById(R.id.following_tag_view);
        followInfoLayout = (RelativeLayout) mContentView.findViewById(R.id.follow_info_layout);
        followerCountView = (TextView) mContentView.findViewById(R.id.follower_count_view);
        followingCountView = (TextView) mContentView.findViewById(R.id.following_count_view);
        userInfoView = (TextView) mContentView.findViewById(R.id.user_info_view);
        userInfoView.setAlpha(0.6F);
        userTypeView = (TextView) mContentView.findViewById(R.id.user_type_view);
        verifyTag = mContentView.findViewById(R.id.verify_tag);
        verifyTextTag = (TextView) mContentView.findViewById(R.id.verify_text_tag);
        followBtn = (Button) mContentView.findViewById(R.id.follow_button);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mFlag 2 means the user is followed now, so the request asks to unfollow; any
                // other value asks to follow.
                boolean follow = mFlag != 2;
                UserProxy.getInstance().confirmFollow(mUser.ID, follow, new BaseCallback() {
                    @Override
                    public void callback() {
                        // Only a ret of 1 changes state. mFlag flips between 2 and 0 and is copied
                        // into mUser.m_ConfirmFlag so later reads agree. For example, mFlag 2
                        // sends follow=false; on success it becomes 0 and the button reads follow.
                        // A failed request leaves the flag and the button untouched.
                        if (ret == 1) {
                            mFlag = mFlag == 2 ? 0 : 2;
                            mUser.m_ConfirmFlag = mFlag;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 关注结果广播
                                    EventBus.getBus().post(new AddLikeUpEvent(0L, true));
                                    if (mFlag == 2) {
                                        followBtn.setSelected(true);
                                        followBtn.setText(mActivity.getString(R.string.unfollow));
                                    } else {
                                        followBtn.setSelected(false);
                                        followBtn.setText(mActivity.getString(R.string.follow));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        // Opens the follower list of the shown account. followerId from AppConfiguration is used
        // when positive, otherwise a fixed literal id. The command ':@' plus the account id scopes
        // the list to this user. Taps before bindData do nothing.
        View.OnClickListener clickListener = view -> {
            if (mUser != null) {
                if (AppConfiguration.get().followerId > 0) {
                    EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().followerId, mActivity.getResources().getString(R.string.follower), ":@" + mUser.AccountID);
                } else {
                    EventTimelineActivity.goActivity(mActivity, Long.valueOf(1655231L), mActivity.getResources().getString(R.string.follower), ":@" + mUser.AccountID);
                }
            }
        };
        // Works like the follower handler but for the following list, with its own configured id
        // and its own literal fallback id.
        View.OnClickListener clickListenerFollowing = view -> {
            if (mUser != null) {
                if (AppConfiguration.get().followingId > 0) {
                    EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().followingId, mActivity.getResources().getString(R.string.following), ":@" + mUser.AccountID);
                } else {
                    EventTimelineActivity.goActivity(mActivity, Long.valueOf(136444L), mActivity.getResources().getString(R.string.following), ":@" + mUser.AccountID);
                }
            }
        };

        shareBtn = (Button) mContentView.findViewById(R.id.share_button);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Packs the shown user's id, account id and names into a Chat with Type 11 and
                // SubType 1, which travels with the ShareEntry of kind 5 built below.
                final Chat chat = new Chat();
                chat.FollowingID = mUser.ID;
                chat.AccountID = mUser.AccountID;
                chat.m_FirstName = mUser.FirstName;
                chat.m_LastName = mUser.LastName;
                chat.Title = mUser.FirstName;
                chat.SubType = 1;
                chat.Type = 11;
                // The title reads From, then the account name, then the app name in brackets. The
                // text prefers DeviceName and falls back to Description when DeviceName is empty.
                // The image URL is signed only when a cover exists, else null. The launcher icon
                // is decoded as the share bitmap.
                final ShareEntry entry = new ShareEntry(5, "From " + mUser.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mUser.DeviceName) ? mUser.DeviceName : mUser.Description, getShareUrl(), !TextUtils.isEmpty(mUser.CoverUrl) ? TransferMgr.signUrl(mUser.CoverUrl) : null, mUser.getAccountName(), "", chat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ShareHelper.sendShare(mActivity, entry);
                    }
                });
            }
        });
        connectionsBtn = (Button) mContentView.findViewById(R.id.connections_button);
        connectionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ConnectionEvent is set only by getConnection, which bindData calls for the
                // signed-in account's own profile. Taps before it loads, or on other profiles, do
                // nothing.
                if (ConnectionEvent != null) {
                    ActivityHelper.goEvent(mActivity, ConnectionEvent);
                }
            }
        });
        chatOrAddBtn = (Button) mContentView.findViewById(R.id.chatorpremiumoradd_button);
        callBtn = (Button) mContentView.findViewById(R.id.call_button);
        chatOrAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs makes a negative AccountID count as the signed-in account too: -42 and
                // 42 both match ACCOUNT_ID 42. On one's own profile the button opens the premium
                // event. For others it opens a chat when judgeFriend found a contact, and
                // otherwise it sends a friend invite.
                if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                    if (PremiumEvent != null) {
                        ActivityHelper.goEvent(mActivity, PremiumEvent);
                    }
                } else {
                    if (isFriend) {
                        toChat(mUser, false);
                    } else {
                        goInviteFriend(String.valueOf(mUser.getAccountId()));
                    }
                }
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toChat with iscall true asks the user to choose audio or video before starting a
                // call.
                toChat(mUser, true);
            }
        });


        followerTagView.setOnClickListener(clickListener);
        followingTagView.setOnClickListener(clickListenerFollowing);
        followerCountView.setOnClickListener(clickListener);
        followingCountView.setOnClickListener(clickListenerFollowing);
        // An own profile is detected by comparing the event ID with PROFILE_ID. If stories are
        // loaded, the tap plays them on any profile. Without stories, the owner is asked to crop a
        // new head icon, while a visitor gets ContainerActivity with argument 4 and the signed
        // head-icon URL.
        headIconView.setOnClickListener(v -> {
            if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                if (mUser != null && storyids != null && storyids.length > 0) {
                    AutoPlayActivity.goPlayMoment(mActivity, storyids, true);
                } else {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.tip_upload_perfect_profile).setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        // The crop takes the absolute account id, matching how own accounts are
                        // compared elsewhere, and starts from the signed-in account's current
                        // head-icon URL.
                        CropImageActivity.cropImage(mActivity, Math.abs(mUser.AccountID), FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                    }).setNegativeButton(R.string.cancel, (dialog13, which) -> dialog13.dismiss()).show();
                }
            } else {
                if (mUser != null && storyids != null && storyids.length > 0) {
                    AutoPlayActivity.goPlayMoment(mActivity, storyids, true);
                } else {
                    if (mUser != null) {
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(FaceLoader.getHeadIconUrl(mUser.AccountID)));
                    }
                }
            }
        });
        // Only the owner can change the cover: confirming opens PickPhotoActivity with arguments
        // 30 and 1. Taps on other users' covers, or before bindData, do nothing.
        coverImageView.setOnClickListener(v -> {
            if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.tip_upload_perfect_cover).
                        setPositiveButton(R.string.confirm, (dialog, which) -> {
                            PickPhotoActivity.pickPhoto(mActivity, 30, 1);
                            dialog.dismiss();
                        }).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
            }
        });

        shareButton.setOnClickListener(v -> {
            // Creates a share item under a fixed literal id for the shown event, passing its
            // DeviceName and Description. ProfileShareCallback handles the result.
            ChatProxy.getInstance().newShareItem(1470426L, mUser.ID, mUser.DeviceName,
                    mUser.Description, 1, new ProfileShareCallback(this));
        });


        // For one APP value, recolors header icons, texts, the follow separator and the follow
        // button. Visibility is not touched here and stays as set elsewhere.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            storyBtn.setColorFilter(mActivity.getResources().getColor(R.color.poollive_black_info));
            settingBtn.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
            userNameView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userIdView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userInfoView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userTypeView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            userTypeView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followerTagView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followerCountView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followingTagView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followingCountView.setTextColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            mContentView.findViewById(R.id.follow_seperator_view).setBackgroundColor(mActivity.getResources().getColor(R.color.poollive_black_info));
            followBtn.setBackgroundColor(mActivity.getResources().getColor(R.color.poollive_green));
        }
    }

    /**
     * Reloads the head icon only when the shown account is the signed-in one, comparing absolute
     * ids. The URL is FaceLoader.bucket plus the account id, except when profileRegion is 21 to
     * 40, where TransferMgr builds a download URL for profile/ plus the id. For example, region 30
     * uses the transfer URL, while 0, 10 or 50 keep the bucket URL. The image is resized to a
     * square of the view's layout width and center-cropped.
     */
    public void refreshHeadIcon() {
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            String normalUrl = FaceLoader.bucket + mUser.AccountID;
            if (AppConfiguration.get().profileRegion != 0) {
                int prfileRegion = AppConfiguration.get().profileRegion;
                if (prfileRegion > 20 && prfileRegion <= 40) {
                    TransferMgr mTransferMgr = new TransferMgr(mActivity);
                    String mobileUrl = "profile/" + mUser.AccountID;
                    normalUrl = mTransferMgr.getDownloadUrl(mobileUrl);
                }
            }
            Picasso.with(mActivity).load(normalUrl).resize(headIconView.getLayoutParams().width, headIconView.getLayoutParams().width).centerCrop().into(headIconView);
        }
    }

    /**
     * Updates the cached user and the label after a rename; before bindData mUser is null and
     * nothing happens. The label is set with getAccountName, even where bindData had shown
     * FirstName or a contact alias.
     */
    public void setNewNickname(String firstName, String lastName) {
        if (mUser != null) {
            mUser.FirstName = firstName;
            mUser.LastName = lastName;
            userNameView.setText(mUser.getAccountName());
        }
    }

    /**
     * Loads the configured connection event. On ret 1 it stores the event in ConnectionEvent,
     * which the connections button opens, and puts its DeviceName on that button. A failed load
     * leaves the button text and ConnectionEvent as they were.
     */
    public void getConnection() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().profileConnectionId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    ConnectionEvent = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectionsBtn.setText(ConnectionEvent.DeviceName);
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like getConnection but for the premium event. On success it also makes the
     * chat-or-premium button visible, labelled with the event's DeviceName. PremiumEvent is what
     * that button then opens on the owner's profile.
     */
    public void getPremium() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().profilePremiumId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    PremiumEvent = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatOrAddBtn.setVisibility(View.VISIBLE);
                            chatOrAddBtn.setText(PremiumEvent.DeviceName);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only when profileStoryId is set and positive. The story command ':@' plus the account
     * id returns chats whose IDs become storyids, and the ripple around the head icon starts when
     * any exist. An empty result leaves storyids as it was and starts no ripple.
     */
    public void getStoryIds() {
        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@" + mUser.AccountID, null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (chats.size() > 0) {
                            storyids = new long[chats.size()];
                            for (int i = 0; i < chats.size(); i++) {
                                storyids[i] = chats.get(i).ID;
                            }
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (storyids != null && storyids.length > 0) {
                                    rippleBackground.startRippleAnimation();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sets the story button's visibility once the story event loads. It is hidden when
     * profileStoryId is unset or not positive. When the event carries iPremium, it is shown only
     * for a set, unexpired user. Otherwise it is shown.
     */
    private void setStoryBtn() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().profileStoryId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {

                            if (event.hasTransferInfo("iPremium")) {
                                if (mUser != null && !mUser.isExpired()) {
                                    storyBtn.setVisibility(View.VISIBLE);
                                } else {
                                    storyBtn.setVisibility(View.GONE);
                                }
                            } else {
                                storyBtn.setVisibility(View.VISIBLE);
                            }

                        } else {
                            storyBtn.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the event in the event field only. It sets neither mUser nor any view, so it does not
     * take the place of bindData.
     */
    public void bindData1(Event event) {
        this.event = event;
    }

    /**
     * The QR and scan buttons both depend on a non-zero profileQRCode setting.
     */
    private boolean showScanButton() {
        return AppConfiguration.get().profileQRCode != 0;
    }

    /**
     * Shows one user. It stores the event in mUser, starts the story, follower, friend and grade
     * lookups that finish later, and sets every header view. initView must have run first. Blocks
     * run top to bottom and several views are set more than once, so a later block wins: homeStyle
     * 302 hides settings even after the own-profile branch showed it.
     */
    public void bindData(Event event) {
        mUser = event;
        // Logs the configured endpoint under the endpoint tag only on one's own profile when an
        // endpoint is set. Here getAccountId is compared with equals, without the Math.abs used
        // elsewhere.
        if (mUser.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && !TextUtils.isEmpty(AppConfiguration.get().endpoint)) {
            Log.i("endpoint", AppConfiguration.get().endpoint);
        }
        // The scan button is shown only on one's own profile, with a non-zero profileQRCode,
        // outside MainActivity, and is hidden in every other case.
        if (mUser.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && showScanButton() && !(mActivity instanceof MainActivity)) {
            scanQrBtn.setVisibility(View.VISIBLE);
        } else {
            scanQrBtn.setVisibility(View.GONE);
        }

        // Started before the views are filled. Its callback touches only storyids and the ripple,
        // so it can finish at any time.
        getStoryIds();

        pointsView.setText(String.valueOf(event.Points));
        // For one APP value, the share icon is shown and the verified badge is always visible. The
        // verified image is picked only when the verification transfer key is present, non-empty
        // and not 0; otherwise the not-verified image is used.
        if (AppConfiguration.get().APP.equals("wepro")) {
            shareButton.setVisibility(View.VISIBLE);
            if (mUser.hasTransferInfo("weProVerified") && !TextUtils.isEmpty(mUser.getTransferInfo("weProVerified")) && !mUser.getTransferInfo("weProVerified").equals("0")) {
                verifiedButton.setVisibility(View.VISIBLE);
                verifiedButton.setImageResource(R.mipmap.verify);
            } else {
                verifiedButton.setVisibility(View.VISIBLE);
                verifiedButton.setImageResource(R.mipmap.verify_not);
            }
        }
        // Repeats initView's back and QR choice. Outside MainActivity, the QR button now appears
        // only for one's own account and only if showScanButton holds. No branch here hides qrBtn
        // when showScanButton is false, so in that case it keeps the visibility it already had.
        if (mActivity instanceof MainActivity) {
            if (mIsBack) {
                qrBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            } else {
                if (showScanButton()) {
                    qrBtn.setVisibility(View.VISIBLE);
                }
                backBtn.setVisibility(View.GONE);
            }
        } else {
            if (mUser.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                if (showScanButton()) {
                    qrBtn.setVisibility(View.VISIBLE);
                }
            } else {
                qrBtn.setVisibility(View.GONE);
            }
            backBtn.setVisibility(View.VISIBLE);
        }
        // Loads the head icon through FaceLoader with a short name built from the first and last
        // name and a background color derived from the account id, sized to the view's layout
        // width.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);
        // Sex code 1 shows the male icon and 2 the female icon; any other value hides the tag.
        if (mUser.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (mUser.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }
        // With cybchainapiDomain set, one's own profile shows FirstName and other profiles may
        // show a locally stored alias. Without it, the full account name from getAccountName is
        // shown.
        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            if (mUser.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                userNameView.setText(mUser.FirstName);
            } else {
                // Aliases are stored as JSON in the contacts_item preferences, keyed by the
                // signed-in account id, and Gson parses them into ContactAliasCommon. An empty or
                // missing entry falls back to FirstName. When the list holds no entry for this
                // user, the name view is not set here and keeps its earlier text.
                SharedPreferences contactsshared = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                String contactitem = contactsshared.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                if (!TextUtils.isEmpty(contactitem)) {
                    Gson useraliasgson = new Gson();
                    ContactAliasCommon useraliascommon = useraliasgson.fromJson(contactitem, ContactAliasCommon.class);
                    // only the first contact entry matching this user decides the shown name
                    for (ContactAliasCommon.ResultBean item : useraliascommon.getResult()) {
                        // Ids in the alias list are strings, so the account id is converted with
                        // String.valueOf before the comparison.
                        if (String.valueOf(mUser.getAccountId()).equals(item.getId())) {
                            if (!TextUtils.isEmpty(item.getAlias())) {
                                userNameView.setText(item.getAlias());
                            } else {
                                userNameView.setText(mUser.FirstName);
                            }
                            break;
                        }

                    }
                } else {
                    userNameView.setText(mUser.FirstName);
                }
            }
        } else {
            userNameView.setText(mUser.getAccountName());
        }


        // The description line is shown in both cases, with a placeholder string when the event
        // has no Description.
        if (!TextUtils.isEmpty(event.Description)) {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(event.Description);
        } else {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(R.string.description_text);
        }
        // With no roleflag, both the type label and the rating row are hidden. A roleflag of 110
        // shows the technician label with the usertype value and the rating row. Any other flag
        // shows the normal-user label and hides the rating.
        if (mUser.hasTransferInfo("roleflag")) {
            userTypeView.setVisibility(View.VISIBLE);
            String roleflag = mUser.getTransferInfo("roleflag");
            if (!TextUtils.isEmpty(roleflag) && roleflag.equals("110")) {
                userTypeView.setText(mActivity.getString(R.string.technician) + ": " + mUser.getTransferInfo("usertype"));
                String rating = mUser.getTransferInfo("rating");
                llRatingLayout.setVisibility(View.VISIBLE);
                // A rating out of 5 is shown as a percentage with two decimals. For example, 4.5
                // becomes 4.5 / 5 * 100 = 90 and is shown as the total_score text followed by
                // 90.00%. Float.parseFloat throws NumberFormatException for a non-numeric rating,
                // and nothing here catches it.
                if (!TextUtils.isEmpty(rating)) {
                    float ratings = Float.parseFloat(rating);
                    userRating.setRating(ratings);
                    DecimalFormat df = new DecimalFormat(".00");
                    String totalScore = df.format(ratings / 5 * 100);
                    tvTotalScore.setText(mActivity.getString(R.string.total_score) + " " + totalScore + "%");
                } else {
                    userRating.setRating(0);
                    tvTotalScore.setText(mActivity.getString(R.string.total_score) + " " + 0 + "%");
                }
            } else {
                userTypeView.setText(R.string.normal_user);
                llRatingLayout.setVisibility(View.GONE);
            }
        } else {
            userTypeView.setVisibility(View.GONE);
            llRatingLayout.setVisibility(View.GONE);
        }
        // The id line joins the app name, the id label, a colon and the account id.
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + mActivity.getString(R.string.id_text) + ":" + mUser.getAccountId());
        followerCountView.setText(String.valueOf(mUser.TotalFollower));
        followingCountView.setText(String.valueOf(mUser.TotalFollowing));
        // Own-profile branch, by absolute ids. Follow is hidden, settings shown and options
        // hidden, while the story button and connection are resolved asynchronously. The VIP tag
        // and premium load need profilePremiumId set and either an unexpired user or non-empty
        // iapAutoRenewableIds. For example, an expired user still gets the tag when auto-renewable
        // ids are configured.
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            followBtn.setVisibility(View.GONE);
            Util.dip2px(mActivity, 284.f);
            settingBtn.setVisibility(View.VISIBLE);
            optionImageView.setVisibility(View.GONE);
            setStoryBtn();
            if (AppConfiguration.get().profileConnectionId != 0L) {
                getConnection();
                connectionsBtn.setVisibility(View.VISIBLE);
            } else {
                connectionsBtn.setVisibility(View.GONE);
            }
            if (AppConfiguration.get().profilePremiumId != 0L && (!mUser.isExpired() || !TextUtils.isEmpty(AppConfiguration.get().iapAutoRenewableIds))) {
                vipTagView.setVisibility(View.VISIBLE);
                getPremium();
            } else {
                vipTagView.setVisibility(View.GONE);
            }
        } else {
            // For other users, the options menu follows profileMenuEnabled (0 hides it), follow
            // shows only when profileFollowEnable is 1, and the VIP tag needs a premium id and an
            // unexpired user.
            if (AppConfiguration.get().profileMenuEnabled == 0) {
                optionImageView.setVisibility(View.GONE);
            } else {
                optionImageView.setVisibility(View.VISIBLE);
            }
            storyBtn.setVisibility(View.GONE);
            if (AppConfiguration.get().profileFollowEnable == 1) {
                followBtn.setVisibility(View.VISIBLE);
            } else {
                followBtn.setVisibility(View.GONE);
            }

            if (AppConfiguration.get().profilePremiumId != 0L && !mUser.isExpired()) {
                vipTagView.setVisibility(View.VISIBLE);
            } else {
                vipTagView.setVisibility(View.GONE);
            }
            // The label starts as add friend; judgeFriend switches it to chat and settles the
            // visibility once the contact list arrives.
            chatOrAddBtn.setText(mActivity.getString(R.string.tip_add_friend));
            judgeFriend(mUser);
            // Checks whether the signed-in account follows this user. It lists the entries for
            // ':@' plus the account id with a count of 100, under the same literal id the
            // follower-list fallback uses. It then looks for an Event whose account id equals
            // ACCOUNT_ID.
            EventProxy.getInstance().command(Long.valueOf(1655231L), ":@" + mUser.getAccountId(), null, null, null, 100, true, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean followed = false;
                                List<Entry> entries = getAll();
                                for (Entry entry : entries) {
                                    if (entry instanceof Event && ((Event) entry).getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                        followed = true;
                                        break;
                                    }
                                }
                                // A match forces m_ConfirmFlag to 2; with no match the flag keeps
                                // the value the event came with. Either way mFlag is then copied
                                // from it, so the follow handler starts from this result. Until
                                // this callback runs, mFlag keeps its previous value.
                                if (followed) {
                                    mUser.m_ConfirmFlag = 2;
                                    followBtn.setText(mActivity.getString(R.string.unfollow));
                                    followBtn.setSelected(true);
                                } else {
                                    followBtn.setText(mActivity.getString(R.string.follow));
                                    followBtn.setSelected(false);
                                }
                                mFlag = mUser.m_ConfirmFlag;
                            }
                        });
                    }
                }
            });
            Util.dip2px(mActivity, 344.f);
        }

        // When ykv is present, the verify tag is shown with that transfer value as its text;
        // otherwise the tag is hidden.
        if (mUser.hasTransferInfo("ykv")) {
            verifyTag.setVisibility(View.VISIBLE);
            verifyTextTag.setText(mUser.getTransferInfo("ykv"));
        } else {
            verifyTag.setVisibility(View.GONE);
        }
        // The cover takes five eighths of the screen height: a 1920 px screen gives 1200 px. A
        // cover image is loaded at screen width by that height and center-cropped.
        coverImageView.getLayoutParams().height = SystemUtil.getScreenHeight(mActivity) * 5 / 8;
        // With a cover URL, the signed URL is loaded and the background uses R.color.rlbg. Without
        // one, the background takes the theme's colorAccent resource.
        if (!TextUtils.isEmpty(mUser.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            Picasso.with(mActivity).load(TransferMgr.signUrl(mUser.CoverUrl)).centerCrop().resize(SystemUtil.getScreenWidth(mActivity), coverImageView.getLayoutParams().height).into(coverImageView);
        } else {
            rlBg.setBackgroundResource(ThemeUtils.getColortabForeID(mActivity, R.attr.colorAccent));
        }
        // The recommend button is hidden for one APP value, for profileStyle 3, for homeStyle 302
        // and for freeClaimType 24. None of these blocks shows it again.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            recommondBtn.setVisibility(View.GONE);
        }
        if (AppConfiguration.get().profileStyle == 3) {
            recommondBtn.setVisibility(View.GONE);
        }
        // Hides the scan button again when profileQRCode is 0, in line with the earlier
        // showScanButton check.
        if (AppConfiguration.get().profileQRCode == 0) {
            scanQrBtn.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(AppConfiguration.get().appWebUrl)) {
            shareBtn.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.GONE);
        }

        // homeStyle 302 turns the header into a card: 8 dp side margins, 4 dp top and bottom, and
        // an 8 dp corner radius. It also hides settings and recommend after the branches above.
        if (AppConfiguration.get().homeStyle == 302) {
            int spacing = Util.dip2px(mActivity, 8);
            RelativeLayout.LayoutParams cardLayoutparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLayoutparam.setMargins(spacing, spacing / 2, spacing, spacing / 2);
            mContentView.setLayoutParams(cardLayoutparam);
            cardView.setRadius(Util.dip2px(mActivity, 8));
            settingBtn.setVisibility(View.GONE);
            recommondBtn.setVisibility(View.GONE);
        }
        // For one APP value and someone else's profile, the chat button opens RoomActivity with
        // likeId, so setLikeId must have been called before the tap.
        if (AppConfiguration.get().APP.equals("wepro") && AppConfiguration.get().ACCOUNT_ID != Math.abs(mUser.AccountID)) {
            chatBtn.setVisibility(View.VISIBLE);
            chatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RoomActivity.goActivity(mActivity, likeId);
                }
            });
        }
        // The follower and following counts are shown unless profileFollowEnable is 0.
        if (AppConfiguration.get().profileFollowEnable == 0) {
            followInfoLayout.setVisibility(View.GONE);
        } else {
            followInfoLayout.setVisibility(View.VISIBLE);
        }

        if (AppConfiguration.get().profilePointEnable == 0) {
            pointLayout.setVisibility(View.GONE);
        } else {
            pointLayout.setVisibility(View.VISIBLE);
        }
        // The tap shows a short toast only when balanceId is non-zero; otherwise it does nothing.
        pointLayout.setOnClickListener(v -> {
            if (AppConfiguration.get().balanceId != 0) {
                Toast.makeText(mActivity, "去充值", Toast.LENGTH_SHORT).show();
            }
        });
        // freeClaimType 24 turns on the diamond, energy-level and wallet block and shows the like
        // and star-point buttons, while hiding the description and recommend views. The wallet row
        // is shown only on the owner's profile, where the event ID equals PROFILE_ID.
        if (AppConfiguration.get().freeClaimType == 24) {
            cobeInfoLayout.setVisibility(View.VISIBLE);
            likeBtn.setVisibility(View.VISIBLE);
            starPointBtn.setVisibility(View.VISIBLE);
            userInfoView.setVisibility(View.GONE);
            recommondBtn.setVisibility(View.GONE);
            if (mUser != null) {
                if (mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    walletLayout.setVisibility(View.VISIBLE);
                }
                // 这里是获取钻石数量
                kyaniteNum.setText(mActivity.getString(R.string.cobe_daimond) + "\n" + mUser.Points);
                // 这里是能量等级
                calculateGradeNum(mUser, AppConfiguration.get().profileMenuId, powerNum);
                // The wallet figure is written here as a fixed 0 under the wallet label.
                walletNum.setText(mActivity.getString(R.string.wallet) + "\n0");
            }
            likeBtn.setOnClickListener(v -> {
                goLike();
            });
            starPointBtn.setOnClickListener(v -> {
                // Runs the profileMenuId command with ':' and leaves the result to
                // UserPointsCommandCallback. The callback receives this helper and the event given
                // to bindData.
                EventProxy.getInstance().command(AppConfiguration.get().profileMenuId, ":", null, null, true, new UserPointsCommandCallback(this, event));
            });
            // The diamond and energy dialogs read their figure back from the text view. They
            // therefore show whatever was last written there, including the initial text before
            // calculateGradeNum finishes.
            kyaniteLayout.setOnClickListener(v -> {
                showDialog(2, mUser, kyaniteNum, null);
            });
            powerLevelLayout.setOnClickListener(v -> {
                showDialog(3, mUser, powerNum, null);
            });
            walletLayout.setOnClickListener(v -> goWallet());
        }
    }

    private void goWallet() {
        WalletActivity.go(mActivity);
    }

    /**
     * Lowercases the text view's text and lets StringUtil.getPower extract the figure. That figure
     * goes to the dialog together with the kind num (2 or 3 from bindData), the user and the name.
     */
    final void showDialog(int num, Event mUser, FontTextView textView2, String name) {
        UserDialogHelper dialogHelper = new UserDialogHelper();
        dialogHelper.cofig(mActivity, num, mUser, StringUtil.getPower(textView2.getText().toString().toLowerCase()), name);
    }

    /**
     * Loads a fixed literal event id. On ret 1 it builds the command from the event's iCMD
     * transfer value, defaulting to ':', and appends the shown account id when eventHostEnabled is
     * present. For example, no iCMD, host enabled and account 42 give ':42'. A failed load does
     * nothing.
     */
    private void goLike() {
        EventProxy.getInstance().getEvent(Long.valueOf(138529L), true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1) {
                    String iCMD = ":";
                    if (event.hasTransferInfo("iCMD")) {
                        iCMD = event.getTransferInfo("iCMD");
                    }
                    if (event.hasTransferInfo("eventHostEnabled")) {
                        iCMD += mUser.AccountID;
                    }
                    EventTimelineActivity.goActivity(mActivity, event.ID, "", iCMD);
                }
            }
        });
    }

    /**
     * Uploads a local cover file under the key cover/c, then the event id, a dash, the current
     * millis mod 10000, and .jpg. For example, ID 7 at a time ending in 45678 gives
     * cover/c7-5678.jpg.
     */
    public void uploadNewCover(String localPath) {
        TransferMgr transferMgr = new TransferMgr(mActivity);
        String key = "cover/c" + mUser.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
        transferMgr.upload(key, localPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String uri) {
                rlBg.setBackgroundResource(R.color.rlbg);
                File file = new File(localPath);
                if (file.exists())
                    file.delete();

                List<NameValue> params = NameValue.list();
                params.add(new NameValue("coverurl", transferMgr.getDownloadUrl(uri)));
                EventProxy.getInstance().eventApi(mUser.ID, params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(() -> Picasso.with(mActivity).
                                    load(transferMgr.getDownloadUrl(uri)).resize(SystemUtil.getScreenWidth(mActivity), coverImageView.getLayoutParams().height).
                                    centerCrop().into(coverImageView));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {

            }
        });
    }

    /**
     * Goes straight to a text chat, or first offers audio and video. Position 1 starts an audio
     * call and position 2 a video call; any other position does nothing. mActivity is cast to
     * FragmentActivity for the dialog, so the host activity has to be one.
     */
    private void toChat(Event event, boolean iscall) {
        if (iscall) {
            List<NameValue> list = NameValue.list();
            list.add(new NameValue(mActivity.getString(R.string.audio_call), 1));
            list.add(new NameValue(mActivity.getString(R.string.video_call), 2));
            OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int position) {
                    if (position == 1) {
                        toChatOrCall(event, true, false);
                    } else if (position == 2) {
                        toChatOrCall(event, true, true);
                    }
                }
            });
        } else {
            toChatOrCall(event, false, false);
        }
    }

    /**
     * Needs both profileInviteContractId and profileGroupChatId; if either is empty, nothing
     * happens. The private key in pvk is loaded once from PersistStorage, named by the md5 of
     * eos_keys_ plus APP, under _user_pvk plus the own account id. An empty stored value is read
     * again on the next call.
     */
    private void toChatOrCall(Event event, boolean isiscall, boolean isvideo) {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId) && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
            if (TextUtils.isEmpty(pvk)) {
                PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            }

            // createGroupChat answers with a group key and an id; both must be non-empty and the
            // id numeric before anything else happens. Both members are then subscribed to group-
            // plus the key, and the id is loaded as a profile whose FirstName names the chat room.
            ChainUtil.createGroupChat(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(event.getAccountId()), pvk, new IDCallback() {
                @Override
                public void callback(boolean ret, String groupKey, String id) {
                    super.callback(ret, groupKey, id);
                    if (!TextUtils.isEmpty(groupKey) && !TextUtils.isEmpty(id) && Util.isLong(id)) {
                        String topicName = "group-" + groupKey;
                        ChainUtil.subscribeTopic(topicName, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.subscribeTopic(topicName, String.valueOf(event.getAccountId()));
                        UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                            @Override
                            public void callback(final Event chatEvent) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (chatEvent != null) {
                                            if (isiscall) {
                                                // With rtcDomain D, groupKey k1, other account 5,
                                                // own account 9 and GID 3, a video call gives
                                                // D/livemeeting.html?room=k1&mList=5,9&gid=3&aid=9.
                                                // An audio call gives the same query on
                                                // livemeetingaudio.html.
                                                String url = "";
                                                if (isvideo) {
                                                    url = AppConfiguration.get().rtcDomain + "/livemeeting.html?room=" + groupKey + "&mList=" + event.getAccountId() + "," + AppConfiguration.get().ACCOUNT_ID + "&gid=" + AppConfiguration.get().GID + "&aid=" + AppConfiguration.get().ACCOUNT_ID;
                                                } else {
                                                    url = AppConfiguration.get().rtcDomain + "/livemeetingaudio.html?room=" + groupKey + "&mList=" + event.getAccountId() + "," + AppConfiguration.get().ACCOUNT_ID + "&gid=" + AppConfiguration.get().GID + "&aid=" + AppConfiguration.get().ACCOUNT_ID;
                                                }
                                                goLiveMeeting(AppConfiguration.get().profileGroupChatId, groupKey, url);
                                            } else {
                                                ChainChatRoomActivity.goGroupChatRoom(mActivity, 2, AppConfiguration.get().profileGroupChatId, chatEvent.FirstName, groupKey, false);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Announces the call in the group with Live call started, or Live call ended for an empty url,
     * signing with pvk, which toChatOrCall loads beforehand. Only a successful chain call with a
     * non-empty url starts WebRtcVideoActivity with request code 103.
     */
    private void goLiveMeeting(String groupChatId, String groupkey, String url) {
        ChainUtil.changeGroupliveMeetingRoom(groupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), url, !TextUtils.isEmpty(url) ? "Live call started" : "Live call ended", groupkey, pvk, new IDCallback() {
            @Override
            public void callback(boolean ret, String requestName, String requestResult) {
                if (ret) {
                    mActivity.runOnUiThread(() -> {
                        if (!TextUtils.isEmpty(url)) {
                            WebRtcVideoActivity.startLivingAudio(mActivity, 103, url);
                        }
                    });
                }
            }
        });
    }

    /**
     * 好友邀请
     */
    private void goInviteFriend(final String accountId) {
        // Shows a progress dialog that cannot be cancelled, and dismisses it on every path below.
        // The key is read into a local pvk that shadows the field, so the pvk field stays as it
        // was.
        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);

        PersistStorage storage = null;
        String pvk = "";
        if (TextUtils.isEmpty(pvk)) {
            storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // Without profileInviteContractId the invite fails at once with a toast. Otherwise
        // ChainUtil.apply sends the request from the own account to accountId. On success it posts
        // ChatChangedEvent(2, new Chat()), pushes an invite notification and toasts success; on
        // failure it toasts the friend-invite error.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            ChainUtil.apply(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), accountId, pvk, success -> {
                progressDialog.dismiss();
                if (success) {
                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    postInviteNotification(accountId);
                    Toast.makeText(mActivity, R.string.tip_invite_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.tip_invite_friend_failed, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressDialog.dismiss();
            Toast.makeText(mActivity, R.string.tip_invite_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the own profile to get the sender's FirstName, then builds two JSON payloads with
     * Gson. One is an EosHotNewsBean of type 11 whose description is the invite contract id. The
     * other is an Apns body with badge 1, default sound, notification type 4 and mutable content
     * 1. Both are pushed to requestName, the invited account id from goInviteFriend, through an
     * SNS account built from configured values, and only when ret is 1 and the profile is
     * non-null.
     */
    private void postInviteNotification(String requestName) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(() -> {
                    if (ret == 1) {
                        if (event != null) {
                            EosHotNewsBean data = new EosHotNewsBean();
                            data.setAccountName(event.FirstName);
                            data.setTitle(mActivity.getString(R.string.tip_friend_invite));
                            data.setDescription(AppConfiguration.get().profileInviteContractId);
                            data.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            data.setType(11);
                            Gson gson = new Gson();
                            String dataStr = gson.toJson(data);
                            Apns apns = new Apns();
                            Apns.ApsBean apsBean = new Apns.ApsBean();
                            apsBean.setId("2151752");
                            apsBean.setBadge("1");
                            apsBean.setAlert("request to add you as a friend");
                            apsBean.setFrom(event.FirstName);
                            apsBean.setNotificationType(4);
                            apsBean.setMutablecontent(1);
                            apsBean.setSound("default");
                            apns.setAps(apsBean);
                            String content = gson.toJson(apns);
                            SNS.Account account = new SNS.Account(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME, null);
                            account.pushToChatRoom(dataStr, content, requestName, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Set to true by judgeFriend when the shown account is among the contacts. Nothing resets it,
     * so it stays true for the rest of this helper's life.
     */
    boolean isFriend;
    /**
     * Cached private key for toChatOrCall and goLiveMeeting; an empty string means it has not been
     * loaded yet.
     */
    String pvk = "";

    /**
     * Without profileInviteContractId, the chat-or-add button is hidden at once. Otherwise the
     * contact list is fetched and compared by account id; a match sets isFriend and relabels the
     * button chat. The button shows when isSearch or isFriend holds, and the call button only for
     * a friend. A failed fetch hides the chat-or-add button and leaves the call button as it was.
     */
    private void judgeFriend(Event event) {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            ChainUtil.getContacts(AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().profileInviteContractId, 2, 3.0, false, "60", new ChainListCallback() {
                @Override
                public void callback(boolean ret, List<Chat> chats) {
                    if (ret) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Chat chat : chats) {
                                    if (chat.getAccountId().longValue() == event.getAccountId().longValue()) {
                                        isFriend = true;
                                        chatOrAddBtn.setText(mActivity.getString(R.string.chat));
                                    }
                                }
                                if (isSearch || isFriend) {
                                    chatOrAddBtn.setVisibility(View.VISIBLE);
                                    if (isFriend) {
                                        callBtn.setVisibility(View.VISIBLE);
                                    } else {
                                        callBtn.setVisibility(View.GONE);
                                    }
                                } else {
                                    chatOrAddBtn.setVisibility(View.GONE);
                                    callBtn.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatOrAddBtn.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        } else {
            chatOrAddBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Runs two chained commands. The first, with ':', finds the first Event under id; its iCMD
     * (default ':') plus the user's account id forms the second command. The count is left null
     * for events with room, Style 34 or 53, or StartUp 83; otherwise it is getQBCount, or 20 when
     * that is null. Nothing is shown if either command fails or the first result is not an Event.
     */
    private void calculateGradeNum(Event event, Long id, FontTextView powerNum_text) {
        EventProxy.getInstance().command(id, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    List<Entry> entries = getAll();
                    if (entries != null && entries.size() > 0 && entries.get(0) instanceof Event) {
                        Event e = (Event) entries.get(0);
                        String baseline = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                        String curiCMD = "";
                        if (e.hasTransferInfo("iCMD")) {
                            curiCMD = events.get(0).getTransferInfo("iCMD");
                        } else {
                            curiCMD = ":";
                        }
                        Integer count = null;
                        if (!e.hasTransferInfo("room") && !"34".equals(e.getTransferInfo("Style")) && e.StartUp != 83 && !"53".equals(e.getTransferInfo("Style"))) {
                            count = (e.getQBCount() != null ? e.getQBCount() : 20);
                        }

                        EventProxy.getInstance().command(events.get(0).ID, curiCMD + event.AccountID, null, null, null, count, true, new CommandCallback() {
                            @Override
                            public void callback() {
                                super.callback();
                                if (ret == 1) {
                                    mActivity.runOnUiThread(() -> {
                                        // The grade starts at 1 and adds every Chat's Points plus
                                        // the user's Points. The level is grade / 10000, capped at
                                        // 9, and shown plus one, so with non-negative points it
                                        // ranges from 1 to 10. For example, chats of 3000 and 4000
                                        // with 12999 user points give 20000, level 2, shown as 3;
                                        // a grade of 150000 caps at 9 and shows 10.
                                        int grade = 1;
                                        List<Entry> entries1 = getAll();
                                        for (int i = 0; i < entries1.size(); i++) {
                                            if (entries1.get(i) instanceof Chat) {
                                                Chat chat = (Chat) entries1.get(i);
                                                grade += chat.Points;
                                            }
                                        }
                                        int points = event.Points;
                                        grade += points;
                                        int level = grade / 10000;
                                        if (level > 9) {
                                            level = 9;
                                        }
                                        powerNum_text.setText(mActivity.getString(R.string.energy_level) + "\n" + (level + 1));
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * The user shown by bindData, null until bindData runs. Handlers and callbacks read it when
     * they fire, so they see the most recently bound user.
     */
    Event mUser;

    public String getShareUrl() {
        String url;
        if (AppConfiguration.get().webDomain.startsWith("http://") || AppConfiguration.get().webDomain.startsWith("https://")) {
            url = AppConfiguration.get().webDomain + "/share?i=" + mUser.ID + "&u=" + mUser.AccountID + "&a=" + AppConfiguration.get().APP;
        } else {
            url = "http://" + AppConfiguration.get().webDomain + "/share?i=" + mUser.ID + "&u=" + mUser.AccountID + "&a=" + AppConfiguration.get().APP;
        }
        return url;
    }

    /**
     * Takes effect only if set before judgeFriend's callback runs, so set it before calling
     * bindData.
     */
    public void setisSearch(boolean isSearch) {
        this.isSearch = isSearch;
    }
}
