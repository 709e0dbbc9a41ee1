/*
 * Shows one user's profile card inside a host activity's view and wires its buttons. After
 * construction, initView must run first to look up the child views and attach click handlers.
 * bindData then stores the given Event as the current user and fills in the text, avatar, counts
 * and cover. That stored user is state shared with the click handlers, refreshHeadIcon and
 * uploadNewCover, so they rely on bindData having run with a non-null event. uploadNewCover sends
 * a local image through TransferMgr, writes the resulting download URL onto the user's event via
 * EventProxy, and shows the local file as the cover only if that update reports success.
 */
package com.garmeren.module.businesscardcircle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class BusinessCardUserInfoHelper {

    private ImageView storyBtn, settingBtn, recommondBtn, qrBtn, optionImageView, coverImageView;
    public RoundedImageView headView;
    public FontTextView nameView;
    public FontTextView companyView;
    public FontTextView jobView;
    public FontTextView industryCategoryView;
    public FontTextView phoneView;
    public FontTextView emailView;
    public FontTextView companyWebAddressView;
    public FontTextView addressView;

    private FontTextView fansNumView;
    private FontTextView visitorNumView;
    private FontTextView followerNumView;
    private LinearLayout fansLayout;
    private LinearLayout visitorLayout;
    private LinearLayout followerLayout;

    private View backBtn;
    private RelativeLayout rlBg;
    private CardView card;
    /**
     * Stays false unless the three-argument constructor sets it. initView reads it to choose which
     * of the back and QR buttons to show, and the back handler reads it to choose between posting
     * BackToHomePager and finishing the activity.
     */
    private boolean mIsBack = false;
    public Activity activity;
    public View view;

    /**
     * Holds the last non-null Event given to bindData and stays null until then. A null argument
     * to bindData leaves the previous user in place.
     */
    private Event mUser;

    /**
     * Leaves mIsBack false, and touches no views until initView runs.
     */
    public BusinessCardUserInfoHelper(Activity activity, View view) {
        this.activity = activity;
        this.view = view;

    }

    public BusinessCardUserInfoHelper(Activity activity, View view, boolean isBack) {
        this.activity = activity;
        this.view = view;
        this.mIsBack = isBack;
    }

    /**
     * Must run before bindData, because bindData writes into the views assigned here. Every id
     * looked up must exist in the inflated layout, since most returned views are used at once.
     */
    public void initView() {
        card = (CardView) view.findViewById(R.id.card_back_business_card);
        coverImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        // Alpha runs from 0 to 255, so 60 draws the cover faintly behind the card content.
        coverImageView.setImageAlpha(60);
        rlBg = (RelativeLayout) view.findViewById(R.id.rl_bg);
        backBtn = view.findViewById(R.id.back_btn);
        headView = (RoundedImageView) view.findViewById(R.id.image_headview_business_card);
        nameView = (FontTextView) view.findViewById(R.id.tv_name_business_card);
        companyView = (FontTextView) view.findViewById(R.id.tv_company);
        jobView = (FontTextView) view.findViewById(R.id.tv_position);
        industryCategoryView = (FontTextView) view.findViewById(R.id.tv_industry_category);
        phoneView = (FontTextView) view.findViewById(R.id.tv_phone);
        emailView = (FontTextView) view.findViewById(R.id.tv_email);
        companyWebAddressView = (FontTextView) view.findViewById(R.id.tv_company_website_address);
        addressView = (FontTextView) view.findViewById(R.id.tv_address);
        fansNumView = (FontTextView) view.findViewById(R.id.num_fans);
        visitorNumView = (FontTextView) view.findViewById(R.id.num_visitor);
        followerNumView = (FontTextView) view.findViewById(R.id.num_attention);
        fansLayout = (LinearLayout) view.findViewById(R.id.fans_layout);
        visitorLayout = (LinearLayout) view.findViewById(R.id.visitor_layout);
        followerLayout = (LinearLayout) view.findViewById(R.id.attention_layout);
        // Uses the configured followerId when it is positive and a fixed id otherwise. The query
        // is ":@" followed by the account ID, so account 42 gives ":@42". Taps do nothing before
        // bindData.
        fansLayout.setOnClickListener(view -> {
            if (mUser != null) {
                if (AppConfiguration.get().followerId > 0) {
                    EventTimelineActivity.goActivity(activity, AppConfiguration.get().followerId, activity.getResources().getString(R.string.follower), ":@"
                            + mUser.AccountID);
                } else {
                    EventTimelineActivity.goActivity(activity, 1655231l, activity.getResources().getString(R.string.follower), ":@"
                            + mUser.AccountID);
                }
            }
        });
        // Same scheme as the fans layout, using followingId, the following title and its own fixed
        // fallback id.
        followerLayout.setOnClickListener(view -> {
            if (mUser != null) {
                if (AppConfiguration.get().followingId > 0) {
                    EventTimelineActivity.goActivity(activity, AppConfiguration.get().followingId, activity.getResources().getString(R.string.following), ":@"
                            + mUser.AccountID);
                } else {
                    EventTimelineActivity.goActivity(activity, 136444l, activity.getResources().getString(R.string.following), ":@"
                            + mUser.AccountID);
                }
            }
        });
        settingBtn = (ImageView) view.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContainerActivity.go(activity, 0);
            }
        });

        storyBtn = (ImageView) view.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoryActivity.go(activity, AppConfiguration.get().profileStoryId);
            }
        });

        optionImageView = (ImageView) view.findViewById(R.id.option_menu_btn);
        optionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item order is the contract with the handler below: index 0 reports the user
                // and index 1 blocks them.
                final CharSequence[] items = {activity.getString(R.string.report_this_user), activity.getString(R.string.block_this_user)};
                new android.support.v7.app.AlertDialog.Builder(activity, R.style.GarmerenDialog).setTitle("Choose appreicate method").setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is reported or blocked until bindData has bound a user.
                        if (mUser == null) {
                            dialog.dismiss();
                            return;
                        }
                        // Only index 0 reports; any other index falls through to blocking.
                        if (which == 0) {
                            // The report goes out as a chat message with type 11, subtype 1 and
                            // the user's event ID as reference. The message is built from the name
                            // view's current text, so it reflects what bindData last displayed.
                            List<NameValue> props = NameValue.list();
                            props.add(new NameValue("message", "名字:" + nameView.getText().toString()));
                            props.add(new NameValue("type", 11));
                            props.add(new NameValue("subtype", 1));
                            props.add(new NameValue("referenceid", mUser.ID));
                            props.add(new NameValue("title", "举报用户ID" + mUser.AccountID));
                            // Uses the configured reportEventId when it is non-null and a fixed id
                            // otherwise. The callback body is empty, so the user gets no
                            // confirmation of the report.
                            ChatProxy.getInstance().chatApi(AppConfiguration.get().reportEventId != null ? AppConfiguration.get().reportEventId : 133534l, null, props,
                                    new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat) {

                                        }
                                    });
                        } else {
                            // The block list takes the absolute account ID, so an ID of -42 is
                            // stored as 42. The snackbar is anchored to the option button, which
                            // is still attached once the dialog closes.
                            CacheMap.blockUser(activity, AppConfiguration.get().ACCOUNT_ID, Math.abs(mUser.AccountID), mUser.getAccountName());
                            Snackbar.make(optionImageView, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                        }
                        // Reached after either the report or the block branch, so the dialog
                        // closes in both cases.
                        dialog.dismiss();

                    }
                }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        recommondBtn = (ImageView) view.findViewById(R.id.recommond_btn);
        recommondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the recommend timeline with an empty title, scoped by ":@" plus the bound
                // user's account ID.
                EventTimelineActivity.goActivity(activity, AppConfiguration.get().recommendId, "", ":@" + mUser.AccountID);
            }
        });

        qrBtn = (ImageView) view.findViewById(R.id.qr_btn);
        // Exactly one of the two buttons is shown. In MainActivity with the back flag, back shows;
        // in MainActivity without it, QR shows; in any other host, back shows.
        if (activity instanceof MainActivity) {
            if (mIsBack) {
                qrBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            } else {
                qrBtn.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.GONE);
            }
        } else {
            qrBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
        }
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the back flag set, the host is not finished; a BackToHomePager event is
                // posted on the bus instead.
                if (mIsBack) {
                    EventBus.getBus().post(new BackToHomePager());
                } else {
                    activity.finish();
                }

            }
        });
        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CaptureActivity.class);
                // The scan result returns through the host activity's onActivityResult, which has
                // to match request code 15.
                activity.startActivityForResult(intent, 15);
            }
        });
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound user counts as the signed-in user when the event ID equals the
                // configured PROFILE_ID. In that case the user is offered the crop flow to replace
                // their avatar. Any other bound user's icon opens in ContainerActivity with a
                // signed URL.
                if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    new android.app.AlertDialog.Builder(activity, R.style.GarmerenDialog)
                            .setMessage(R.string.tip_upload_perfect_profile)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The crop is keyed by the bound user's absolute account ID.
                                    // The starting image is the signed-in account's head icon, and
                                    // the two match under the own-profile check above.
                                    CropImageActivity.cropImage(activity, Math.abs(mUser.AccountID),
                                            FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (mUser != null) {
                    ContainerActivity.go(activity, 4, TransferMgr.signUrl(FaceLoader.getHeadIconUrl(mUser.AccountID)));
                }
            }
        });
    }

    public void bindData1(Event event) {

    }

    public void bindData(Event event) {
        // A null event changes nothing, so views and mUser keep their previous values.
        if (event != null) {
            mUser = event;
            // The avatar placeholder uses initials from first and last name and a colour derived
            // from the account ID. It is sized to the head view's layout width.
            FaceLoader.load(headView.getContext(), mUser.AccountID,
                    Util.getShortName(mUser.FirstName, mUser.LastName),
                    Util.getBackgroundColor(mUser.AccountID), headView.getLayoutParams().width,
                    headView);
            // Only FirstName goes into the name view. The company and job lines come from the
            // event's Description and Info fields.
            nameView.setText(mUser.FirstName);
            companyView.setText(mUser.Description);
            jobView.setText(mUser.Info);
            // Industry, mail and website are keyed lookups through getTransferInfo rather than
            // direct fields.
            industryCategoryView.setText(mUser.getTransferInfo("industry"));
            phoneView.setText(mUser.Phone);
            emailView.setText(mUser.getTransferInfo("mail"));
            companyWebAddressView.setText(mUser.getTransferInfo("website"));
            addressView.setText(mUser.Address);
            // The cover height is taken from the card's measured height at the moment bindData
            // runs. It does not follow later layout changes.
            int height = card.getHeight();
            coverImageView.getLayoutParams().height = height;

            // The following count fills the view inside the attention layout, and the follower
            // count fills the fans view.
            followerNumView.setText(String.valueOf(mUser.TotalFollowing));
            fansNumView.setText(String.valueOf(mUser.TotalFollower));
            // When a cover URL is present, the image is centre-cropped at half screen width and
            // half cover height; a 1080-wide screen and a 600-high cover give 540×300. An empty or
            // null URL only switches the background colour and leaves the cover image as it was.
            if (!TextUtils.isEmpty(mUser.CoverUrl)) {
                rlBg.setBackgroundResource(R.color.rlbg);
                Picasso.with(activity).load(TransferMgr.signUrl(mUser.CoverUrl)).centerCrop()
                        .resize(SystemUtil.getScreenWidth(activity) / 2, coverImageView.getLayoutParams().height / 2)
                        .into(coverImageView);
            } else {
                rlBg.setBackgroundResource(R.color.barFore);
            }
        }
    }

    /**
     * Acts only when the bound user's absolute account ID equals the signed-in ACCOUNT_ID, and
     * needs bindData to have run first. For a profileRegion from 21 to 40 the URL comes from
     * TransferMgr for "profile/<id>". Otherwise it is the FaceLoader bucket plus the ID, so region
     * 30 takes the TransferMgr path and regions 10 or 45 take the bucket URL.
     */
    public void refreshHeadIcon() {
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            String headIconURL = FaceLoader.bucket + AppConfiguration.get().ACCOUNT_ID;
            if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
                TransferMgr transferMgr = new TransferMgr(activity);
                headIconURL = transferMgr.getDownloadUrl("profile/" + AppConfiguration.get().ACCOUNT_ID);
            }
            // The icon is loaded as a square whose side is the head view's layout width.
            Picasso.with(activity).load(headIconURL).resize(headView.getLayoutParams().width, headView.getLayoutParams().width)
                    .centerCrop().into(headView);
        }
    }

    /**
     * Needs bindData first, since both the storage key and the event update use mUser.ID.
     */
    public void uploadNewCover(String localpath) {
        TransferMgr transferMgr = new TransferMgr(activity);
        // The suffix is the last four digits of the current millisecond clock, without zero
        // padding. Event 77 at a clock ending in 6789 gives "cover/c77-6789.jpg", and a clock
        // ending in 0042 gives "cover/c77-42.jpg".
        String key = "cover/c" + mUser.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
        transferMgr.upload(key, localpath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localPath, String remoteKey) {
                // The background switches as soon as the file is stored, before the event update
                // is confirmed.
                rlBg.setBackgroundResource(R.color.rlbg);

                List<NameValue> props = NameValue.list();
                props.add(new NameValue("coverurl", transferMgr.getDownloadUrl(remoteKey)));
                // Writes the stored file's download URL as the event's coverurl property. A ret of
                // 1 is treated as success.
                EventProxy.getInstance().eventApi(mUser.ID, props, new EventCallback() {

                    @Override
                    public void callback(Event event) {
                        if (this.ret == 1) {
                            // Picasso's into() must be called on the main thread, so the load is
                            // posted there from the callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows the local file at full screen width and the current
                                    // cover height. The file is deleted only after Picasso
                                    // finishes, whether the load succeeds or fails, so it is not
                                    // removed before it is read.
                                    Picasso.with(activity).load(new File(localpath))
                                            .resize(SystemUtil.getScreenWidth(activity), coverImageView.getLayoutParams().height)
                                            .centerCrop().into(coverImageView, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    deleteLocalFile(localPath);
                                                }

                                                @Override
                                                public void onError() {
                                                    deleteLocalFile(localPath);
                                                }
                                            });
                                }
                            });
                        } else {
                            // When the event update fails, the cover view is left unchanged and
                            // the local file is still removed.
                            deleteLocalFile(localPath);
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
     * Missing files are skipped, and the boolean returned by delete is ignored.
     */
    private static void deleteLocalFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
