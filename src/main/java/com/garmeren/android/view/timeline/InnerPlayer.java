/*
 * Plays Comment media one at a time as an overlay inside the given RelativeLayout. addToQueue
 * calls triggerPlay, which starts an InnerView only while none is showing. Each InnerView shows an
 * image for 8 seconds or plays a video, with a PathView running over the same span. When the item
 * ends, disappear slides it upward, and at the end of the animation it clears instance and calls
 * triggerPlay again, so the queue plays in order. stopCurrent and dispose break this chain from
 * outside.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PathView;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InnerPlayer {
    public ConcurrentLinkedQueue<Comment> mQueue = new ConcurrentLinkedQueue<>();

    private Activity mActivity;
    private Handler uiHandler;
    /**
     * The item on screen, or null when the player is idle. triggerPlay starts the next item only
     * while this is null.
     */
    private InnerView instance;
    private RelativeLayout mContainerLayout;

    public InnerPlayer(Activity activity, RelativeLayout container) {
        mActivity = activity;
        mContainerLayout = container;
        uiHandler = new Handler();
    }

    public synchronized void addToQueue(Comment comment) {
        mQueue.add(comment);
        triggerPlay();
    }

    public void triggerPlay() {
        if (instance == null && mQueue.size() > 0) {
            Comment comment = mQueue.poll();
            instance = new InnerView(comment);
            instance.play();
        }
    }

    /**
     * Stops and removes only the current item. Queued comments stay, and they play on the next
     * triggerPlay.
     */
    public void stopCurrent() {
        if (instance != null) {
            instance.stop();
            instance.remove();
            instance = null;
        }
    }

    /**
     * Clears the queue and stops any video, but unlike stopCurrent it does not detach the current
     * view from the container.
     */
    public void dispose() {
        mQueue.clear();
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private class InnerView {
        private View mContentView;
        private PathView pathView;
        private ImageView imageView;
        private TextView userNameView;
        private VideoView videoView;
        private Comment comment;

        /**
         * The view is attached to the container as soon as it is built, before play is called. The
         * PathView frame is 160x160 dp for URLs ending in jpg and 160x210 dp for all others.
         */
        InnerView(Comment comment) {
            this.comment = comment;
            mContentView = LayoutInflater.from(mActivity).inflate(R.layout.inner_video_view, null, false);
            userNameView = (TextView) mContentView.findViewById(R.id.v_user_name_view);
            imageView = (ImageView) mContentView.findViewById(R.id.v_image_view);
            pathView = (PathView) mContentView.findViewById(R.id.path_view);
            videoView = (VideoView) mContentView.findViewById(R.id.v_video_view);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    disappear();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    disappear();
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A duration of 0 or less leaves PathView with the duration it already had.
                    if (mp.getDuration() > 0) {
                        pathView.setDuration(mp.getDuration());
                    }
                    pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
                }
            });
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = Util.dip2px(mActivity, 60);
            rlp.leftMargin = Util.dip2px(mActivity, 16);
            mContainerLayout.addView(mContentView, rlp);

            if (comment.PageUrl.endsWith("jpg")) {
                pathView.getLayoutParams().width = Util.dip2px(mActivity, 160);
                pathView.getLayoutParams().height = Util.dip2px(mActivity, 160);
            } else {
                pathView.getLayoutParams().width = Util.dip2px(mActivity, 160);
                pathView.getLayoutParams().height = Util.dip2px(mActivity, 210);
            }
        }

        void play() {
            userNameView.setText("@" + comment.getAccountName());
            // URLs ending in jpg or img play as images and all others as video. The sizing in the
            // constructor checks only jpg, so img items get the 160x210 frame.
            if (comment.PageUrl.endsWith("jpg") || comment.PageUrl.endsWith("img")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                Picasso.with(mActivity).load(comment.PageUrl).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height).centerCrop().into(imageView);
                // Images are shown for a fixed 8 seconds
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disappear();
                    }
                }, 8000);
                pathView.setDuration(8000);
                pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
            } else {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(comment.PageUrl);
                videoView.start();
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        void disappear() {
            // instance is null after stopCurrent or dispose, so a completion, error or timer call
            // that arrives after either of them does nothing.
            if (instance != null) {
                ViewGroup vg = ((ViewGroup) videoView.getParent());
                vg.removeView(mContentView);
                // Slides the view up 600 dp over 400 ms. setFillAfter keeps it at the end position
                // until remove runs.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -Util.dip2px(mActivity, 600));
                animation.setFillAfter(true);
                animation.setDuration(400);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The slot is freed and the next comment started only once the animation
                        // has ended.
                        remove();
                        instance = null;
                        triggerPlay();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mContentView.startAnimation(animation);
            }
        }

        void remove() {
            ViewGroup vg = ((ViewGroup) mContentView.getParent());
            vg.removeView(mContentView);
        }

        void stop() {
            // Image items have no playing video, so this does nothing for them.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
    }
}
