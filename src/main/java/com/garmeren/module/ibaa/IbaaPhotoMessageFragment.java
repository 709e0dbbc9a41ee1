/*
 * Shows a full-screen dialog that pages through chat entries of one event in an HVViewPager, reads
 * entries aloud with a shared TextToSpeech engine, and turns pages on its own. show checks the
 * record permission on API 23 and up, then executeShow fills the fields and commits the dialog.
 * onCreate starts the speech engine, and its init callback loads the event and fills the pager,
 * either from the caller's list or from a server command. Speech progress and page changes drive a
 * Handler that posts nextPageRunnable: 500 ms after an utterance ends, or 10 s when nothing is
 * being spoken.
 */
package com.garmeren.module.ibaa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.HVViewPager;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IbaaPhotoMessageFragment extends DialogFragment {

    /**
     * source_type values: 2 loads the caller's list and jumps to the tapped chat; any other value,
     * such as 1, rebuilds the list from the event command in getEvent(Long).
     */
    public static final int AUTOPLAY_CHANNELID = 1, AUTOPLAY_CHATLIST = 2;
    private static final String TAG = IbaaPhotoMessageFragment.class.getSimpleName();
    private IbaaPhotoMessageAdapter adapter;
    /**
     * Event ID used by both loading paths and passed to the adapter.
     */
    private Long mEventId;

    /**
     * Pager entries; executeShow may put the caller's list here by reference, so clearing it in
     * getEvent(Long) also empties the caller's list.
     */
    private List<Chat> entryList = new ArrayList<>();

    /**
     * Created in onCreate and shut down in onDestroy; being static, it is reachable from outside
     * this instance.
     */
    public static TextToSpeech tts;
    /**
     * Last setLanguage result from the init callback; it stays 0 if init fails or has not yet
     * finished.
     */
    public static int mResult = 0;

    /**
     * Set true in onCreateView; when false, each page selection schedules a page turn after 10 s
     * instead of waiting for speech to end.
     */
    public static boolean isSpeak;

    private Chat mChat;

    /**
     * Pager position of the tapped chat, set in getEvent(); reset to 0 for each new view.
     */
    public static int index;

    /**
     * ID of the chat the pager opened on: either the tapped chat or the first entry loaded by the
     * command.
     */
    public static long mId;
    /**
     * ID of the entry on the selected page, updated in onPageSelected before the adapter is
     * refreshed.
     */
    public static long mPositionID;

    private int source_type = AUTOPLAY_CHATLIST;

    private HVViewPager mPageView;

    /**
     * Reset to true for each view, and set to false once the pager first settles after a page
     * change.
     */
    public static boolean isFirstADD = true;

    public static boolean isLinking = false;

    /**
     * True between onStop and the next onStart; it keeps the utterance stop callback from
     * scheduling a page turn while the dialog is hidden.
     */
    private boolean isFragmentStop;

    /**
     * Tracks bus registration so that onDestroyView does not unregister again after whenFinsh
     * already did.
     */
    private boolean isRegistered;

    View contentView;

    /**
     * Set by executeShow; onCreate falls back to getActivity() when it is null.
     */
    private FragmentActivity mActivity;

    /**
     * On API 23 and up the dialog opens only if SystemUtil.requestRecordPermission returns true;
     * otherwise nothing is shown on this call. Older versions open it directly.
     */
    public static void show(FragmentActivity mActivity, final Long Id, final Chat chat, final List<Chat> list, int source_type) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (SystemUtil.requestRecordPermission(mActivity)) {
                executeShow(mActivity, Id, chat, list, source_type);
            }
        } else {
            executeShow(mActivity, Id, chat, list, source_type);
        }

    }

    /**
     * Fields are set on the new instance before showView, so onCreate and the load callbacks can
     * read them; a null list leaves the empty list in place.
     */
    private static void executeShow(FragmentActivity mActivity, Long Id, Chat chat, List<Chat> list, int source_type) {
        IbaaPhotoMessageFragment photoMessageFragment = new IbaaPhotoMessageFragment();
        photoMessageFragment.mEventId = Id;
        photoMessageFragment.mActivity = mActivity;
        photoMessageFragment.mChat = chat;
        photoMessageFragment.source_type = source_type;
        if (list != null) {
            photoMessageFragment.entryList = list;
        }
        photoMessageFragment.showView();
    }

    /**
     * Commits the dialog through a transaction with no transition animation, under the tag
     * popibaamessage.
     */
    private void showView() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        show(ft, "popibaamessage");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fragment_photomessage_ibaa, container, false);

        // These statics are shared by every instance, so each new view resets them rather than
        // carrying state over from an earlier dialog.
        isSpeak = true;

        isFirstADD = true;

        isLinking = false;

        index = 0;
        mPositionID = 0;

        initView(contentView);
        // Registered so that whenFinsh can close the dialog; the matching unregister happens in
        // onDestroyView or in whenFinsh.
        EventBus.getBus().register(this);
        isRegistered = true;

        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Keeps the screen on while the dialog lives; onDestroy clears the flag.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // The engine is created here, before onCreateView, so that initView can attach its
        // progress listener; loading starts only when init reports back.
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.getDefault());
                    // Chinese is the fallback; the app language then overrides it. For example, a
                    // language containing en selects English, while one with neither zh nor en
                    // keeps the Chinese result.
                    int result = tts.setLanguage(Locale.CHINESE);
                    if (SystemUtil.getLanguage(mActivity).contains("zh")) {
                        result = tts.setLanguage(Locale.CHINESE);
                    } else if (SystemUtil.getLanguage(mActivity).contains("en")) {
                        result = tts.setLanguage(Locale.ENGLISH);
                    }
                    // Missing data or an unsupported language only shows a toast; loading still
                    // continues below.
                    if (result == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    }
                    mResult = result;
                }
                // Runs whether or not init succeeded, so entries load even without speech.
                if (source_type == AUTOPLAY_CHATLIST) {
                    getEvent();
                } else {
                    getEvent(mEventId);
                }
            }
        });

    }

    private void initView(View contentView) {
        mPageView = (HVViewPager) contentView.findViewById(R.id.pager_view);
        mPageView.setSwipeOrient(1);

        // 速度同步快一点，默认指点一下时间会要比较长
        ViewPagerScroller scroller = new ViewPagerScroller(mActivity);
        scroller.initViewPagerScroll(mPageView);


        adapter = new IbaaPhotoMessageAdapter(mPageView, mActivity, mEventId);

        mPageView.setAdapter(adapter);

        // These callbacks chain speech to paging: a finished utterance turns the page, and the new
        // page's selection then stops speech and clears any queued turns.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                // Runnables posted to a Handler are messages with what 0, so this drops any
                // pending page turn while speech plays.
                handler.removeMessages(0);
            }

            @Override
            public void onDone(String s) {
                // A short pause after an utterance ends before moving to the next page.
                handler.postDelayed(nextPageRunnable, 500);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                // An interrupted utterance falls back to the 10 s turn unless the fragment has
                // stopped; onStop sets isFragmentStop before calling tts.stop, so no turn is
                // queued then.
                if (!isFragmentStop)
                    handler.postDelayed(nextPageRunnable, 10000);
            }

            @Override
            public void onError(String s) {

            }
        });

        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Clears pending turns and current speech so the old page can neither advance nor
                // keep talking over the new one.
                handler.removeMessages(0);
                tts.stop();

                // Relies on position being within entryList, the same list the adapter was given.
                mPositionID = entryList.get(position).ID;
                adapter.notifyDataSetChanged();

                if (!isSpeak) {
                    handler.postDelayed(nextPageRunnable, 10000);
                }
            }

            @Override
            @SuppressLint("LongLogTag")
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // Settling means the user or nextPageRunnable changed pages, so the first-add
                        // state ends here.
                        isFirstADD = false;
                        Log.e(TAG, "onPageScrollStateChanged------>2");
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        Log.e(TAG, "onPageScrollStateChanged------>1");
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        Log.e(TAG, "onPageScrollStateChanged------>0");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    String icmd;

    /**
     * List mode: the entries come from the caller, and the event only supplies icmd and adapter
     * data; the pager then jumps to the tapped chat.
     */
    private void getEvent() {
        EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    if (event != null) {
                        if (event.hasTransferInfo("ICMD")) {
                            icmd = event.getTransferInfo("ICMD");
                        } else {
                            icmd = ":";
                        }
                        adapter.setEvent(event);
                        // Pager changes are posted to the UI thread because they touch views from
                        // inside the proxy callback.
                        mActivity.runOnUiThread(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void run() {
                                // mChat is null when the system recreated this dialog without
                                // executeShow; the pager then stays empty.
                                if (mChat != null)
                                    mId = mChat.ID;
                                adapter.appendData(entryList);
                                if (mChat != null) {
                                    // indexOf matches through Chat.equals; both index and the
                                    // pager take this position.
                                    int position = entryList.indexOf(mChat);
                                    index = position;
                                    mPageView.setCurrentItem(position);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Channel mode: after loading the event, this sends its icmd as a command and replaces the
     * pager entries with the chats the command callback returns.
     */
    private void getEvent(final Long eventid) {
        EventProxy.getInstance().getEvent(eventid, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    if (event != null) {
                        if (event.hasTransferInfo("ICMD")) {
                            icmd = event.getTransferInfo("ICMD");
                        } else {
                            icmd = ":";
                        }
                        adapter.setEvent(event);
                        // The command is sent only when the event loaded with ret 1 and was not
                        // null.
                        EventProxy.getInstance().command(event.ID, icmd, null, null,
                                null, 20, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1)
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                                    @Override
                                                    public void run() {
                                                        // Clears before copying so that a repeated command
                                                        // does not duplicate entries; each item from getAll
                                                        // is cast to Chat.
                                                        entryList.clear();
                                                        List chats = getAll();
                                                        for (int i = 0; i < chats.size(); i++) {
                                                            entryList.add((Chat) chats.get(i));
                                                        }
                                                        // An empty result leaves mId unchanged.
                                                        if (entryList.size() > 0)
                                                            mId = entryList.get(0).ID;
                                                        adapter.appendData(entryList);
                                                    }
                                                });
                                            }
                                    }
                                });
                    }
                }
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isRegistered) {
            EventBus.getBus().unregister(this);
            isRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the keep-screen-on flag and releases the speech engine; a new dialog creates its
        // own engine in onCreate.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tts.shutdown();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; every page-turn post goes
     * through it.
     */
    Handler handler = new Handler();

    /**
     * Advances one page with smooth scrolling, which ViewPagerScroller stretches to its fixed
     * duration.
     */
    Runnable nextPageRunnable = new Runnable() {
        @Override
        public void run() {
            mPageView.setCurrentItem(mPageView.getCurrentItem() + 1, true);
        }
    };


    /**
     * Used when the fragment returns to the foreground, because onStop cleared any queued turn.
     */
    private void startAutoAdvance() {
        handler.postDelayed(nextPageRunnable, 10000);
    }


    /**
     * Scroller that ignores requested durations, so every scroll started through startScroll takes
     * mScrollDuration.
     */
    public class ViewPagerScroller extends Scroller {

        /**
         * In milliseconds; it can be changed through setScrollDuration before the next scroll.
         */
        private int mScrollDuration = 1000; // 滑动速度

        /**
         * 无参构造函数
         *
         * @param context
         */

        public ViewPagerScroller(Context context) {
            super(context);
        }

        /**
         * 有参构造函数
         *
         * @param context
         * @param interpolator
         */
        public ViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ViewPagerScroller(Context context, Interpolator interpolator,
                                 boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        /**
         * 设置速度
         *
         * @param duration
         */
        public void setScrollDuration(int duration) {
            this.mScrollDuration = duration;
        }


        /**
         * The duration argument is discarded in favour of mScrollDuration.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }
        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        /**
         * 让ViewPager滑动
         *
         * @param viewPager
         */
        public void initViewPagerScroll(HVViewPager viewPager) {
            // Replaces the private mScroller field declared on HVViewPager itself, since
            // getDeclaredField does not see superclass fields. Any failure is only printed, and
            // the pager keeps its own scroller.
            try {
                Field mScroller = HVViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                mScroller.set(viewPager, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops speech and queued page turns while the dialog is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        isFragmentStop = true;
        tts.stop();
        handler.removeMessages(0);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes only after a real stop; on the first start isFragmentStop is still false.
        if (isFragmentStop) {
            startAutoAdvance();
            isFragmentStop = false;
        }
    }

    /**
     * Bus subscriber for FinshEvent: it unregisters and clears the flag first, so onDestroyView
     * skips its own unregister, then closes the dialog.
     */
    @Subscribe
    public void whenFinsh(FinshEvent finsh) {
        EventBus.getBus().unregister(this);
        isRegistered = false;
        dismiss();

    }

}
