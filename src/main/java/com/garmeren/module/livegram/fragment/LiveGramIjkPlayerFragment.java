/*
 * Plays one Chat entry in an ItemVideoView, with tap-to-pause, a pause icon and a cover image
 * chosen from the entry's extra info. A host calls setEntry first, which stores the Chat and binds
 * the cover; start then picks the IJK or Android backend from the PageUrl scheme and a CPU check
 * and plays from startPosition. The view's prepared and completion callbacks are passed on to
 * statusListener, and isPrepared lets onResume restart playback by itself. The fragment joins the
 * event bus in onCreateView to receive host photo covers, and on destroy it leaves the bus and
 * posts the last recorded position for the chat.
 */
package com.garmeren.module.livegram.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveGramIjkPlayerFragment extends PlayerFragment {

    private static final String TAG = "IjkPlayerFragment";
    private ItemVideoView mVideoView;
    private Chat mChat;
    /**
     * Default title, replaced from the arguments in onCreate or by the chat title in poollive
     * builds.
     */
    private String title = "Test";
    private SystemBarTintManager mTintManager;
    private ImageView image_pause;
    /**
     * Set in the prepared callback only while a status listener is attached; onResume restarts
     * playback only once this is true.
     */
    boolean isPrepared = false;

    /**
     * Puts no title in the arguments, so onCreate leaves the default title in place.
     */
    public static PlayerFragment newInstance(){
        PlayerFragment fragment = new LiveGramIjkPlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This overload also puts the title in an arguments Bundle, so it is restored if the system
     * recreates the fragment.
     */
    public static PlayerFragment newInstance(String title){
        LiveGramIjkPlayerFragment fragment = new LiveGramIjkPlayerFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments without a "title" key, as from the no-argument factory, keep the current
        // title.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
        }
    }

    @Override
    public void disableController()
    {
        // In poollive builds the media controller is kept; in other builds it is removed from the
        // view.
        if(!"poollive".equals(AppConfiguration.get().APP))
            mVideoView.setMediaController(null);
    }

    @Override
    public void enableController()
    {
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ijk_player, container, false);
        mVideoView = (ItemVideoView)root.findViewById(R.id.video_view);
        image_pause = (ImageView)root.findViewById(R.id.image_pause);
        // Maps one error code to its own message and every other code to "Unknown", then returns
        // true so the player treats the error as handled.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                String msg;
                switch (what){
                    case IMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        msg = "Invalid progressive playback";
                        break;
                    default:
                        msg = "Unknown";
                        break;
                }

                // Snackbar.make throws when it finds no suitable parent view, so a failure here is
                // logged rather than crashing the error callback.
                try {
                    Snackbar.make(mVideoView, msg, Snackbar.LENGTH_LONG).show();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return true;
            }
        });
        // A tap toggles playback through pause and resume, which also show or hide the pause icon.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mVideoView != null && mVideoView.isPlaying()){
                    pause();
                }else{
                    resume();
                }
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if(statusListener!=null)
                    statusListener.onCompletion();
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // isPrepared is set only inside this check, so a player prepared before a listener
                // is attached is not auto-resumed by onResume.
                if(statusListener!=null) {
                    statusListener.onInitial();
                    isPrepared = true;
                }
            }
        });
        // Inside AutoPlayActivity each child of the video view gets this listener, so a tap on a
        // child asks for full screen instead of toggling playback.
        if(getActivity() instanceof AutoPlayActivity){
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            };
            for(int i = 0; i < mVideoView.getChildCount(); i++){
                mVideoView.getChildAt(i).setOnClickListener(listener);
            }
        }
        // hasRegisterBus keeps a recreated view from registering this fragment a second time;
        // onDestroy clears it after unregistering.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;
        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configOrient(mVideoView, newConfig, "poollive");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(statusListener!=null)
            statusListener.onViewed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs both an entry from setEntry and a prepared player; before that, playback starts
        // only through start.
        if (mVideoView != null && mChat != null &&isPrepared) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void onDestroy() {
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        // currentPosition is updated only in stopPlayback, so this posts the position recorded at
        // the last stop, or the inherited value if playback was never stopped.
        if (mChat != null && mVideoView != null) {
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        }
        super.onDestroy();
    }



    @Override
    public void resume() {
        // mChat is non-null only after setEntry, so resume does nothing before an entry is bound.
        if (mVideoView != null && mChat != null) {
            mVideoView.start();
            image_pause.setVisibility(View.GONE);
        }
    }

    @Override
    public void pause() {
        // Pauses and shows the pause icon only while playing, so a second call leaves the icon
        // unchanged.
        if (mVideoView != null && mVideoView.isPlaying())
        {
            mVideoView.pausePlay();
            image_pause.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void whenHostPhotoComment(final HostPhotoCommentEvent event) {
        // A non-empty cover URL from the event replaces the cover image, scaled to fit inside the
        // screen size.
        if (!TextUtils.isEmpty(event.coverUrl)) {
            Picasso.with(getContext())
                    .load(event.coverUrl)
                    .centerInside()
                    .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                    .into(mVideoView.getCoverView());
        }
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // The entry must be a Chat, and mVideoView must exist, so this runs only after
        // onCreateView.
        final Chat chat = (Chat) entry;
        mChat = chat;
        mVideoView.setItem(chat);
        if("poollive".equals(AppConfiguration.get().APP)&&chat!=null)
            title = chat.Title;
        if (getActivity() == null) {
            return;
        }

        // Cover work runs on the UI thread because setEntry may be called from another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Audio entries show the FileUrl image or, without one, a generated face at 512
                // px, fitted to the view; prerollpos then decides when the cover appears.
                if (chat.hasExtraInfo("audio")) {
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        Picasso.with(getContext())
                                .load(chat.FileUrl)
                                .centerInside()
                                .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                                .into(mVideoView.getCoverView());
                    } else {
                        FaceLoader.load(getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 512, mVideoView.getCoverView());
                    }
                    // With prerollpos "3000" the cover appears once playback passes 2950 ms; a
                    // value that is not an integer, or no prerollpos at all, shows the cover at
                    // once.
                    if (chat.hasExtraInfo("prerollpos")) {
                        String preRollTime = chat.getExtraInfo("prerollpos");
                        if (Util.isInteger(preRollTime)) {
                            loopPreRollTime(Integer.parseInt(preRollTime));
                        } else {
                            mVideoView.getCoverView().setVisibility(View.VISIBLE);
                        }
                    } else {
                        mVideoView.getCoverView().setVisibility(View.VISIBLE);
                    }

                } else {
                    // Other entries show a cropped cover holding the poster's 640 px face, blurred
                    // with radius 30 when the bitmap arrives.
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mVideoView.setCoverForBackground();
                    mVideoView.getCoverView().setVisibility(View.VISIBLE);
                    FaceLoader.load(getActivity(), chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 640, new FaceLoader.FaceHandler() {
                        public void handleBitmap(Bitmap bitmap) {
                            bitmap = ImageUtil.blurImage(bitmap, 30, false);
                            mVideoView.getCoverView().setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });

    }

    /**
     * Polls every 50 ms on a background thread until the cover is shown or the fragment is no
     * longer added, so the thread ends with the fragment.
     */
    private void loopPreRollTime(final int preRollTime) {
        new Thread(){
            @Override
            public void run() {
                while (isAdded()) {
                    try {
                        sleep(50);
                        // Subtracting one polling interval lets a 50 ms step not overshoot the
                        // target: for 3000, any position above 2950 shows the cover.
                        if (mVideoView.getCurrentPosition() > preRollTime - 50) {
                            showCover();
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void showCover() {
        // The polling thread is not the UI thread, so the visibility change is posted to the view.
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.getCoverView().setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void start() {
        if(mChat.PageUrl.startsWith("rtsp")||mChat.PageUrl.startsWith("rtmp")){
            if(SystemUtil.checkCpuArchInfo())
                mVideoView.setIjkPlayer();
            else
                mVideoView.setAndroidPlayer();
        }else{
            mVideoView.setAndroidPlayer();
        }

        // Resumes from the inherited startPosition, which the host may have set from an earlier
        // PlayerSeekToEvent.
        mVideoView.setStartPosition(startPosition);
        mVideoView.startPlay();
        image_pause.setVisibility(View.GONE);
    }

    @Override
    public void stopPlayback() {
        // Records the position before stopping, because onDestroy posts this value afterwards.
        currentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    @Override
    public void release(boolean cleartargetstate) {
        mVideoView.release(cleartargetstate);
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 before onCreateView has created the video view.
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void setVideoPath(String uri) {
       // Writes into the bound chat, so setEntry must come first; start reads PageUrl from it when
       // choosing a backend.
       mChat.PageUrl = uri;
    }

}
