/*
 * Fills a marketplace grid tile from a Chat: its picture, a price in dollars, its title, and its
 * distance from the device's stored location. The picture comes from Picasso for an uploaded file.
 * For a video URL it comes from a ThumbLoader thread that grabs a frame, caches it as a file and
 * hands the bitmap to uiHandler for display. The holder tracks at most one loader in a field and
 * stops the previous one on each rebind. Tapping the tile opens ItemActivity for the chat that was
 * bound last.
 */
package com.garmeren.module.market;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import lombok.SneakyThrows;

public class MarketPlaceHolder extends BaseViewHolder<Chat> {
    private final ImageView themeView;
    private Chat chat;
    private final TextView tvPrice;
    private final TextView itemName;
    private final TextView locationPosition;
    private int width;

    public MarketPlaceHolder(View itemView) {
        super(itemView);
        themeView = (ImageView) itemView.findViewById(R.id.theme_view);
        tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
        itemName = (TextView) itemView.findViewById(R.id.item_name);
        locationPosition = (TextView) itemView.findViewById(R.id.location_position);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the chat stored by the latest bindData, so the click follows whatever item
                // the recycled tile shows now.
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // An uploaded image takes priority. A video page URL falls back to a frame thumbnail, and
        // anything else gets a white placeholder. An image load still pending for an earlier chat
        // is cancelled first, so that picture does not land on this tile later.
        Picasso.with(themeView.getContext()).cancelRequest(themeView);
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(this.chat.FileUrl)).into(themeView);
        } else if (!TextUtils.isEmpty(this.chat.PageUrl)
                && (this.chat.PageUrl.endsWith(".vod") || this.chat.PageUrl.endsWith(".mp4"))) {
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            loader = new ThumbLoader(this.chat.PageUrl);
            loader.load();
        } else {
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }

        if (!TextUtils.isEmpty(this.chat.CashPoints.toString())) {
            // CashPoints is treated as cents: 1250 becomes 12.5, which the ".00" pattern formats
            // as "12.50", giving "$12.50".
            float p = this.chat.CashPoints.intValue() / 100.0F;
            DecimalFormat df = new DecimalFormat(".00");
            String s = df.format(p);
            tvPrice.setText("$" + s);
        }

        itemName.setText(TextUtils.isEmpty(this.chat.getTitle()) ? "" : this.chat.getTitle());
        // Distance is shown only for a valid chat location; otherwise the unknow_planet string is
        // shown.
        if (Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            Double disMiles = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng,
                    this.chat.Lat, this.chat.Log);
            String distance = Util.convertDistance(mActivity, disMiles);
            locationPosition.setText(distance);
        } else {
            locationPosition.setText(mActivity.getString(R.string.unknow_planet));
        }

    }

    @Override
    public void setTileWidth(int tileWidth) {
        width = tileWidth;
        itemView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().width = tileWidth;
    }

    private ThumbLoader loader;
    /**
     * Created with no looper argument, so it is bound to the thread that builds the holder and
     * sets the bitmap there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            themeView.setImageBitmap(bitmap);
        }
    };

    // Extracts a video frame in the background and caches it as a thumbnail file.
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        private MediaMetadataRetriever retriever;
        private boolean running = true;
        /**
         * Set by load before the thread starts; run writes the extracted frame to this path as the
         * cached thumbnail.
         */
        String mPath;

        ThumbLoader(String url) {
            videoUrl = url;
        }

        @SneakyThrows
        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                // The signed URL is opened with an empty header map, and getFrameAtTime with no
                // arguments returns the frame the retriever picks by default.
                retriever.setDataSource(url, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releasing in finally frees the retriever even when extraction throws; release
                // errors are ignored because triggerStop may already have released it.
                try {
                    retriever.release();
                } catch (final Exception ex) {
                }
            }

            if (bitmap != null) {
                File out = new File(mPath);
                FileUtil.saveBitmap(bitmap, out);
                // After triggerStop the frame is still cached to disk but not displayed, so a tile
                // already rebound to another chat is not overwritten.
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            // A rebind may already have recorded a newer loader, which must stay stoppable.
            if (loader == this)
                loader = null;
        }

        @SneakyThrows
        private void triggerStop() {
            running = false;
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }

        /**
         * A cached "<name>.thumb" file in the "video" directory is loaded through Picasso with no
         * thread; otherwise a thread is started to create the file.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File file = FileUtil.getDirectory("video");
            File localFile = new File(file, fileName + ".thumb");

            if (!file.exists()) {
                file.mkdirs();
            }

            if (localFile.exists()) {
                Picasso.with(mActivity).load(localFile).into(themeView);
            } else {
                mPath = localFile.getAbsolutePath();
                start();
                // Recording the started thread lets the next bindData stop it before starting
                // another.
                loader = this;
            }
        }
    }

}
