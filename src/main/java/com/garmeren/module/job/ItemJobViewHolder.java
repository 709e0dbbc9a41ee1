/*
 * Binds an Entry as a job card with title, rich-text message, price, image or video thumbnail,
 * author, distance and address. The fields are filled only when the entry is a Chat, and any other
 * entry shows its class name as the message. Each bind can start several kinds of async work. For
 * subtype 3 it fetches comments to find the review text, and for a valid location it
 * reverse-geocodes the address. When there is a video but no image, a ThumbLoader thread grabs a
 * frame. Comment and geocode replies go through runOnUiThread and are dropped if the holder has
 * since been bound to another entry, while thumbnails arrive through uiHandler. The name, rating
 * and subtype fields change only on Chat binds, so a non-Chat bind reuses the values of the last
 * Chat bound.
 */
package com.garmeren.module.job;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Click listeners read the entry field, which bindData sets, so they act on whichever entry was
 * bound last.
 */
public class ItemJobViewHolder extends BaseViewHolder<Entry> {
    public Entry entry;
    private final ImageView userIcon;
    private final TextView userName;
    private final ImageView enterPlay;
    private final TextView userAddress;
    private TextView messageContentView;
    private final TextView jobDetailTitle;
    private final TextView jobAddress;
    private final RelativeLayout imageContainerView;
    private final LinearLayout reviewLayout;
    private final TextView reviewDetailMsg;
    private final MaterialRatingBar jobScore;
    private final View viewLine;
    private TextView mJobTitleView;
    private ImageView mJobHeadView;
    private TextView mJobPrice;
    /**
     * Cleared at the start of every bind and set only for a Chat whose PageUrl is a video. The
     * play button, the thumbnail cache name and ThumbLoader all read it.
     */
    private String videoUrl;
    /**
     * Tracks at most one running thumbnail thread. bindData stops and clears it before deciding on
     * a new one, and the thread clears it itself when it finishes.
     */
    private ThumbLoader loader;
    private String m_firstName;
    private String m_lastName;
    /**
     * Read from a Chat's PhotoID and used as the review score.
     */
    private Integer mRating;
    private Integer mSubType;
    /**
     * The no-argument Handler attaches to the looper of the thread that builds the holder.
     * ThumbLoader sends its bitmap as msg.obj, and this handler sets it on the job image on that
     * thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bitmap bm = (Bitmap) msg.obj;
            mJobHeadView.setImageBitmap(bm);
        }
    };

    public ItemJobViewHolder(View view) {
        super(view);

        messageContentView = view.findViewById(R.id.job_detail_msg);
        mJobTitleView = view.findViewById(R.id.job_title_view);
        mJobHeadView = view.findViewById(R.id.job_head_view);
        mJobPrice = view.findViewById(R.id.job_price);
        userIcon = view.findViewById(R.id.icon);
        userName = view.findViewById(R.id.user_name);
        enterPlay = view.findViewById(R.id.enter_play);
        userAddress = view.findViewById(R.id.user_location);
        jobDetailTitle = view.findViewById(R.id.job_detail_title);
        jobAddress = view.findViewById(R.id.job_address);
        imageContainerView = view.findViewById(R.id.image_container_view);
        reviewLayout = view.findViewById(R.id.review_layout);
        reviewDetailMsg = view.findViewById(R.id.review_detail_msg);
        jobScore = view.findViewById(R.id.job_score);
        viewLine = view.findViewById(R.id.view_line);
        mJobHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a Chat with a FileUrl reacts to the tap. It opens ContainerActivity with 4
                // and the signed file URL.
                if (entry instanceof Chat) {
                    Chat chat = (Chat) entry;
                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(chat.FileUrl));
                    }
                }
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(v.getContext(), Long.valueOf(Math.abs(entry.getAccountId())));
            }
        });
        enterPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(videoUrl)) {
                    // Unlike the thumbnail thread, which signs the URL, this call passes the raw
                    // videoUrl to ContainerActivity with 12.
                    ContainerActivity.go(mActivity, 12, videoUrl);
                }
            }
        });

        jobAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt is skipped while the address text equals the unknown-location string,
                // which is what bindData shows when there is no valid location or the lookup
                // fails.
                if (!jobAddress.getText().equals(mActivity.getString(R.string.unknow_planet))) {
                    if (entry != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Builds a geo URI from the entry's coordinates, so lat
                                        // 48.1 and lng 11.5 give "geo:48.1,11.5", and hands it to
                                        // ACTION_VIEW.
                                        Uri uri = Uri.parse("geo:" + entry.getLat() + "," + entry.getLng());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        mActivity.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void bindData(final Entry data) {
        this.entry = data;
        // Reset so a video from the previously bound entry does not carry over to this one.
        videoUrl = null;

        String message;
        String title = null;
        String imageUrl = null;
        Integer price = null;

        if (data instanceof Chat) {
            Chat chat = (Chat) data;
            title = chat.Title;
            message = chat.Message;
            imageUrl = chat.FileUrl;
            price = chat.CashPoints;
            if (!TextUtils.isEmpty(chat.PageUrl) && (chat.PageUrl.endsWith(".vod") || chat.PageUrl.endsWith(".mp4"))) {
                // Only PageUrl values ending in .vod or .mp4 count as video.
                videoUrl = chat.PageUrl;
            }
            m_firstName = chat.m_FirstName;
            m_lastName = chat.m_LastName;
            // The review rating is taken from PhotoID's int value.
            mRating = chat.PhotoID.intValue();
            mSubType = chat.SubType;
        } else {
            // A non-Chat entry leaves title, image and price null, so its title is hidden, the
            // price shows the bid text and no image is loaded.
            message = data.getClass().getName();
        }

        // Subtype 3 marks a reviewed job. mSubType stays null until a Chat has been bound to this
        // holder.
        if (mSubType != null && mSubType == 3) {
            reviewLayout.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
            // A rating from 0 to 5 is used as is, and anything else becomes 2.5. For example, 4
            // gives 4.0 and 7 gives 2.5.
            jobScore.setRating(mRating >= 0 && mRating <= 5 ? (float) mRating.intValue() : (float) 2.5);
            // Loads the entry's comments and shows the first one of type 60 as the review text; if
            // there is none, the text stays empty.
            reviewDetailMsg.setText("");
            CommentProxy.getInstance().getList(entry.getFollowingId(), entry.getId(), 6, null, true, null, null, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> comments) {
                    // The review text stays empty unless ret is 1 and at least one comment is
                    // returned.
                    if (ret == 1 && comments.size() > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the result if the holder was rebound while the request was
                                // in flight, so a recycled row does not show another entry's
                                // review.
                                if (ItemJobViewHolder.this.entry != data) {
                                    return;
                                }
                                // Show the first review comment
                                for (int i = 0; i < comments.size(); i++) {
                                    if (comments.get(i).CommentType == 60) {
                                        reviewDetailMsg.setText(comments.get(i).Message);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            reviewLayout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }

        // The play overlay is shown exactly when a video URL was found for this bind.
        enterPlay.setVisibility(TextUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(title)) {
            mJobTitleView.setText(title);
            mJobTitleView.setVisibility(View.VISIBLE);
        } else {
            mJobTitleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            Util.setRichText(messageContentView, message);
            messageContentView.setVisibility(View.VISIBLE);
            jobDetailTitle.setVisibility(View.VISIBLE);
        } else {
            messageContentView.setVisibility(View.GONE);
            jobDetailTitle.setVisibility(View.GONE);
        }

        if (price != null && price > 0) {
            // The price is held in hundredths. For example, 1250 becomes 12.5, and the ".00"
            // pattern prints "12.50". A value of 50 prints ".50", since the pattern requires no
            // integer digit. Null, zero or negative prices show the bid text instead.
            float result = (float) price / 100;
            DecimalFormat df = new DecimalFormat(".00");
            mJobPrice.setText(mActivity.getString(R.string.estimated_price) + " " + df.format(result));
        } else {
            mJobPrice.setText(mActivity.getString(R.string.bid));
        }

        // Stopping the previous thread keeps its frame from being posted into this rebound holder.
        // triggerStop also releases the thread's retriever.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            RequestCreator creator;
            Picasso picasso = Picasso.with(mJobHeadView.getContext());
            // An http or https value is loaded as a signed remote URL. A numeric value is the id
            // of a stored StreamEntry, and a missing row shows the placeholder. Anything else is
            // treated as a local file path.
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                creator = picasso.load(TransferMgr.signUrl(imageUrl));
            } else if (Util.validateNumber(imageUrl)) {
                // A numeric value refers to a locally stored stream entry
                StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(imageUrl));
                creator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
            } else {
                creator = picasso.load(new File(imageUrl));
            }
            // Any image that fails to load falls back to the same placeholder.
            creator.error(R.mipmap.photolib_white);
            creator.into(mJobHeadView);

            imageContainerView.setVisibility(View.VISIBLE);
        } else {
            // With no image, the container is shown only when there is a video, and then the
            // thumbnail comes from ThumbLoader.
            if (TextUtils.isEmpty(videoUrl)) {
                imageContainerView.setVisibility(View.GONE);
            } else {
                imageContainerView.setVisibility(View.VISIBLE);

                loader = new ThumbLoader();
                loader.load();
            }
        }

        userName.setText(data.getAccountName());
        // The initials come from the last Chat bound. The colour uses the signed account id, while
        // the id passed to FaceLoader is its absolute value.
        FaceLoader.load(userIcon.getContext(), Long.valueOf(Math.abs(data.getAccountId())), Util.getShortName(m_firstName, m_lastName), Util.getBackgroundColor(data.getAccountId()), userIcon.getLayoutParams().width, userIcon);

        if (Util.validateLocation(data.getLat(), data.getLng())) {
            // The distance is measured from the app's configured lat and lng to the entry, then
            // formatted for display by convertDistance.
            Double distance = Util.distance(AppConfiguration.get().lat,
                    AppConfiguration.get().lng,
                    data.getLat(),
                    data.getLng());
            userAddress.setText(Util.convertDistance(mActivity, distance));
        } else {
            userAddress.setText(mActivity.getString(R.string.unknow_planet));
        }

        if (Util.validateLocation(data.getLat(), data.getLng())) {
            // The address is looked up on each bind. A reply that arrives after the holder has
            // been rebound to another entry is ignored.
            GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
            geocoderProxy.searchAddressByGeo(data.getLat(), data.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean success, final GpsLocation gpsLocation) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ItemJobViewHolder.this.entry != data) {
                                return;
                            }
                            if (success) {
                                // A successful lookup with an empty address still shows the
                                // unknown-location text.
                                jobAddress.setText(TextUtils.isEmpty(gpsLocation.address) ? mActivity.getString(R.string.unknow_planet) : gpsLocation.address);
                            } else {
                                jobAddress.setText(mActivity.getString(R.string.unknow_planet));
                            }
                        }
                    });
                }
            });
        } else {
            jobAddress.setText(mActivity.getString(R.string.unknow_planet));
        }
    }

    /**
     * Tile width has no effect on this card.
     */
    @Override
    public void setTileWidth(int width) {

    }

