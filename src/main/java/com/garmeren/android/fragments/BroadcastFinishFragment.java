/*
 * Shows the screen after a broadcast ends: duration and viewer count, vote and comment totals,
 * share buttons, a blurred backdrop, and, for the broadcaster, either an ad slot or a button to
 * choose a new cover image. The chat comes either from newInstance arguments (stored as JSON and
 * read back in onCreate) or from setChat. onCreateView wires every button and then calls setChat,
 * which writes into the inflated views, so setChat needs those views to exist. isLive is read from
 * the arguments in onCreateView and decides whether the share and navigation buttons show, and
 * whether the owner sees ads or the cover picker. A picked photo returns through onActivityResult
 * and is uploaded under a name containing "sc" plus the chat ID. It is then saved as the chat's
 * file URL and announced with a ChatChangedEvent before the activity closes; setChat recognises
 * that name and blurs the image into the background.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

public class BroadcastFinishFragment extends Fragment {

    /**
     * Broadcast being summarised; setChat replaces it, and the share and navigation handlers read
     * its ID, title and file URL at click time, not at wiring time.
     */
    private Chat chat;
    private Event channel;
    private View contentView;
    private TextView favCountView;
    private TextView shareCountView;
    private LinearLayout mainContainerLayoutView;
    private TextView broadcastInfoView;
    private ImageView coverView;
    private ViewGroup coverContainer;
    private TextView titleView;
    private boolean isLive = false;
    private WebView dataLinkWeb;
    private View pickBtn;
    /**
     * Read from the arguments in onCreate, which gives 0 when the key is absent, and passed on to
     * ItemActivity by the navigation button.
     */
    private long linkId;
    /**
     * Shown while a cover upload runs; the success path closes the activity only if this dialog is
     * still showing, and both failure paths dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach and again in onCreate; handlers use it to finish the screen, post to the UI
     * thread, open the picker and size images.
     */
    private Activity mActivity;
    private View tipView;
    /**
     * Created in setChat only when an ad slot is filled; onDestroy destroys it if present.
     */
    private AdsProxy adsProxy;
    public void setChannel(Event channel) {
        this.channel = channel;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields already set by newInstance take priority; the JSON copies in the arguments are
        // parsed only when a field is null, as after the system recreates the fragment.
        Bundle args = getArguments();
        if (args != null) {
            if (channel == null)
                channel = new Gson().fromJson(args.getString("channel"), Event.class);
            if (chat == null)
                chat = new Gson().fromJson(args.getString("chat"), Chat.class);
            linkId = args.getLong("linkId");
        }
        // Repeats what onAttach stored, which covers the case where onAttach received a Context
        // that was not an Activity.
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.contentView = inflater.inflate(R.layout.fragment_broadcast_finish, container, false);
        EventBus.getBus().register(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isLive = bundle.getBoolean("isLive");
        } else {
            isLive = false;
        }

        mainContainerLayoutView = (LinearLayout) contentView.findViewById(R.id.main_container_layout);
        broadcastInfoView = (TextView) contentView.findViewById(R.id.broadcast_info_view);
        coverView = (ImageView) contentView.findViewById(R.id.stream_cover_view);
        coverContainer = (ViewGroup) contentView.findViewById(R.id.stream_cover_container);
        tipView = contentView.findViewById(R.id.tip_view);
        dataLinkWeb = (WebView)contentView.findViewById(R.id.data_link_webview);

        this.favCountView = (TextView) contentView.findViewById(R.id.fav_count_view);
        this.shareCountView = (TextView) contentView.findViewById(R.id.share_count_view);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        this.pickBtn = contentView.findViewById(R.id.cover_select_btn);
        pickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile lookup supplies the account's creation time. The picker opens when
                // the lookup fails or returns no event; only a successful lookup of an account
                // under two days old blocks it. Example: an account created 30 hours ago gives 30
                // h < 48 h, so the warning appears and the picker stays closed.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1 && event != null) {
                            // accounts younger than two days may not change the cover
                            if (System.currentTimeMillis() - event.CreateTime < (Constant.TIME_ONE_DAY * 2)) {
                                new AlertDialog.Builder(getContext(),R.style.GarmerenDialog).setTitle(R.string.warning)
                                        .setMessage(R.string.tip_new_user_cannot_change_image)
                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                                return;
                            }
                        }

                        PickPhotoActivity.pickPhoto(mActivity, 1);

                    }
                });

            }
        });


        // A share item is registered with the server before sharing, and sharing happens only when
        // ret is 1 and a chat comes back. The four share handlers differ only in the first
        // ShareEntry argument.
        contentView.findViewById(R.id.wechat_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> commentList) {
                        if (ret == 1 && chat != null) {
                            // The callback parameter chat shadows the field. The returned chat
                            // supplies the share URL and the second account name. The fragment's
                            // chat supplies the sender name, the text (Title, or Message when
                            // Title is empty) and the signed image URL, which is null when FileUrl
                            // is empty.
                            ShareEntry shareEntry = new ShareEntry(0, "From " + BroadcastFinishFragment.this.chat.getAccountName() + " ("+getContext().getResources().getString(R.string.app_name)+")"
                                    , TextUtils.isEmpty(BroadcastFinishFragment.this.chat.Title) ?
                                    BroadcastFinishFragment.this.chat.Message : BroadcastFinishFragment.this.chat.Title
                                    , chat.getShareUrl(), TextUtils.isEmpty(BroadcastFinishFragment.this.chat.FileUrl) ? null : TransferMgr.signUrl(BroadcastFinishFragment.this.chat.FileUrl)
                                    , chat.getAccountName(), "", BroadcastFinishFragment.this.chat);
                            ShareHelper.sendShare(mActivity, shareEntry);
                        }
                    }
                });
            }
        });

        contentView.findViewById(R.id.weibo_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> commentList) {
                        if (ret == 1 && chat != null) {
                            ShareEntry shareEntry = new ShareEntry(1, "From " + BroadcastFinishFragment.this.chat.getAccountName() + " ("+getContext().getResources().getString(R.string.app_name)+")"
                                    , TextUtils.isEmpty(BroadcastFinishFragment.this.chat.Title) ?
                                    BroadcastFinishFragment.this.chat.Message : BroadcastFinishFragment.this.chat.Title
                                    , chat.getShareUrl(), TextUtils.isEmpty(BroadcastFinishFragment.this.chat.FileUrl) ? null : TransferMgr.signUrl(BroadcastFinishFragment.this.chat.FileUrl)
                                    , chat.getAccountName(), "", BroadcastFinishFragment.this.chat);
                            ShareHelper.sendShare(mActivity, shareEntry);
                        }
                    }
                });

            }
        });

        contentView.findViewById(R.id.twitter_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> commentList) {
                        if (ret == 1 && chat != null) {
                            ShareEntry shareEntry = new ShareEntry(3, "From " + BroadcastFinishFragment.this.chat.getAccountName() + " ("+getContext().getResources().getString(R.string.app_name)+")"
                                    , TextUtils.isEmpty(BroadcastFinishFragment.this.chat.Title) ?
                                    BroadcastFinishFragment.this.chat.Message : BroadcastFinishFragment.this.chat.Title
                                    , chat.getShareUrl(), TextUtils.isEmpty(BroadcastFinishFragment.this.chat.FileUrl) ? null : TransferMgr.signUrl(BroadcastFinishFragment.this.chat.FileUrl)
                                    , chat.getAccountName(), "", BroadcastFinishFragment.this.chat);
                            ShareHelper.sendShare(mActivity, shareEntry);
                        }
                    }
                });
            }
        });

        contentView.findViewById(R.id.facebook_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> commentList) {
                        if (ret == 1 && chat != null) {
                            ShareEntry shareEntry = new ShareEntry(2, "From " + BroadcastFinishFragment.this.chat.getAccountName() + " ("+getContext().getResources().getString(R.string.app_name)+")"
                                    , TextUtils.isEmpty(BroadcastFinishFragment.this.chat.Title) ?
                                    BroadcastFinishFragment.this.chat.Message : BroadcastFinishFragment.this.chat.Title
                                    , chat.getShareUrl(), TextUtils.isEmpty(BroadcastFinishFragment.this.chat.FileUrl) ? null : TransferMgr.signUrl(BroadcastFinishFragment.this.chat.FileUrl)
                                    , chat.getAccountName(), "", BroadcastFinishFragment.this.chat);
                            ShareHelper.sendShare(mActivity, shareEntry);
                        }
                    }
                });
            }
        });

        // Both close buttons only end the hosting activity.
        contentView.findViewById(R.id.cls_btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });

        contentView.findViewById(R.id.cls_btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });

        View navItemButton = contentView.findViewById(R.id.nav_item_btn);
        navItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is reloaded by ID so the item screen opens with the server's
                // FollowingID and ID; the guard tests the fragment's chat field, while c holds the
                // fresh result.
                ChatProxy.getInstance().getChat(chat.ID, new ChatCallback() {
                    @Override
                    public void callback(final Chat c, List<Comment> commentList) {
                        if (ret == 1 && chat != null && mActivity != null) {
                            // Posted with runOnUiThread so starting ItemActivity and finishing
                            // this activity happen on the UI thread, whichever thread runs the
                            // callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ItemActivity.goActivity(getContext(), c.FollowingID, c.ID, linkId);
                                    mActivity.finish();
                                }
                            });
                        }
                    }
                });
            }
        });

        // Without a chat the views stay as inflated; this call must come after the findViewById
        // lookups above because setChat writes into those views.
        if (chat != null) {
            setChat(chat);
        }
        return contentView;
    }

    /**
     * onCreateView overwrites isLive from the "isLive" argument, which is false when absent, so
     * this value reaches setChat only if set after the view is created.
     */
    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait, including undefined, lays the container's children
        // out horizontally.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainContainerLayoutView.setOrientation(LinearLayout.VERTICAL);
        } else {
            mainContainerLayoutView.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears any ad views inserted into the cover container before the proxy is destroyed;
        // coverContainer is assigned in onCreateView, so this relies on the view having been
        // created.
        coverContainer.removeAllViews();
        if (adsProxy!=null){
            adsProxy.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK with request code 2 is handled; any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    String[] photos = intent.getStringArrayExtra("photos");
                    // Only the first chosen photo is uploaded.
                    if (photos.length > 0) {
                        final String filePath = photos[0];
                        // Example: account 42, chat 7, current millis ending in 123456 gives
                        // 123456 % 10000 = 3456 and the path "flash/42/sc7-3456.jpg". setChat
                        // later matches the "sc7" part.
                        final String remotePath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                        final TransferMgr transferMgr = new TransferMgr(mActivity);
                        // The dialog has no title and cannot be cancelled, so it stays up until
                        // the upload fails or the chat update answers.
                        this.progressDialog = ProgressDialog.show(mActivity, null, "Uploading", false, false);

                        transferMgr.upload(remotePath, filePath, new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long fileID, String localPath, final String key) {
                                // The local file at localPath is deleted as soon as the upload
                                // succeeds, before the chat is updated.
                                File f = new File(localPath);
                                if (f.exists()) {
                                    f.delete();
                                }
                                // The upload listener may run off the main thread, so the network
                                // follow-up is posted to the UI thread. The progress dialog stays up
                                // until the chat update answers.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The key returned by the upload becomes a download URL,
                                        // which is saved on the chat under the fileurl parameter.
                                        String imagePath = transferMgr.getDownloadUrl(key);
                                        List<NameValue> params = NameValue.list();
                                        params.add(new NameValue("fileurl", imagePath));
                                        ChatProxy.getInstance().chatApi(null, chat.getId(), params, new ChatCallback() {
                                            @Override
                                            public void callback(final Chat chat, List<Comment> commentList) {
                                                // On success the updated chat goes out on the bus
                                                // and the activity closes, but only while the dialog
                                                // is still showing; if it was already dismissed,
                                                // nothing happens.
                                                if (ret == 1) {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        EventBus.getBus().post(new ChatChangedEvent(0, chat));
                                                        mActivity.finish();
                                                        progressDialog.dismiss();
                                                    }
                                                } else {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    // A failed update shows a short message anchored on
                                                    // the pick button and leaves the activity open.
                                                    Snackbar.make(pickBtn,R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Long fileID) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // A failed upload anchors its message on the cover view instead
                                // and also leaves the activity open.
                                Snackbar.make(coverView,R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void setChat(Chat chat) {
        this.chat = chat;

        // The stats URL carries the app, account and chat ID as query values; loading it in the
        // WebView sends the request.
        final String statUrl = "http://stats.example/stat?a="+ AppConfiguration.get().APP+"&u="+AppConfiguration.get().ACCOUNT_ID+"&i="+this.chat.ID;
        // Returning true after loadUrl keeps redirects inside this WebView instead of handing them
        // to another app.
        dataLinkWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        dataLinkWeb.loadUrl(statUrl);

        // An empty title leaves whatever text the layout or an earlier call set.
        if (!TextUtils.isEmpty(chat.Title)) titleView.setText(chat.Title);

        // Concatenating with an empty string turns the numbers into text; the share count view is
        // fed CommentCount.
        this.favCountView.setText("" + chat.VoteNumber);
        this.shareCountView.setText("" + chat.CommentCount);

        // A positive FollowingID shows the downstair container and hides the failed one; zero or a
        // negative value does the reverse.
        if (chat.FollowingID > 0){
            contentView.findViewById(R.id.downstair_container).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.failed_container).setVisibility(View.GONE);
        }else {
            contentView.findViewById(R.id.downstair_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.failed_container).setVisibility(View.VISIBLE);
        }
        // The stats WebView is hidden; it only needs to load, not to show.
        contentView.findViewById(R.id.data_link_webview).setVisibility(View.GONE);

        // Cover and ad choices are skipped when no activity is attached, which leaves the layout
        // defaults.
        if (mActivity!=null){
            // AccountID is compared by absolute value, so a negative ID still counts as the
            // current user's. The owner of a live broadcast gets ads in place of the cover
            // controls. The owner after the broadcast gets the picker, tip and cover. Anyone else
            // gets ads.
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID){
                if (isLive) {
                    pickBtn.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);

                    adsProxy = new AdsProxy();
                    adsProxy.insertAds(mActivity,coverContainer,1);
                } else {
                    pickBtn.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);

                }
            }else {
                pickBtn.setVisibility(View.GONE);
                tipView.setVisibility(View.GONE);
                coverView.setVisibility(View.GONE);

                adsProxy = new AdsProxy();
                adsProxy.insertAds(mActivity,coverContainer,1);

            }
        }
        // Live mode hides the share tip, all four share buttons and the navigation button;
        // INVISIBLE keeps their space in the layout.
        if (isLive) {
            contentView.findViewById(R.id.share_tip_view).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.facebook_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.twitter_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.weibo_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.wechat_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.nav_item_btn).setVisibility(View.INVISIBLE);
        }

        // PhotoID is made non-negative and multiplied by 10 before formatting; for PhotoID -30 the
        // formatter receives 300. The viewer count follows on a new line.
        String period = DateUtil.getDurationTime(Math.abs(chat.PhotoID) * 10) + "\n" + chat.ViewerCount;
        broadcastInfoView.setText(getString(R.string.stream_ended) + " ");
        SpannableString periodspan = new SpannableString(period);
        // The span covers the whole duration and viewer text, so both lines show in the
        // font_yellow colour; getColor(int) is the deprecated call the SuppressWarnings covers.
        ForegroundColorSpan redspan = new ForegroundColorSpan(getResources().getColor(R.color.font_yellow));
        periodspan.setSpan(redspan, 0, periodspan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The final text is the stream_ended string, a space, the coloured span, a space, then the
        // people_watched string.
        broadcastInfoView.append(periodspan);
        broadcastInfoView.append(" ");
        broadcastInfoView.append(getString(R.string.people_watched));
        // This check uses the raw AccountID without abs, so the cover loads only for a positive
        // matching ID with a non-empty FileUrl; the image is cropped to the cover view's layout
        // size.
        if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && !TextUtils.isEmpty(chat.FileUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(chat.FileUrl)).resize(coverView.getLayoutParams().width, coverView.getLayoutParams().height).centerCrop().into(coverView);
        }
        // A FileUrl containing "sc" plus the chat ID follows the naming used in onActivityResult,
        // so that image is blurred into the background; otherwise a generated face for the account
        // is used.
        if (!TextUtils.isEmpty(chat.FileUrl) && chat.FileUrl.contains("sc" + chat.ID)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(chat.FileUrl)).resize(300,300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 70,false);
                    if (mActivity!=null){
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), blurBitmap);
                        contentView.setBackground(bitmapDrawable);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed load leaves a plain red background.
                    contentView.setBackgroundColor(Color.RED);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // A null placeholder leaves the current background in place.
                    if (placeHolderDrawable != null) {
                        contentView.setBackground(placeHolderDrawable);
                    }
                }
            });
        } else {
            // The face is generated from the short name, a colour chosen from the absolute account
            // ID and a 200dp size, then blurred the same way as the uploaded cover.
            FaceLoader.load(getContext(),Math.abs(chat.AccountID),Util.getShortName(chat.m_FirstName, chat.m_LastName),Util.getBackgroundColor(Math.abs(chat.AccountID)),Util.dip2px(getContext(),200), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                    Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 70,false);
                    if (mActivity != null) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), blurBitmap);
                        contentView.setBackground(bitmapDrawable);
                    }
                }
            });
        }
        // For the owner of a live broadcast the item is deleted on the server, and the callback
        // ignores the result. The navigation button is hidden here too, although the isLive block
        // above already did so.
        if (isLive && Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                @Override
                public void callback() {

                }
            });
            contentView.findViewById(R.id.nav_item_btn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets no arguments, so onCreate restores nothing, linkId stays 0 and isLive is false in
     * onCreateView; the chat must then come through setChat after the view exists.
     */
    public static BroadcastFinishFragment newInstance() {
        return new BroadcastFinishFragment();
    }

    /**
     * Sets fields and also puts the values in arguments (channel and chat as JSON), so they are
     * restored if the fragment is recreated by the system.
     */
    public static BroadcastFinishFragment newInstance(Event channel, Chat chat, long linkId) {
        // The fields are also set directly, so on first creation onCreate finds them non-null and
        // skips parsing the JSON.
        BroadcastFinishFragment fragment = new BroadcastFinishFragment();
        fragment.channel = channel;
        fragment.chat = chat;
        fragment.linkId = linkId;
        Bundle args = new Bundle();
        args.putString("channel", new Gson().toJson(channel));
        args.putString("chat", new Gson().toJson(chat));
        args.putLong("linkId", linkId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the user's rotation setting decides the orientation again each
        // time the screen returns.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
