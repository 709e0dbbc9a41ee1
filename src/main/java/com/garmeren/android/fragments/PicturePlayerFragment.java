/*
 * Plays a slideshow of still pictures in place of a video. start shows the entry's URL at once and
 * launches a thread that ticks once a second. Cover URLs from HostPhotoCommentEvent are queued and
 * released to the main-thread handler at most once every five ticks. The handler loads each URL
 * square at screen width, or draws a face avatar for the chat entry when the URL is empty.
 * stopPlayback, release and onDestroy all end the thread by clearing its running flag.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PicturePlayerFragment extends PlayerFragment {
    private ImageView pictureView;
    private PlayThread playThread;
    /**
     * time counts seconds ticked by PlayThread for getCurrentPosition; remain counts seconds since
     * the last queued photo was shown.
     */
    private int time = 0, remain = 0;
    /**
     * Written by the bus subscriber and polled by PlayThread, so it uses a concurrent queue.
     */
    public ConcurrentLinkedQueue<String> mPhotoQueue = new ConcurrentLinkedQueue<>();
    private Chat mChat;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so messages sent
     * from PlayThread are handled there rather than on the background thread.
     */
    public Handler showPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped.
            if( getActivity()!=null) {
                String url = msg.obj.toString();
                if (!TextUtils.isEmpty(url)){
                    Glide.with(getContext()).load(url).centerCrop().error(R.mipmap.shadow).override(SystemUtil.getScreenWidth(getActivity()),SystemUtil.getScreenWidth(getActivity())).into(pictureView);
                }else{
                    if (mChat!=null) {
                        // The avatar is sized to the image view's layout height and keyed by the
                        // absolute account id, with a short name and colour taken from the chat.
                        FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), pictureView.getLayoutParams().height, pictureView);
                    }
                }
            }
        }
    };

    public static PicturePlayerFragment newInstance() {
        PicturePlayerFragment fragment = new PicturePlayerFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasRegisterBus keeps a second onCreate from registering the same subscriber twice.
        if (!hasRegisterBus) EventBus.getBus().register(this);
        hasRegisterBus = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(statusListener!=null) statusListener.onViewed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_player, container, false);
        pictureView = (ImageView) view.findViewById(R.id.picture_image_view);
        // Only inside AutoPlayActivity does a tap on the picture request full screen.
        if (getActivity() instanceof AutoPlayActivity) {
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            });
        }
        return view;
    }


    @Override
    public void start() {
        if(statusListener!=null) statusListener.onInitial();
        // videoUrl holds the picture shown first; without it the screen stays empty until a queued
        // photo arrives.
        if (!TextUtils.isEmpty(videoUrl)) {
            Message msg = showPhotoHandler.obtainMessage(0, videoUrl);
            showPhotoHandler.sendMessage(msg);
        }
        playThread = new PlayThread();
        playThread.start();
    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent event) {
        if (!TextUtils.isEmpty(event.coverUrl))
            mPhotoQueue.add(event.coverUrl);
    }

    @Override
    public void onDestroy() {
        if (playThread != null) {
            // Clearing the flag lets the loop end after its current one-second sleep; the thread
            // is not interrupted.
            playThread.running = false;
            playThread = null;
        }
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        super.onDestroy();
    }

    @Override
    public void stopPlayback() {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
    }


    @Override
    public int getCurrentPosition() {
        // Converts ticked seconds to milliseconds, so 7 ticks report 7000.
        return time * 1000;
    }

    @Override
    public void release(boolean isComplete) {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    private class PlayThread extends Thread {
        public boolean running = true;

        public void run() {
            while (running) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                time++;
                remain++;
                // A photo goes out on the fifth tick after the last one. If the queue is empty,
                // remain keeps growing, so a photo that arrives later is shown on the very next
                // tick.
                if (remain > 4) {
                    //send photo out
                    if (mPhotoQueue.size() > 0) {
                        String url = mPhotoQueue.poll();
                        remain = 0;
                        Message msg = showPhotoHandler.obtainMessage(0, url);
                        showPhotoHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    @Override
    public void setTitle(String position) {

    }

    @Override
    public void enableController() {

    }

    @Override
    public void disableController() {

    }


    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // Only Chat entries set mChat, which the handler's avatar fallback needs; other entries
        // leave it as it was.
        if (entry instanceof Chat) {
            mChat = (Chat) entry;
        }
    }
}
