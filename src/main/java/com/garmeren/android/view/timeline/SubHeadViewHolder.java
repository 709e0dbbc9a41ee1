/*
 * Binds the header row of an event list: cover image, title, track count and four actions (save,
 * share, QR code, play). bindData stores the event that every action later reads. bindDates
 * gathers the Chat entries after the first entry into chatList, which the play action posts to the
 * EventBus. Save and share send requests through EventProxy and ChatProxy and return to the UI
 * thread in their callbacks before touching views. The QR code is encoded on a worker thread and
 * placed into the dialog's image once ready.
 */
package com.garmeren.android.view.timeline;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.FmUpEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

public class SubHeadViewHolder extends BaseViewHolder<Event> {
    private ImageView imageView;
    private TextView title;
    private TextView tracks;
    private LinearLayout lin_sub;
    private LinearLayout lin_share;
    private LinearLayout lin_qrcode;
    private LinearLayout lin_play;
    /**
     * Filled by bindDates and read by the play action. Until bindDates runs it is empty, and play
     * then does nothing.
     */
    private List<Chat> chatList = new ArrayList<>();
    private Event mEvent;
    /**
     * Kept so the close icon's listener can dismiss the dialog built in qrCode. Each qrCode call
     * overwrites it.
     */
    private AlertDialog qrCodeShow;

