/*
 * Full-screen player that pages through chat items given by id. It fetches every item, fills the
 * pager only after all fetches have returned, then jumps to the requested position and starts that
 * page. Each page is an AbstractAutoplayFragment chosen by the item's type. Fragments report back
 * through stateCallback: a finished page advances to the next one, and the last page closes the
 * screen. A UI overlay fragment shows progress and is toggled by FullScreenEvent, while ExitEvent
 * closes the activity.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoPlayUIFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.fragments.autoplay.MomentsPlayMediaFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the given items one after another in a pager: media items play, gifts are shown, the rest
 * become ad pages; a finished item moves to the next one and the last one closes the screen.
 */
public class AutoPlayActivity extends DefaultActivity {
    private ViewPager pagerView;
    private AutoPlayUIFragment uiFragment;
    private AutoPlayAdapter pagerAdapter;
    private Long nagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the activity's window is showing, so playback is not cut off
        // by the display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_auto_living);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        nagId = getIntent().getLongExtra("nagId", 0);
        final boolean isMoment = getIntent().getBooleanExtra("isMoment", false);

        // Reuses the overlay by its tag after recreation, so a second copy is not added.
        uiFragment = (AutoPlayUIFragment) getSupportFragmentManager().findFragmentByTag("ui");
        if (uiFragment == null) {
            uiFragment = AutoPlayUIFragment.newInstance(null, isMoment);
            getSupportFragmentManager().beginTransaction().add(R.id.ui_fragment_layout, uiFragment, "ui").commit();
        }

        pagerView = (ViewPager) findViewById(R.id.pager_view);
        // Keeps up to five pages on each side alive, which makes them stay in fragmentMap and
        // receive pause() on every page change.
        pagerView.setOffscreenPageLimit(5);
        pagerAdapter = new AutoPlayAdapter(getSupportFragmentManager());
        pagerView.setAdapter(pagerAdapter);
        pagerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pauses every live page before starting the selected one, so only one page plays
                // at a time.
                for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values())
                    fragment.pause();
                if (pagerAdapter.fragmentMap.get(position) != null)
                    pagerAdapter.fragmentMap.get(position).start();
            }
        });
        EventBus.getBus().register(this);

        long[] ids = getIntent().getLongArrayExtra("ids");
        final int position = getIntent().getIntExtra("position", 0);
        // Results are stored by index, so page order follows the ids array whatever order the
        // fetches return in. Null or empty ids give zero pages, and nothing is ever loaded.
        final Chat[] chats = new Chat[ids == null ? 0 : ids.length];
        // The counter sits in a one-element array so the anonymous classes can change it. It is
        // incremented only on the UI thread, so no two increments race.
        final int[] loaded = {0};
        for (int i = 0; i < chats.length; i++) {
            final int index = i;
            ChatProxy.getInstance().getChat(ids[i], new ChatCallback() {
                @Override
                public void callback(Chat newChat) {
                    // A failed fetch leaves null in the slot; getItem turns it into an ad page.
                    chats[index] = ret == 1 ? newChat : null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Waits for the last of the fetches to return; a screen that is
                            // already finishing is not filled.
                            if (++loaded[0] < chats.length || isFinishing())
                                return;
                            for (Chat chat : chats)
                                pagerAdapter.chatList.add(chat);
                            pagerAdapter.notifyDataSetChanged();
                            // Clamps the start position to the last page. For example, position 7
                            // with 3 ids opens page 2.
                            pagerView.setCurrentItem(Math.min(position, chats.length - 1), false);
                            // The current fragment is created only when the pager next lays out,
                            // so starting it is deferred until after that pass.
                            pagerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    AbstractAutoplayFragment fragment = pagerAdapter.fragmentMap.get(pagerView.getCurrentItem());
                                    if (fragment != null)
                                        fragment.start();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes every page that is still alive; destroyItem handles only the pages the pager
        // drops.
        for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values())
            fragment.dispose();
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
        // Toggles the overlay: a visible one is hidden, and a hidden one is shown.
        if (uiFragment.isVisible())
            getSupportFragmentManager().beginTransaction().hide(uiFragment).commit();
        else
            getSupportFragmentManager().beginTransaction().show(uiFragment).commit();
    }

    @Subscribe
    public void whenExit(ExitEvent event) {
        finish();
    }

    private AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished() {
            // Advances one page, which fires onPageSelected to pause and start pages; on the last
            // page the screen closes.
            if (pagerView.getCurrentItem() < pagerAdapter.getCount() - 1)
                pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
            else
                finish();
        }

        @Override
        public void onProgress(final int progress) {
            // Progress may be reported off the UI thread, so the overlay is updated on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiFragment.updateProgress(progress);
                }
            });
        }
    };

    private class AutoPlayAdapter extends FragmentStatePagerAdapter {
        private List<Chat> chatList = new ArrayList<>();
        /**
         * Maps positions to the fragments the pager currently has instantiated. It is filled in
         * instantiateItem and emptied in destroyItem, which disposes the dropped fragment.
         */
        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();

        AutoPlayAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            AbstractAutoplayFragment fragment = fragmentMap.remove(position);
            if (fragment != null)
                fragment.dispose();
        }

        @Override
        public Fragment getItem(int position) {
            AbstractAutoplayFragment fragment;
            Chat chat = chatList.get(position);
            // Picks the page type from the item: null gives an ad, type 51 a moments player, types
            // 14, 11 and 70 the media player, and type 1 a gift only when CashPoints is above 0.
            // Every other case also gives an ad page.
            if (chat == null)
                fragment = AutoplayADFragment.newInstance();
            else if (chat.Type == 51)
                fragment = MomentsPlayMediaFragment.newInstance(nagId, chat);
            else if (chat.Type == 14 || chat.Type == 11 || chat.Type == 70)
                fragment = AutoplayMediaFragment.newInstance(nagId, chat);
            else if (chat.Type == 1 && chat.CashPoints > 0)
                fragment = AutoplayGiftFragment.newInstance(nagId, chat);
            else
                fragment = AutoplayADFragment.newInstance();
            // Every page reports back to the same callback, which drives advancing and progress.
            fragment.setPlayStateCallback(stateCallback);
            return fragment;
        }
    }

    public static void goPlay(Context context, long[] ids) {
        // A nagId of 0 is passed, and "isMoment" is left unset, so onCreate treats it as false.
        goPlay(context, 0L, ids);
    }

    public static void goPlay(Context context, Long nagId, long[] ids) {
        Intent intent = new Intent(context, AutoPlayActivity.class);
        intent.putExtra("nagId", nagId);
        intent.putExtra("ids", ids);
        context.startActivity(intent);
    }

    public static void goPlayMoment(Context context, long[] ids, boolean isMoment) {
        // Always starts at the first item.
        goPlayMomentforPosition(context, ids, 0, isMoment);
    }

    public static void goPlayMomentforPosition(Context context, long[] ids, int position, boolean isMoment) {
        Intent intent = new Intent(context, AutoPlayActivity.class);
        intent.putExtra("ids", ids);
        intent.putExtra("position", position);
        intent.putExtra("isMoment", isMoment);
        context.startActivity(intent);
    }
}
