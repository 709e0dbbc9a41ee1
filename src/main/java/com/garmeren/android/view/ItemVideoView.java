/*
 * Plays a chat item's video or audio through IjkVideoView, picking the source by a fallback chain
 * tracked in the private Flow state. startPlay first asks CommentProxy for a comment whose PageUrl
 * serves as an endpoint; without one, or when the endpoint errors, playNoEndpoint uses an S3 copy
 * for YouTube links or a signed original URL, and an S3 error falls back to YouTube extraction.
 * The internal prepared, error and completion listeners drive these transitions and then forward
 * to external listeners kept by the overridden setters. When playback that started from an
 * endpoint completes or the view is released, sendViewLog posts a progress comment to that
 * endpoint.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import tv.danmaku.ijk.media.widget.VisualizerView;

public class ItemVideoView extends IjkVideoView {
    /**
     * Source stage of the fallback chain: WAITING until startPlay's first request, SUCCESS once
     * any source prepares, FAILED when a source other than ENDPOINT or S3 errors.
     */
    private Flow flow = Flow.WAITING;
    private Chat item;
    /**
     * True until startPlay runs and again after pausePlay; the posted play runnables only call
     * start when it is false, so a source that loads while paused is set but not started.
     */
    private boolean isPause = true;
    /**
     * Position to seek to before the next start; zero means play from the beginning, and startPlay
     * and postPlay reset it to zero after using it.
     */
    private int startPosition;
    /**
     * Comment chosen in startPlay; sendViewLog reads its FollowingID and TargetID.
     */
    private Comment endpoint;
    /**
     * Keeps whether the source that last prepared was the endpoint, because onPrepared overwrites
     * flow with SUCCESS at that moment.
     */
    private boolean usedEndpoint = false;

    private ImageView mCoverView;
    private VisualizerView mVisualView;

    /**
     * Listeners set by callers; the overridden setters store them here, so the internal listeners
     * installed in init stay on the player and call these afterwards.
     */
    private IMediaPlayer.OnErrorListener exErrorListener;
    private IMediaPlayer.OnPreparedListener exPrepareListener;
    private IMediaPlayer.OnCompletionListener exCompletionListener;

    public ItemVideoView(Context context) {
        super(context);
        startPosition = 0;
        init(context);
    }

    public ItemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startPosition = 0;
        init(context);
    }

    public ItemVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startPosition = 0;
        init(context);
    }

    private void init(final Context context) {
        super.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                usedEndpoint = (flow == Flow.ENDPOINT);
                flow = Flow.SUCCESS;
                if (exPrepareListener != null) {
                    exPrepareListener.onPrepared(iMediaPlayer);
                }
                // The visualizer is bound to the player's audio session only for items carrying
                // "audio" extra info.
                if (null != mVisualView && item != null && item.hasExtraInfo("audio")) {
                    mVisualView.config(iMediaPlayer.getAudioSessionId());
                    mVisualView.setVisualizeColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        super.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                // fall back: endpoint -> S3 copy / original url -> YouTube extraction
                if (flow == Flow.ENDPOINT) {
                    playNoEndpoint();
                } else if (flow == Flow.S3) {
                    playYoutube();
                } else {
                    // An error in WAITING, ORIGINAL, YOUTUBE, SUCCESS or FAILED ends the chain.
                    flow = Flow.FAILED;
                }
                if (exErrorListener != null) {
                    exErrorListener.onError(iMediaPlayer, i, i1);
                }
                // The external listener's return value is ignored and true is always returned.
                return true;
            }
        });
        super.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Completion logs the full duration as progress.
                sendViewLog(true);
                if (exCompletionListener != null) {
                    exCompletionListener.onCompletion(iMediaPlayer);
                }
            }
        });

        mCoverView = new ImageView(context);
        final FrameLayout.LayoutParams coverParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The cover fills the view and starts hidden; callers reach it through getCoverView.
        this.addView(mCoverView, coverParam);
        mCoverView.setVisibility(View.GONE);

        mVisualView = new VisualizerView(context);
        final FrameLayout.LayoutParams visualParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added last, so it is drawn above the video and the cover.
        this.addView(mVisualView, visualParam);
    }

    public ImageView getCoverView() {
        return mCoverView;
    }

    public void setCoverForBackground() {
        removeView(mCoverView);
        final FrameLayout.LayoutParams coverParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 makes the cover the first child drawn, beneath the other children.
        this.addView(mCoverView, 0, coverParam);
    }

    public void setItem(Chat item) {
        this.item = item;
    }

    /**
     * Requires setItem first. In WAITING it fetches the endpoint asynchronously and playback
     * begins in postPlay once the callback arrives; in SUCCESS, YOUTUBE, ENDPOINT or S3 it resumes
     * the current source after seeking to startPosition; in ORIGINAL or FAILED only isPause
     * changes.
     */
    public void startPlay() {
        if (flow == Flow.WAITING) {
            // The boolean argument is true when the item's AccountID equals the configured
            // ACCOUNT_ID.
            CommentProxy.getInstance().getList(item.FollowingID, item.ID, 6, 90, null, item.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), 3, null, new CommentListCallback() {
                @Override
                public void callback(List<Comment> dataList) {
                    // Only the first returned comment is used; a ret other than 1 or an empty list
                    // goes straight to the non-endpoint sources.
                    if (ret == 1 && dataList.size() > 0) {
                        flow = Flow.ENDPOINT;
                        endpoint = dataList.get(0);
                        postPlay(endpoint.PageUrl);
                    } else {
                        playNoEndpoint();
                    }
                }
            });
        } else if (flow == Flow.SUCCESS || flow == Flow.YOUTUBE || flow == Flow.ENDPOINT || flow == Flow.S3) {
            if (startPosition > 0) {
                seekTo(startPosition);
            }
            start();
            startPosition = 0;
        }
        // Cleared synchronously, so the runnable that postPlay posts later sees it and starts
        // playback.
        isPause = false;
    }

    public void pausePlay() {
        isPause = true;
        pause();
    }

    /**
     * Clears isPause without starting, so a source loaded later by playNoEndpoint or playYoutube
     * starts as soon as it is set.
     */
    public void setFirstPause() {
        isPause = false;
    }

    /**
     * A PageUrl matching either YouTube pattern maps to an S3 copy under /flash/AccountID/ID.mp4
     * on usS3Domain, e.g. account 12 and item 34 give /flash/12/34.mp4; any other URL is played
     * after signing by TransferMgr.
     */
    public void playNoEndpoint() {
        if (item.PageUrl.contains("://youtu.be/") || item.PageUrl.contains("youtube.com/watch?v=")) {
            flow = Flow.S3;
            String url = "http://" + TransferConfig.get().usS3Domain + "/flash/" + item.AccountID + "/" + item.ID + ".mp4";
            postPlay(url);
        } else {
            flow = Flow.ORIGINAL;
            postPlay(TransferMgr.signUrl(item.PageUrl));
        }
    }

    /**
     * On ret 1 the extracted result becomes the video path and playback resumes unless paused; a
     * failed extraction leaves flow at S3 with nothing playing.
     */
    public void playYoutube() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                YoutubeUtil.extractUrl(getContext(), item.PageUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            flow = Flow.YOUTUBE;
                            setVideoPath(result);
                            if (!isPause) {
                                if (startPosition > 0) {
                                    seekTo(startPosition);
                                }
                                start();
                            }
                        }
                    }
                });
            }
        };
        post(r);
    }

    /**
     * Posting runs setVideoPath from the view's message queue rather than inside the caller, such
     * as a network callback.
     */
    private void postPlay(final String url) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                setVideoPath(url);
                if (!isPause) {
                    if (startPosition > 0) {
                        seekTo(startPosition);
                    }
                    start();
                    startPosition = 0;
                }
            }
        };
        post(r);
    }

    @Override
    public void release(boolean cleartargetstate) {
        // Logging runs before super.release so getCurrentPosition still reads the live player.
        sendViewLog(false);
        if (mVisualView != null) {
            mVisualView.release();
        }
        super.release(cleartargetstate);
    }

    /**
     * Posts only when the prepared source came from the endpoint; progress is the duration on
     * completion or the current position on release, sent as photoid with a message naming the
     * host user's account, and the reply is ignored.
     */
    private void sendViewLog(boolean finished) {
        if (flow == Flow.SUCCESS && usedEndpoint) {
            int progress = (finished ? getDuration() : getCurrentPosition());

            User user = UserProxy.getInstance().getHostUser();

            List<NameValue> params = NameValue.list();
            params.add(new NameValue("message", user.getAccountName() + " watched this endpoint."));
            params.add(new NameValue("photoid", progress));

            CommentProxy.getInstance().sendComment(endpoint.FollowingID, endpoint.TargetID, 6, 92, params, new CommentCallback() {
                @Override
                public void callback(Comment data) {
                }
            });
        }
    }

    private enum Flow {
        WAITING,
        ENDPOINT,
        S3,
        YOUTUBE,
        ORIGINAL,
        FAILED,
        SUCCESS
    }

    /**
     * Stores the listener instead of replacing the internal one, which forwards to it.
     */
    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        exErrorListener = l;
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        exPrepareListener = l;
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        exCompletionListener = l;
    }

    /**
     * Used and cleared by the next startPlay or postPlay start.
     */
    public void setStartPosition(int position) {
        startPosition = position;
    }
}
