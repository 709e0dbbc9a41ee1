/*
 * Shows a frame of image strips alongside a video view: ten slots along the top and bottom and
 * four along each side, with a one-second highlight that moves along all four strips together.
 * setEventIDToUp fetches entries, keeps them as chats, fills every slot from their page URLs,
 * hides strips according to a style number and starts the highlight. From then on the runnable
 * calls twinkle each second, and each twinkle posts the next run and advances the shared counter
 * mPosition. Window attach and detach restart and cancel the highlight, and videoStop ends
 * playback and also stops the highlight by setting isPause.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class RectangleCyclicImagesView extends LinearLayout {
    /**
     * Top strip in layout order; its size of ten sets the length of one highlight lap, because the
     * runnable takes mPosition modulo this list's size.
     */
    private List<ImageView> imageViews = new ArrayList<>();
    private List<ImageView> rightImageViews = new ArrayList<>();
    private List<ImageView> bottomImageVIews = new ArrayList<>();
    private List<ImageView> leftImageViews = new ArrayList<>();

    /**
     * Chats from the last successful fetch; slots pick from it by index modulo its size, so it
     * must not be empty when the loading loops run.
     */
    private List<Chat> mChatList = new ArrayList<>();
    /**
     * Count of highlight steps since creation; it is never reset, so after the first lap position
     * 0 also dims the previous lap's last slots.
     */
    int mPosition = 0;

    private LinearLayout lin_top;
    private LinearLayout lin_left;
    private LinearLayout lin_right;
    private LinearLayout lin_bottom;

    private ImageView iamge_1;
    private ImageView iamge_2;
    private ImageView iamge_3;
    private ImageView iamge_4;
    private ImageView iamge_5;
    private ImageView iamge_6;
    private ImageView iamge_7;
    private ImageView iamge_8;
    private ImageView iamge_9;
    private ImageView iamge_10;


    private ImageView right_iamge_1;
    private ImageView right_iamge_2;
    private ImageView right_iamge_3;
    private ImageView right_iamge_4;

    private ImageView bottom_iamge_1;
    private ImageView bottom_iamge_2;
    private ImageView bottom_iamge_3;
    private ImageView bottom_iamge_4;
    private ImageView bottom_iamge_5;
    private ImageView bottom_iamge_6;
    private ImageView bottom_iamge_7;
    private ImageView bottom_iamge_8;
    private ImageView bottom_iamge_9;
    private ImageView bottom_iamge_10;

    private ImageView left_iamge_1;
    private ImageView left_iamge_2;
    private ImageView left_iamge_3;
    private ImageView left_iamge_4;

    private ItemVideoView video_view;

    /**
     * While true the runnable returns without calling twinkle, so no further post is made and the
     * highlight stops.
     */
    private boolean isPause = false;

    public RectangleCyclicImagesView(Context context) {
        this(context, null);
        // Only this constructor sets vertical orientation; the other two leave it to the XML
        // attributes or the LinearLayout default.
        setOrientation(LinearLayout.VERTICAL);
    }

    public RectangleCyclicImagesView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleCyclicImagesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as root attaches the layout's children directly to it, so every
        // findViewById below searches that inflated tree.
        View view = View.inflate(context, R.layout.view_rectangle_cyclic_images, this);
        lin_top = (LinearLayout) view.findViewById(R.id.lin_top);
        lin_left = (LinearLayout) view.findViewById(R.id.lin_left);
        lin_right = (LinearLayout) view.findViewById(R.id.lin_right);
        lin_bottom = (LinearLayout) view.findViewById(R.id.lin_bottom);


        iamge_1 = (ImageView) view.findViewById(R.id.iamge_1);
        iamge_2 = (ImageView) view.findViewById(R.id.iamge_2);
        iamge_3 = (ImageView) view.findViewById(R.id.iamge_3);
        iamge_4 = (ImageView) view.findViewById(R.id.iamge_4);
        iamge_5 = (ImageView) view.findViewById(R.id.iamge_5);
        iamge_6 = (ImageView) view.findViewById(R.id.iamge_6);
        iamge_7 = (ImageView) view.findViewById(R.id.iamge_7);
        iamge_8 = (ImageView) view.findViewById(R.id.iamge_8);
        iamge_9 = (ImageView) view.findViewById(R.id.iamge_9);
        iamge_10 = (ImageView) view.findViewById(R.id.iamge_10);

        imageViews.add(iamge_1);
        imageViews.add(iamge_2);
        imageViews.add(iamge_3);
        imageViews.add(iamge_4);
        imageViews.add(iamge_5);
        imageViews.add(iamge_6);
        imageViews.add(iamge_7);
        imageViews.add(iamge_8);
        imageViews.add(iamge_9);
        imageViews.add(iamge_10);


        right_iamge_1 = (ImageView) view.findViewById(R.id.right_iamge_1);
        right_iamge_2 = (ImageView) view.findViewById(R.id.right_iamge_2);
        right_iamge_3 = (ImageView) view.findViewById(R.id.right_iamge_3);
        right_iamge_4 = (ImageView) view.findViewById(R.id.right_iamge_4);
        rightImageViews.add(right_iamge_1);
        rightImageViews.add(right_iamge_2);
        rightImageViews.add(right_iamge_3);
        rightImageViews.add(right_iamge_4);


        bottom_iamge_1 = (ImageView) view.findViewById(R.id.bottom_iamge_1);
        bottom_iamge_2 = (ImageView) view.findViewById(R.id.bottom_iamge_2);
        bottom_iamge_3 = (ImageView) view.findViewById(R.id.bottom_iamge_3);
        bottom_iamge_4 = (ImageView) view.findViewById(R.id.bottom_iamge_4);
        bottom_iamge_5 = (ImageView) view.findViewById(R.id.bottom_iamge_5);
        bottom_iamge_6 = (ImageView) view.findViewById(R.id.bottom_iamge_6);
        bottom_iamge_7 = (ImageView) view.findViewById(R.id.bottom_iamge_7);
        bottom_iamge_8 = (ImageView) view.findViewById(R.id.bottom_iamge_8);
        bottom_iamge_9 = (ImageView) view.findViewById(R.id.bottom_iamge_9);
        bottom_iamge_10 = (ImageView) view.findViewById(R.id.bottom_iamge_10);
        // Added in reverse order, so index 0 is bottom_iamge_10 and both image loading and the
        // highlight run from the tenth bottom slot back to the first.
        bottomImageVIews.add(bottom_iamge_10);
        bottomImageVIews.add(bottom_iamge_9);
        bottomImageVIews.add(bottom_iamge_8);
        bottomImageVIews.add(bottom_iamge_7);
        bottomImageVIews.add(bottom_iamge_6);
        bottomImageVIews.add(bottom_iamge_5);
        bottomImageVIews.add(bottom_iamge_4);
        bottomImageVIews.add(bottom_iamge_3);
        bottomImageVIews.add(bottom_iamge_2);
        bottomImageVIews.add(bottom_iamge_1);


        left_iamge_1 = (ImageView) view.findViewById(R.id.left_iamge_1);
        left_iamge_2 = (ImageView) view.findViewById(R.id.left_iamge_2);
        left_iamge_3 = (ImageView) view.findViewById(R.id.left_iamge_3);
        left_iamge_4 = (ImageView) view.findViewById(R.id.left_iamge_4);

        // Also reversed: index 0 is left_iamge_4, so the left highlight runs from the fourth slot
        // back to the first.
        leftImageViews.add(left_iamge_4);
        leftImageViews.add(left_iamge_3);
        leftImageViews.add(left_iamge_2);
        leftImageViews.add(left_iamge_1);

        video_view = (ItemVideoView) view.findViewById(R.id.video_view);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An empty list means no fetch has succeeded yet, and the fetch callback starts the cycle
        // itself. Removing first leaves at most one pending post from this path.
        if (!mChatList.isEmpty()) {
            handler.removeCallbacks(twinkleRunnable);
            handler.postDelayed(twinkleRunnable, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the pending post ends the chain, because each run is what schedules the next
        // one.
        handler.removeCallbacks(twinkleRunnable);
        super.onDetachedFromWindow();
    }

    public void setEventIDToUp(final Activity activity, long eventID, int adstyle) {
        // The callback reads ret and getAll from the CommandCallback it extends.
        EventProxy.getInstance().command(eventID, ":", null, null, null, 20, true, new CommandCallback() {
            @Override
            public void callback() {
                // A ret of 1 with a non-empty result is the only case that changes the view; the
                // size check keeps mChatList non-empty, which the modulo indexing below depends
                // on.
                if (this.ret == 1 && activity != null && getAll().size() > 0) {
                    List<Entry> entryArrayList = new ArrayList<>();
                    // Old chats are cleared only once a new non-empty result is in hand, and each
                    // entry is cast to Chat, so an entry of another Entry type throws a
                    // ClassCastException here.
                    mChatList.clear();
                    entryArrayList.addAll(getAll());
                    for (Entry entry : entryArrayList) {
                        mChatList.add((Chat) entry);
                    }
                    // Visibility changes and image loading touch views, so they run on the
                    // activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Style 1 keeps only the top strip, style 2 only the bottom, style 3
                            // top and bottom; style 4 and any other value leave visibility
                            // unchanged. Hidden strips still receive images and highlights.
                            if (adstyle == 1) {
                                lin_left.setVisibility(GONE);
                                lin_right.setVisibility(GONE);
                                lin_bottom.setVisibility(GONE);
                            } else if (adstyle == 2) {
                                lin_left.setVisibility(GONE);
                                lin_right.setVisibility(GONE);
                                lin_top.setVisibility(GONE);
                            } else if (adstyle == 3) {
                                lin_left.setVisibility(GONE);
                                lin_right.setVisibility(GONE);

                            } else if (adstyle == 4) {

                            }

                            // Chats repeat when there are fewer than slots: with three chats the
                            // ten top slots take chats 0,1,2,0,1,2,0,1,2,0. A chat with an empty
                            // page URL leaves its slot as it was.
                            for (int i = 0; i < imageViews.size(); i++) {
                                if (!TextUtils.isEmpty(mChatList.get(i % mChatList.size()).PageUrl)) {
                                    Picasso.with(activity).load(mChatList.get(i % mChatList.size()).PageUrl).into(imageViews.get(i));
                                }
                            }
                            for (int i = 0; i < rightImageViews.size(); i++) {
                                if (!TextUtils.isEmpty(mChatList.get(i % mChatList.size()).PageUrl)) {
                                    // Side images are rotated 90 degrees on the right and 270 on
                                    // the left; every strip starts again at chat 0, so all four
                                    // strips begin with the same image.
                                    Picasso.with(activity).load(mChatList.get(i % mChatList.size()).PageUrl).rotate(90).into(rightImageViews.get(i));
                                }
                            }
                            for (int i = 0; i < bottomImageVIews.size(); i++) {
                                if (!TextUtils.isEmpty(mChatList.get(i % mChatList.size()).PageUrl)) {
                                    Picasso.with(activity).load(mChatList.get(i % mChatList.size()).PageUrl).into(bottomImageVIews.get(i));
                                }
                            }
                            for (int i = 0; i < leftImageViews.size(); i++) {
                                if (!TextUtils.isEmpty(mChatList.get(i % mChatList.size()).PageUrl)) {
                                    Picasso.with(activity).load(mChatList.get(i % mChatList.size()).PageUrl).rotate(270).into(leftImageViews.get(i));
                                }
                            }

                            // Starts the one-second highlight chain; from here twinkle keeps
                            // rescheduling itself.
                            handler.postDelayed(twinkleRunnable, 1000);
                        }
                    });
                }
            }
        });
    }


    public void videoStart(Chat item) {
        video_view.setAndroidPlayer();
        video_view.setItem(item);
        video_view.startPlay();

        // Restarting on completion plays the same item again in a loop.
        video_view.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                video_view.startPlay();
            }
        });

        video_view.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
            }
        });
    }


    public void videoStop() {
        // Also halts the highlight chain, since the runnable checks this flag; nothing in this
        // class sets it back to false.
        isPause = true;
        if (video_view != null) {
            if (video_view.isPlaying()) {
                video_view.pausePlay();
            }
            // Release happens whether or not the player is still playing.
            video_view.release(true);
        }
    }

    /**
     * Unlike videoStop, this leaves isPause alone, so the image highlight keeps running, and the
     * player is not released.
     */
    public void videoPause() {
        if (video_view != null) {
            if (video_view.isPlaying()) {
                video_view.pause();
            }
        }
    }


    /**
     * Created during construction, so its posts run on the thread that built the view, which is
     * where the alpha changes happen.
     */
    Handler handler = new Handler();

    Runnable twinkleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPause) {
                // Example: mPosition 13 gives position 3, the fourth slot of each strip.
                twinkle(mPosition % imageViews.size());
            }
        }
    };

    // Highlights the image at the given position on each side and dims the previous one, then reschedules itself.
    private void twinkle(int position) {

        // Position 0 brightens the first image and, after the first lap, dims the last image of
        // each side left highlighted by the previous lap.
        if (position == 0) {
            if (mPosition > 0) {
                imageViews.get(imageViews.size() - 1).setAlpha(0.8f);
                leftImageViews.get(leftImageViews.size() - 1).setAlpha(0.8f);
                rightImageViews.get(rightImageViews.size() - 1).setAlpha(0.8f);
                bottomImageVIews.get(bottomImageVIews.size() - 1).setAlpha(0.8f);
            }
            imageViews.get(position).setAlpha(1f);
            leftImageViews.get(position).setAlpha(1f);
            rightImageViews.get(position).setAlpha(1f);
            bottomImageVIews.get(position).setAlpha(1f);
            handler.postDelayed(twinkleRunnable, 1000);
        } else {

            if (position < imageViews.size()) {
                // Each step dims the slot lit one step earlier to 0.8 and lights the current slot
                // at full alpha.
                imageViews.get(position - 1).setAlpha(0.8f);
                imageViews.get(position).setAlpha(1f);
            }


            // The side strips hold four slots, so only positions 1 to 3 move them; the slot lit at
            // position 3 stays lit through positions 4 to 9 until position 0 dims it.
            if (position < leftImageViews.size()) {
                leftImageViews.get(position - 1).setAlpha(0.8f);
                leftImageViews.get(position).setAlpha(1f);
            }

            if (position < rightImageViews.size()) {
                rightImageViews.get(position - 1).setAlpha(0.8f);
                rightImageViews.get(position).setAlpha(1f);
            }

            if (position < bottomImageVIews.size()) {
                bottomImageVIews.get(position - 1).setAlpha(0.8f);
                bottomImageVIews.get(position).setAlpha(1f);
            }

            handler.postDelayed(twinkleRunnable, 1000);
        }

        // Incremented after the next run is posted; that run fires a second later, so it reads the
        // updated count.
        this.mPosition++;

    }
}