    public SubHeadViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_url);
        title = itemView.findViewById(R.id.tv_title);
        tracks = itemView.findViewById(R.id.tv_content);

        lin_sub = itemView.findViewById(R.id.lin_sub);
        lin_share = itemView.findViewById(R.id.lin_share);
        lin_qrcode = itemView.findViewById(R.id.lin_qrcode);
        lin_play = itemView.findViewById(R.id.lin_play);

        lin_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOptionPop();
            }
        });

        lin_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAcrion();
            }
        });

        lin_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrCode();
            }
        });

        lin_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts a FmUpEvent that starts at the first track, index 0, with the whole list
                // as the queue. With no tracks, nothing is posted.
                if (chatList.size() > 0){
                    EventBus.getBus().post(new FmUpEvent(true, chatList.get(0), chatList, 0));
                }
            }
        });
    }

    /**
     * Needs mEvent from bindData. Asks ChatProxy for a share item for this event, then builds a
     * ShareEntry. Its text is the device name, or the description when the name is empty. Its
     * image is the signed cover URL, or null without a cover. sendShare goes through
     * runOnUiThread, so it runs on the UI thread whichever thread delivers the proxy callback.
     */
    private void shareAcrion() {
        ChatProxy.getInstance().newShareItem(1470426L, mEvent.ID, mEvent.DeviceName, mEvent.Description, 1, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Nothing is shared unless ret is 1 and a chat came back.
                if (ret == 1 && chat != null) {
                    final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mEvent.DeviceName) ? mEvent.DeviceName : mEvent.Description, chat.getShareUrl(), !TextUtils.isEmpty(mEvent.CoverUrl) ? TransferMgr.signUrl(mEvent.CoverUrl) : null, chat.getAccountName(), "", null);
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

    /**
     * Shows a dialog with subscribe and cancel. Subscribe sends an event request built from the
     * current title text, the event's transfer info and cover URL, and the configured playlistId.
     * The startup value 15 and that playlistId are the same pair bindData checks to hide the save
     * action, so an event saved this way shows no save button.
     */
    private void saveOptionPop() {
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_youtube_subscripeoption, null);

        TextView sub = (TextView) view.findViewById(R.id.tv_subscribe);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> arrayList = NameValue.list();
                arrayList.add(new NameValue("startup", 15));
                arrayList.add(new NameValue("title", title.getText()));
                arrayList.add(new NameValue("originalid", 1));
                arrayList.add(new NameValue("fromid", AppConfiguration.get().playlistId));
                arrayList.add(new NameValue("transferinfo", mEvent.TransferInfo));
                arrayList.add(new NameValue("coverurl", mEvent.CoverUrl));
                arrayList.add(new NameValue("weekendflag", 12));
                EventProxy.getInstance().eventApi(null, arrayList, new EventCallback() {

                    @Override
                    public void callback(Event event) {
                        // The toast needs both ret equal to 1 and a non-null activity. It is
                        // posted to the UI thread because Toast is shown from the request
                        // callback.
                        if (ret == 1 && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                // Dismissed right after the request is sent, without waiting for the reply.
                dialog.dismiss();
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        // Bottom gravity plus MATCH_PARENT width with WRAP_CONTENT height makes the dialog a
        // full-width sheet along the bottom edge. The copied attributes are applied after show().
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        wl.copyFrom(window.getAttributes());
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        window.setAttributes(wl);
    }

    @Override
    public void bindData(Event event) {
        // Stored for the share, save and QR actions, which read it later.
        mEvent = event;
        // No load starts when the cover URL is empty, and the image view keeps whatever it already
        // shows.
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            Picasso.with(mActivity)
                    .load(TransferMgr.signUrl(event.CoverUrl))
                    .into(imageView);
        }

        // Hides the save action when the event already has startup 15 and comes from the
        // configured playlistId. Nothing here makes it visible again.
        if ((mEvent.StartUp.intValue() == 15) && (mEvent.FromID.longValue() == AppConfiguration.get().playlistId.longValue()))
            lin_sub.setVisibility(View.GONE);

        title.setText(event.DeviceName);
    }

    @Override
    public void bindDates(List<Entry> mEntryList) {
        chatList.clear();
        // The first entry is skipped in both the count and the loop, so entries [header, chat,
        // chat] give the label "2Tracks". Entries after the first that are not Chat still count
        // toward the label but stay out of chatList. An empty list gives "-1Tracks".
        tracks.setText(String.valueOf(mEntryList.size() - 1) + "Tracks");
        for (int i = 1; i < mEntryList.size(); i++) {
            if (mEntryList.get(i) instanceof Chat) {
                Chat chat = (Chat) mEntryList.get(i);
                chatList.add(chat);
            }
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    /*生成二维码*/
    private void qrCode() {
        // Packs the cover URL, the event Address as channelID and the device name as channelTitle
        // into a Bean. It then serialises the Bean with Gson and prefixes "addPlaylist-". Back
        // presses and outside touches cannot cancel the dialog, so only the close icon dismisses
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View qrco_view = inflater.inflate(R.layout.qr_code_key_view, null);
        ImageView iv_close = (ImageView) qrco_view.findViewById(R.id.iv_close);
        ImageView iv_qr_code = (ImageView) qrco_view.findViewById(R.id.iv_qr_code);

        Bean bean = new Bean(mEvent.CoverUrl, "1", "0", "", mEvent.Address, mEvent.DeviceName);
        Gson gson = new Gson();
        String jsonString = gson.toJson(bean);
        String data = "addPlaylist" + "-" + jsonString;

        // Called before the dialog is shown. The image is filled in later, once the bitmap is
        // ready.
        generateQRCodeImage(data, iv_qr_code);

        builder.setView(qrco_view);
        builder.setCancelable(false);
        builder.create();
        qrCodeShow = builder.show();
        qrCodeShow.setCanceledOnTouchOutside(false);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCodeShow.dismiss();
            }
        });
    }

    /*生成二维码图片*/
    private void generateQRCodeImage(final String data, final ImageView imageView) {
        // Encodes on a new thread, then posts the bitmap back with runOnUiThread, since views may
        // only change on the UI thread. The code is square, Util.dip2px of 200 on each side. An
        // empty string, or a null or recycled bitmap, leaves the image blank.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(data)) return;
                Bitmap qrCodeBitmap = EncodingUtils.createQRCode(data, Util.dip2px(mActivity, 200), Util.dip2px(mActivity, 200), null);
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    if (imageView != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(qrCodeBitmap);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Gson writes the six private fields by name into the JSON carried in the QR code, so renaming
     * a field changes that payload. Gson reads the fields directly, so the getters and setters
     * play no part in it.
     */
    private class Bean {
        private String coverUrl;
        private String isYoutubeItem;
        private String isFromNormalPlaylist;
        private String fromNormalPlaylistID;
        private String channelID;
        private String channelTitle;

        public Bean(String coverUrl, String isYoutubeItem, String isFromNormalPlaylist, String fromNormalPlaylistID, String channelID, String channelTitle) {
            this.coverUrl = coverUrl;
            this.isYoutubeItem = isYoutubeItem;
            this.isFromNormalPlaylist = isFromNormalPlaylist;
            this.fromNormalPlaylistID = fromNormalPlaylistID;
            this.channelID = channelID;
            this.channelTitle = channelTitle;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getIsYoutubeItem() {
            return isYoutubeItem;
        }

        public void setIsYoutubeItem(String isYoutubeItem) {
            this.isYoutubeItem = isYoutubeItem;
        }

        public String getIsFromNormalPlaylist() {
            return isFromNormalPlaylist;
        }

        public void setIsFromNormalPlaylist(String isFromNormalPlaylist) {
            this.isFromNormalPlaylist = isFromNormalPlaylist;
        }

        public String getFromNormalPlaylistID() {
            return fromNormalPlaylistID;
        }

        public void setFromNormalPlaylistID(String fromNormalPlaylistID) {
            this.fromNormalPlaylistID = fromNormalPlaylistID;
        }

        public String getChannelID() {
            return channelID;
        }

        public void setChannelID(String channelID) {
            this.channelID = channelID;
        }

        public String getChannelTitle() {
            return channelTitle;
        }

        public void setChannelTitle(String channelTitle) {
            this.channelTitle = channelTitle;
        }
    }
}