    // Grabs a frame of the video as thumbnail, caches it on disk and shows it
    private class ThumbLoader extends Thread {
        /**
         * The thumbnail cache file path, set by load before the thread starts. In run, a local
         * variable of the same name holds the signed video URL instead.
         */
        public String path;
        MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop. The thread checks it only before posting, so a stopped thread
         * still writes the cache file.
         */
        public boolean running = true;

        public void run() {
            String path = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            retriever = new MediaMetadataRetriever();
            try {
                // The header map form of setDataSource lets the retriever open a network URL. Any
                // failure leaves the bitmap null, so nothing is saved or shown.
                retriever.setDataSource(path, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released here and possibly again by triggerStop, and exceptions from either
                    // release are ignored.
                    retriever.release();
                } catch (Exception ex) {
                }
            }
            if (bitmap != null) {
                // The frame is saved even when stopped, so a later bind of the same video finds
                // the cache file and skips the thread.
                FileUtil.saveBitmap(bitmap, new File(this.path));
                if (running) {
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }
            loader = null;
        }

        void triggerStop() {
            running = false;
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }

        public void load() {
            // The cache name is the parsed file name of the video URL plus ".thumb", kept in the
            // "video" directory, which is created if absent.
            String fileID = Util.parseFileName(videoUrl);
            File dir = FileUtil.getDirectory("video");
            File file = new File(dir, (fileID + ".thumb"));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A cached thumbnail is loaded straight into the image with Picasso, and no thread is
            // started.
            if (file.exists()) {
                Picasso.with(itemView.getContext()).load(file).into(mJobHeadView);
            } else {
                this.path = file.getAbsolutePath();
                this.start();
                loader = this;
            }
        }
    }
}
