/*
 * Renders one chat message as a post card: the author's avatar and name come from an async profile
 * fetch, and the card also shows a relative time and content parsed from the message JSON into
 * EosHotNewsBean. The bean decides whether a video thumbnail, an image or neither is shown, and
 * which text fills the message view. Tapping the cover opens the first image or video URL in
 * ContainerActivity. The more button offers delete for the current account's own posts, which is
 * handed to the OnItemClickListener, and copying of the description to the clipboard. Thumbnails
 * arrive through the loader's callbacks and are posted via uiHandler, so bindData stops any
 * running load and empties that queue before binding.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class BotCommentViewHolder extends BaseViewHolder<Chat> {
    /**
     * Option values passed to OptionListDialog and returned to onOptionSelected; only these two
     * are handled in the switch.
     */
    private static final int ACTION_COPY = 1;
    private static final int ACTION_DEL = 2;
    private final CardView cvImageView;
    private final ImageView ivPlayIcon;
    private ImageView userStoryContainer;
    private ImageView iconView;
    private TextView nameView;
    private final TextView tvMessage;
    private Chat mChat;
    private Event mProfile;
    private int width;
    private final LinearLayout commentContentView;
    /**
     * Thumbnail loader for the current bind. It is set through its initial callback and cleared on
     * finish or on rebind, so each holder keeps at most one reference to a running load.
     */
    private VideoThumbLoader loader;
    private final TextView timeView;
    /**
     * Parsed content of the bound message. It is null when the message is empty or not JSON, which
     * hides the copy option and makes cover taps do nothing.
     */
    private EosHotNewsBean eosHotNewsBean;

    public BotCommentViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        iconView = itemView.findViewById(R.id.user_icon);
        commentContentView = itemView.findViewById(R.id.comment_content_view);
        nameView = itemView.findViewById(R.id.user_name);
        cvImageView = itemView.findViewById(R.id.cv_image_view);
        ivPlayIcon = itemView.findViewById(R.id.iv_play_icon);
        userStoryContainer = itemView.findViewById(R.id.cover_image_view);
        tvMessage = itemView.findViewById(R.id.message_view);
        timeView = itemView.findViewById(R.id.time_view);
        ImageView more = itemView.findViewById(R.id.iv_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValue> nameValues = NameValue.list();
                // Delete is offered only when the post's account id equals the current ACCOUNT_ID;
                // a null chat or null id skips it.
                if(mChat!=null&&mChat.getAccountId()!=null&&mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                    nameValues.add(new NameValue(itemView.getContext().getString(R.string.delete),ACTION_DEL));
                }
                if(eosHotNewsBean!=null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                    nameValues.add(new NameValue(itemView.getContext().getString(R.string.copy),ACTION_COPY));
                }
                OptionListDialog.show((FragmentActivity) mActivity,nameValues, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int type) {
                        switch (type){
                            case ACTION_COPY:
                                // Checked again because the holder may have been rebound to
                                // another message between showing the dialog and the choice.
                                if(eosHotNewsBean!=null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                                    ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(eosHotNewsBean.getDescription());
                                    Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case ACTION_DEL:
                                // The deletion itself is left to the listener; the holder only
                                // passes the current chat.
                                listener.onItemDelect(mChat);
                                break;
                        }
                    }
                });
            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChat == null) {
                    return;
                }
                ActivityHelper.goProfile(mActivity,mChat.getAccountId());
            }
        });

        userStoryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String expandUrl;
                // The image wins over the video when both are set. For "a.jpg,b.jpg" only "a.jpg"
                // is opened; the URL is signed by TransferMgr and passed with 4 for images and 12
                // for videos.
                if(eosHotNewsBean!=null&&!TextUtils.isEmpty(eosHotNewsBean.getImage_url())){
                    expandUrl = eosHotNewsBean.getImage_url();
                    if(eosHotNewsBean.getImage_url().contains(",")){
                        String[] arrays = eosHotNewsBean.getImage_url().split(",");
                        expandUrl = arrays[0];
                    }
                    ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(expandUrl));
                }else if(eosHotNewsBean!=null&&!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())){
                    expandUrl = eosHotNewsBean.getVideo_url();
                    if(eosHotNewsBean.getVideo_url().contains(",")){
                        String[] arrays = eosHotNewsBean.getVideo_url().split(",");
                        expandUrl = arrays[0];
                    }
                    ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(expandUrl));
                }
            }
        });
    }

    /**
     * Thumbnail bitmaps come from a loader callback off the main thread and are handed to the view
     * here; a message carrying a File is loaded from that file instead.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are told apart by the type of obj, not by their what code: a File is loaded
            // through Picasso, and anything else is cast to Bitmap.
            if (msg.obj instanceof File) {
                Picasso.with(userStoryContainer.getContext()).load((File) msg.obj).into(userStoryContainer);
                return;
            }
            Bitmap bitmap = (Bitmap) msg.obj;
            userStoryContainer.setImageBitmap(bitmap);
        }
    };

    @Override
    public void bindData(Chat chat) {
        mChat = chat;
        // The reply is applied only when ret is 1 and the holder still shows the same chat, so a
        // late reply for a recycled row is dropped.
        UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat == mChat) {
                            mProfile = event;
                            // Writes the fetched id and names back into the Chat, so later readers
                            // of this object see them.
                            mChat.AccountID = event.getAccountId();
                            mChat.m_LastName = mProfile.LastName;
                            mChat.m_FirstName = mProfile.FirstName;
                            nameView.setText(mProfile.FirstName);
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                        }
                    }
                });
            }
        });

        if(mChat.CreateTime!=null){
            // CreateTime holds seconds; multiplying by 1000L uses long arithmetic and gives
            // milliseconds without int overflow, so 90 becomes 90000.
            String time = DateUtil.getDateTimeAgo24(mActivity, mChat.CreateTime*1000L);
            timeView.setText(time);
        }

        // Stopping the old loader and removing every queued handler message keeps a thumbnail from
        // the previously bound message from landing on this one.
        if(loader!=null){
            loader.triggerStop();
            loader = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
        // Only JSON messages are parsed; otherwise eosHotNewsBean is cleared and the media and
        // text views are hidden.
        if(!TextUtils.isEmpty(mChat.Message)&&ChainUtil.isJson(mChat.Message)){
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(mChat.Message,EosHotNewsBean.class);
            // Video takes priority over image, and the play icon is shown only in this branch.
            if(!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())){
                ivPlayIcon.setVisibility(View.VISIBLE);
                cvImageView.setVisibility(View.VISIBLE);
                //load video thumb image.
                String url = eosHotNewsBean.getVideo_url();
                // Only the first of a comma-separated list is used, so "v1.mp4,v2.mp4" gives
                // "v1.mp4".
                if(eosHotNewsBean.getVideo_url().contains(",")){
                    String[] videoUrls = url.split(",");
                    url = videoUrls[0];
                }
                // Only values starting with "http" are signed; anything else reaches the loader
                // unchanged.
                if(url.startsWith("http")){
                    url = TransferMgr.signUrl(url);
                }
                VideoThumbLoader thumbLoader = new VideoThumbLoader(url, new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader loader) {
                        // The loader registers itself here so that a later bindData can stop it.
                        BotCommentViewHolder.this.loader = loader;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
                        Message msg = uiHandler.obtainMessage(0, bitmap);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void callback(File file) {
                        Message msg = uiHandler.obtainMessage(1, file);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void finish() {
                        // Clears the reference once loading ends, so the next bindData has nothing
                        // to stop.
                        loader = null;
                    }
                });
                thumbLoader.load();
            }else if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                // The play icon is hidden because this branch shows a still image.
                ivPlayIcon.setVisibility(View.GONE);
                cvImageView.setVisibility(View.VISIBLE);
                if(eosHotNewsBean.getImage_url().contains(",")){
                    String[] imageUrls = eosHotNewsBean.getImage_url().split(",");
                    loadImage(imageUrls[0]);
                }else{
                    loadImage(eosHotNewsBean.getImage_url());
                }
            }else{
                cvImageView.setVisibility(View.GONE);
            }
            // The text falls back from description to title to link URL; when all three are empty
            // the view is hidden.
            tvMessage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                tvMessage.setText(eosHotNewsBean.getDescription());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                tvMessage.setText(eosHotNewsBean.getTitle());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                tvMessage.setText(eosHotNewsBean.getLink_url());
            }else{
                tvMessage.setVisibility(View.GONE);
            }
        }else{
            // Clearing the bean keeps the copy option and cover taps from using the previous
            // message's content.
            eosHotNewsBean = null;
            cvImageView.setVisibility(View.GONE);
            tvMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindDates(List<Entry> dates) {

    }

    @Override
    public void setTileWidth(int width) {
        // Changes the existing layout params in place, so the new width applies at the next layout
        // pass.
        commentContentView.getLayoutParams().width = width;
        this.width = width;
    }

    /**
     * Builds a Picasso request from one of three sources. An http or https URL is signed by
     * TransferMgr; a numeric string is taken as a StreamEntry id and its stored path is loaded, or
     * a placeholder drawable if no entry exists; anything else is loaded as a local file path.
     */
    private void loadImage(String imageUrl) {
        RequestCreator requestCreator;
        Picasso picasso = Picasso.with(userStoryContainer.getContext());
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            String url = TransferMgr.signUrl(imageUrl);
            CLog.i("ImageUrl", url);
            requestCreator = picasso.load(url);
        } else {
            if (Util.validateNumber(imageUrl)) {
                long streamId = Long.parseLong(imageUrl);
                StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, streamId);
                requestCreator = streamEntry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(streamEntry.path));
            } else {
                requestCreator = picasso.load(new File(imageUrl));
            }
        }
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        };
        // A case-insensitive suffix test, so "photo.JPG" counts. Images ending in jpg keep the
        // view's current scale type, while others set CENTER_CROP, which stays on the view for
        // later binds.
        boolean isjpg = false;
        if (imageUrl.toLowerCase().endsWith("jpg"))
            isjpg = true;
        if (isjpg) {
            requestCreator.into(userStoryContainer, callback);
        } else {
            userStoryContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            requestCreator.into(userStoryContainer, callback);
        }
    }
}
