/*
 * Binds one Event into a header row: a cover image or video thumbnail, title, description, host,
 * goal and current dollar amounts with a progress bar, and an updates button. setTileWidth sizes
 * the cover to a 4:3 box, and that width and height feed every Picasso resize of the cover, so it
 * should run before bindData. Click handlers set in the constructor read the event field that
 * bindData stores, so they act on whichever event was bound last. updateAmount and updateItemCount
 * change that same Event in place and redraw only the views they affect. Video thumbnails reach
 * the cover through uiHandler rather than directly.
 */
package com.garmeren.module.fund.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class FundHeadViewHolder extends BaseViewHolder<Event> {

    private ImageView coverView;
    private View shareBtn;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView descView;
    private TextView goalView;
    private TextView currentView;
    private ImageView hostIconView;
    private TextView hostNameView;
    private TextView timeView;
    private TextView updateItemsTextView;
    private View updateItemsBtn;
    /**
     * Cover size in pixels, set by setTileWidth. Both stay 0 until it runs, and every Picasso
     * resize of the cover uses them.
     */
    private int width;
    private int height;
    /**
     * Last event passed to bindData. Every click listener and both update methods read it, so none
     * of them should fire before a bind.
     */
    private Event event;
    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates the holder. VideoThumbLoader results are posted here so the cover is set on that
     * thread. Message 0 carries a Bitmap that is set directly, and message 1 carries a File that
     * Picasso decodes at the cover size.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                coverView.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                Picasso.with(itemView.getContext())
                        .load(file)
                        .resize(width, height)
                        .centerCrop().into(coverView);
            }
        }
    };
    /**
     * Holds the VideoThumbLoader handed to the callback's initial() during a video cover load.
     */
    private VideoThumbLoader loader;
    private View videoPlayFlag;

    public FundHeadViewHolder(View itemView) {
        super(itemView);
        videoPlayFlag = itemView.findViewById(R.id.video_play_flag);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        shareBtn = itemView.findViewById(R.id.share_btn);
        progressBar = (ProgressBar) itemView.findViewById(R.id.goal_progress_bar);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        goalView = (TextView) itemView.findViewById(R.id.goal_text_view);
        currentView = (TextView) itemView.findViewById(R.id.current_text_view);
        hostIconView = (ImageView) itemView.findViewById(R.id.profile_icon_view);
        hostNameView = (TextView) itemView.findViewById(R.id.host_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        updateItemsTextView = (TextView) itemView.findViewById(R.id.update_items_text_view);

        // Asks ChatProxy for a share item for this event, passing a fixed id and type 1. The entry
        // is built only when ret is 1 and a Chat comes back. Its text falls back from DeviceName
        // to Description, and its image is the signed cover URL, or null when there is no cover.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.DeviceName, event.Description, 1, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> list) {
                        if (ret == 1 && chat != null) {
                            final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(event.DeviceName) ? event.DeviceName
                                    : event.Description, chat.getShareUrl(), !TextUtils.isEmpty(event.CoverUrl) ? TransferMgr.signUrl(event.CoverUrl) : null, chat.getAccountName(), "", null);
                            // The ShareHelper call is posted to the UI thread rather than run
                            // inside the proxy callback.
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
        updateItemsBtn = itemView.findViewById(R.id.update_items_btn);
        updateItemsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The default command is ":". An event carrying an iCMD transfer entry sends that
                // value instead.
                String cmd = ":";
                if(event.hasTransferInfo("iCMD")){
                    cmd = event.getTransferInfo("iCMD");
                }
                EventProxy.getInstance().command(event.ID, cmd, null, null, new CommandCallback() {
                    @Override public void callback() {
                        // Only a successful reply with at least one chat opens playback. The
                        // chats' IDs are copied in order, so chats with IDs 7 and 9 give {7, 9}.
                        if (ret == 1 && chats.size() > 0) {
                            final long[] ids = new long[chats.size()];
                            for (int i = 0; i < chats.size(); i++) {
                                ids[i] = chats.get(i).ID;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    AutoPlayActivity.goPlay(mActivity, ids);
                                }
                            });
                        }
                    }
                });
            }
        });
        hostIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(mActivity, event.AccountID);
            }
        });
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same suffix test as bindData: a lower-cased URL ending in jpg or png
                // opens the container with 4, and anything else opens it with 12. Both pass the
                // signed URL, and an empty cover does nothing.
                if (!TextUtils.isEmpty(event.CoverUrl)) {
                    // Non-image cover URLs are treated as video
                    if (event.CoverUrl.toLowerCase().endsWith("jpg") || event.CoverUrl.toLowerCase().endsWith("png")) {
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(event.CoverUrl));

                    } else {
                        ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(event.CoverUrl));
                    }
                }
            }
        });
    }

    /**
     * The avatar size is taken from the icon's layout width, the initials from the first and last
     * name, and the background color from AccountID.
     */
    @Override
    public void bindData(Event event) {
        this.event = event;
        FaceLoader.load(mActivity, this.event.AccountID, Util.getShortName(this.event.FirstName, this.event.LastName), Util.getBackgroundColor(this.event.AccountID), hostIconView.getLayoutParams().width, hostIconView);
        hostNameView.setText(this.event.getAccountName());
        timeView.setText(DateUtil.formatTime(this.event.CreateTime, "yy-MM-dd HH:mm"));
        // Hides the updates button when TotalChat is 0 or less. For a TotalChat of 3 the label
        // reads "View Updates 3 >".
        if (this.event.TotalChat > 0) {
            updateItemsTextView.setText("View Updates " + this.event.TotalChat + " >");
            updateItemsBtn.setVisibility(View.VISIBLE);
        } else {
            updateItemsBtn.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.event.CoverUrl)) {
            // Image covers go straight to Picasso at the size from setTileWidth. Any other cover
            // shows the play flag and loads a thumbnail, whose result arrives through uiHandler.
            if (this.event.CoverUrl.toLowerCase().endsWith("jpg") || this.event.CoverUrl.toLowerCase().endsWith("png")) {
                videoPlayFlag.setVisibility(View.GONE);
                Picasso.with(mActivity)
                        .load(TransferMgr.signUrl(this.event.CoverUrl))
                        .resize(width, height)
                        .centerCrop().into(coverView);
            } else {
                videoPlayFlag.setVisibility(View.VISIBLE);
                // load() starts the work. initial() and the two callback overloads report back,
                // with a Bitmap sent as message 0 and a File as message 1.
                new VideoThumbLoader(TransferMgr.signUrl(this.event.CoverUrl), new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader loader) {
                        FundHeadViewHolder.this.loader = loader;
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
                        loader = null;
                    }
                }).load();
            }
        } else {
            // With no cover, a plain gray fill replaces any image left from an earlier bind.
            coverView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
        // Empty strings are set explicitly so a reused holder never keeps the previous event's
        // title or description.
        if (!TextUtils.isEmpty(event.DeviceName)) {
            titleView.setText(event.DeviceName);
        } else {
            titleView.setText("");
        }
        if (!TextUtils.isEmpty(event.Description)) {
            descView.setText(event.Description);
        } else {
            descView.setText("");
        }
        goalView.setText("$" + Util.parseInt(event.Points, ",###"));
        currentView.setText("$" + Util.parseInt(event.CashPoints, ",###"));
        // Progress is an integer percent: 250 raised of a 1000 goal gives 250 * 100 / 1000 = 25. A
        // goal of 0 or less shows 0 instead of dividing by zero, and ProgressBar clamps amounts
        // past the goal to its max.
        if (event.Points > 0) {
            progressBar.setProgress(event.CashPoints * 100 / this.event.Points);
        } else {
            progressBar.setProgress(0);
        }
    }

    /**
     * Adds deltaAmount to the bound event's CashPoints in place, so the new total stays in that
     * Event object. It then redraws only the current amount and the progress, using the same rules
     * as bindData. For example, 900 of 1000 plus 200 gives 1100 and a progress of 110, which the
     * bar clamps.
     */
    public void updateAmount(int deltaAmount) {
        this.event.CashPoints = this.event.CashPoints + deltaAmount;
        currentView.setText("$" + Util.parseInt(this.event.CashPoints, ",###"));
        if (this.event.Points > 0) {
            progressBar.setProgress(this.event.CashPoints * 100 / this.event.Points);
        } else {
            progressBar.setProgress(0);
        }
    }

    /**
     * Adds count to TotalChat and always shows the updates button, whatever total results.
     */
    public void updateItemCount(int count) {
        event.TotalChat = event.TotalChat + count;
        updateItemsBtn.setVisibility(View.VISIBLE);
        updateItemsTextView.setText("View Updates " + this.event.TotalChat + " >");
    }

    /**
     * Height is width / 4 * 3 in integer math with the division first, so a width of 1080 gives
     * 810 and a width of 1001 gives 750. The share button's top margin places it 46dp above the
     * cover's bottom edge. The play flag is centered vertically using its own layout height.
     */
    @Override
    public void setTileWidth(int width) {
        this.width = width;
        this.height = width / 4 * 3;
        coverView.getLayoutParams().height = this.height;
        RelativeLayout.LayoutParams shareBtnLayoutParams = (RelativeLayout.LayoutParams) shareBtn.getLayoutParams();
        shareBtnLayoutParams.topMargin = this.height - Util.dip2px(mActivity, 46);
        RelativeLayout.LayoutParams videoFlagLayoutParams = (RelativeLayout.LayoutParams) videoPlayFlag.getLayoutParams();
        videoFlagLayoutParams.topMargin = (this.height - videoFlagLayoutParams.height) / 2;
    }
}
