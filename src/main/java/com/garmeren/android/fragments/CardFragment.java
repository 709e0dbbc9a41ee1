/*
 * Shows an event's chats as swipeable cards and, when the event's transfer info contains "show",
 * runs them as a timed quiz with spoken questions, coins, a give-up button and a single revive.
 * onCreateView reads the arguments and wires the views and listeners. onViewCreated fetches the
 * event, and its callback configures orientation, ads, autoplay and the question count, then calls
 * lodeData, which picks a loading path by the from argument and fills the shared list that
 * GramPageAdapter shows. Answers arrive on the bus as MoveToNextEvent, and setUserInfo keeps the
 * answered and correct id lists that drive the percentage label, the avatar blur and the ending
 * screen. Bus registration runs from onCreate to onDestroy, and network callbacks switch to the UI
 * thread before touching views or list.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVRefreshLayout;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.cupid.event.ShowPairEvent;
import com.garmeren.module.gram.GramPageAdapter;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.zorro.event.GiveupEvent;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.kiip.sdk.Kiip;

/**
 * The pager's current item is used as a direct index into list throughout, so each lookup relies
 * on list holding the cards in the same order the adapter received them.
 */
public class CardFragment extends Fragment {

    private static final String TAG = "CardFragment";

    /**
     * onCreateView replaces this with the "chatIds" argument, which only the second factory puts;
     * with the first factory it becomes null and initIndicator builds no dots.
     */
    private long[] chatIds = new long[0];
    private HVViewPager mPageView;
    private GramPageAdapter mPageAdapter;
    private Long eventId;
    /**
     * Bundle.getLong returns 0 for an absent key, so with the second factory this reads as 0.
     */
    private Long followingId;
    /**
     * Set only in the onViewCreated event callback; refreshView and onConfigurationChanged check
     * it for null, while loadTag, whenMoveToNext and the page listener read it directly.
     */
    private Event mEvent;
    /**
     * Unblurred face bitmap, kept so setUserInfo can blur it again at a strength matching the
     * current percentage.
     */
    private Bitmap userIcom;
    private JfyToggleBar jfyToggleBar;
    /**
     * Built as "lat,lng,radius" from the loaded event and passed to every command call.
     */
    private String geocode;
    private String mTag;
    private RoundedImageView userImageView;
    private FontTextView percentageTv;
    /**
     * Fraction from 0 to 1: the size of ids divided by the size of list, recomputed in
     * setUserInfo.
     */
    private double percentage = 0.0;
    /**
     * Ids of chats answered correctly; each id is added at most once because every insertion scans
     * the list first.
     */
    private List<Long> ids = new ArrayList<>();
    /**
     * Ids of chats answered at all, also kept without duplicates; once its size equals list's
     * size, setUserInfo runs the ending logic.
     */
    private List<Long> answeredIds = new ArrayList<>();
    /**
     * Gets the current chat id on every MoveToNextEvent, repeats included, so its size counts
     * answers given in this fragment rather than distinct cards.
     */
    private List<Long> continuousAnswerList = new ArrayList<>();
    private Handler handler;
    private RelativeLayout cardLayout;
    private RelativeLayout actionLayout;
    private LinearLayout indicatorLayout;
    /**
     * One dot per chat id; the selected page shows icon02 and every other page shows icon01.
     */
    private ImageView[] icons;
    private LinearLayout autoplayContainer;
    private Activity mActivity;
    private FontTextView descriptionView;
    private String command;
    private LinearLayout topAdLayout;
    private LinearLayout bottomAdLayout;
    private AdsProxy adsProxy;
    /**
     * 0 enables the toggle bar and the command path, 1 loads through LikeProxy, and 2 loads the
     * given chatIds and shows the action and indicator views.
     */
    private int from;
    private HVRefreshLayout cardRefresh;
    private List<Chat> list;
    private int scrollPageNum;
    private FontTextView giveupTv;
    private LinearLayout giveupLayout;
    private CustomizeProgressbar progress;
    private FontTextView reviveTv;
    private RelativeLayout endingPageLayout;
    private FontTextView coins;
    /**
     * Set by a revive click and consumed by the countdown listener when progress reaches 0, so the
     * next countdown end moves to the following question.
     */
    private boolean isReVive = false;
    /**
     * Running sum of Points from correctly answered quiz questions, passed along with every
     * QuizContinueEvent and setCountdown call.
     */
    private int obtainedCoins = 0;
    /**
     * Question count parsed from "qb_count"; a value equal to the current item plus one marks the
     * last question.
     */
    private int qbcCount = 0;
    /**
     * Recreated by each ttsQuestion call, stopped in onStop and shut down in onDestroy.
     */
    private TextToSpeech tts = null;
    /**
     * Set when revive is pressed on the last question, so the give-up post scheduled after a wrong
     * answer is skipped.
     */
    private boolean lastIsReview = false;
    /**
     * The revive button is shown only while this is below 1, which allows one revive per fragment.
     */
    private int reviveTimes = 0;
    /**
     * Counts setUserInfo calls made on the last page after all cards are answered; the ending
     * screen opens only when it reaches exactly 1.
     */
    private int endingTimes = 0;
    /**
     * Reward chosen at random in showDialog; it is not cleared when a dialog closes, so until a
     * new fetch returns, the claim button uses the previously chosen chat.
     */
    private Chat diamond;

    /**
     * Arguments go into the Bundle so they survive fragment recreation; mActivity is not stored
     * there, but onAttach and onCreate assign it again.
     */
    public static CardFragment newInstance(Activity activity, Long eventId, long followingId, int from) {
        CardFragment fragment = new CardFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putLong("followingId", followingId);
        bundle.putInt("from", from);
        fragment.setArguments(bundle);
        fragment.mActivity = activity;
        return fragment;
    }

    /**
     * Puts no followingId, so it reads back as 0, and puts the chat ids that drive the indicator
     * and the from-2 loading path.
     */
    public static CardFragment newInstance(Activity activity, int from, Long eventId, long[] chatIds) {
        CardFragment fragment = new CardFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putLongArray("chatIds", chatIds);
        bundle.putInt("from", from);
        fragment.mActivity = activity;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the activity passed to the factory with the one the fragment is actually
        // attached to.
        mActivity = getActivity();
        // Registering for bus events here is matched by unregistering in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context config) {
        super.onAttach(config);
        // onAttach runs before onCreate, so mActivity is already set when a factory activity is
        // absent.
        if (config instanceof Activity) {
            mActivity = (Activity) config;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_card, container, false);
        eventId = getArguments().getLong("eventId");
        // May be null here; every later use of chatIds in this class reads this value.
        chatIds = getArguments().getLongArray("chatIds");
        followingId = getArguments().getLong("followingId");
        from = getArguments().getInt("from", 0);
        // Kiip is initialised only when a key is configured, using the application context of the
        // attached activity.
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            Kiip.init(this.mActivity.getApplication(), AppConfiguration.get().androidKiipKey, AppConfiguration.get().androidKiipSecret);
        }
        giveupLayout = (LinearLayout) view.findViewById(R.id.giveup_layout);
        progress = (CustomizeProgressbar) view.findViewById(R.id.trim_progress);
        coins = (FontTextView) view.findViewById(R.id.coins_num);
        giveupTv = (FontTextView) view.findViewById(R.id.giveup_tv);
        reviveTv = (FontTextView) view.findViewById(R.id.revive_tv);
        handler = new Handler();
        endingPageLayout = (RelativeLayout) view.findViewById(R.id.ending_page_layout);
        autoplayContainer = (LinearLayout) view.findViewById(R.id.autoplay_container);
        descriptionView = (FontTextView) view.findViewById(R.id.channel_description);
        actionLayout = (RelativeLayout) view.findViewById(R.id.card_action);
        userImageView = (RoundedImageView) view.findViewById(R.id.card_userImageView);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.indicator_layout);
        percentageTv = (FontTextView) view.findViewById(R.id.card_percentage_tv);
        cardLayout = (RelativeLayout) view.findViewById(R.id.card_layout);
        // Only the fixed-chat-id mode shows the action panel with avatar and percentage, and the
        // page dots.
        if (from == 2) {
            actionLayout.setVisibility(View.VISIBLE);
            indicatorLayout.setVisibility(View.VISIBLE);
        }
        topAdLayout = (LinearLayout) view.findViewById(R.id.ad_container_top);
        bottomAdLayout = (LinearLayout) view.findViewById(R.id.ad_container_bottom);
        list = new ArrayList<>();
        cardRefresh = (HVRefreshLayout) view.findViewById(R.id.card_refresh);
        mPageView = (HVViewPager) view.findViewById(R.id.pager_view);
        // The adapter gets the pager and eventId up front; its data arrives later through
        // appendData once lodeData's callbacks complete.
        mPageAdapter = new GramPageAdapter(mPageView, mActivity, eventId);
        mPageView.setAdapter(mPageAdapter);
        // Keeps three pages on each side of the current one alive, so their content is not rebuilt
        // on nearby swipes.
        mPageView.setOffscreenPageLimit(3);
        jfyToggleBar = (JfyToggleBar) view.findViewById(R.id.jfy_toggle_bar);
        // The tag bar exists only in from-0 mode; choosing a tag stores it in mTag and reloads the
        // list through loadTag.
        if (from == 0) {
            jfyToggleBar.initView();
            jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
                @Override
                public void callback(String tag) {
                    mTag = tag;
                    loadTag(tag);
                }
            });
        }

        final HVViewPager.OnPageChangeListener listener = new HVViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int pos, float v, int i1) {
                scrollPageNum = pos;
                Log.e(TAG, "onPageScrolled: ======" + pos);
            }

            @Override
            public void onPageSelected(int pos) {
                // Starts the newly selected page's content through the adapter, then resets every
                // dot and highlights the one at pos; pos indexes icons directly, one dot per chat
                // id.
                mPageAdapter.start(pos);
                if (null != icons) {
                    if (icons.length > 0) {
                        for (int i = 0; i < icons.length; i++) {
                            icons[i].setImageResource(R.mipmap.icon01);
                        }
                        icons[pos].setImageResource(R.mipmap.icon02);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // On states 0 and 1 the current card's answers are reloaded from the server; in
                // quiz mode give up appears past the first question and the question is spoken,
                // e.g. current item 2 speaks the question string, then "3," and the card's title.
                if (i == 0 || i == 1) {
                    if (list.size() > 0) {
                        setUserInfo(list.get(mPageView.getCurrentItem()), 0, 0);
                    }
                    if (mEvent.hasTransferInfo("show")) {
                        if (mPageView.getCurrentItem() != 0) {
                            giveupTv.setVisibility(View.VISIBLE);
                        }
                        if (list.size() > 0) {
                            ttsQuestion(mActivity.getString(R.string.question) + (mPageView.getCurrentItem() + 1) + "," + list.get(mPageView.getCurrentItem()).Title.toString());
                        }
                        Log.e(TAG, "=======++++++++" + mPageView.getCurrentItem());
                    }
                }
                if (mPageView.getCurrentItem() == 0) {
                    Log.e(TAG, "=======++++++++" + mPageView.getCurrentItem());
                }
            }
        };
        mPageView.addOnPageChangeListener(listener);

        // A pull refresh reloads through refreshView, which does nothing until the event has
        // loaded.
        cardRefresh.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView(true);
            }
        });

        // Runs before any data loads because the dots depend only on chatIds from the arguments.
        initIndicator();
        if (mActivity != null) {
            // Applies the layout for the current orientation right away; later changes arrive
            // through onConfigurationChanged.
            setConfigChange(mActivity.getResources().getConfiguration());
        }
        // Give up stops any speech and posts a continue event of kind 2 with the current card and
        // the coins earned so far.
        giveupTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tts != null) {
                    tts.stop();
                }
                EventBus.getBus().post(new QuizContinueEvent(2, list.get(mPageView.getCurrentItem()), obtainedCoins));
            }
        });
        // On the last question (qbcCount 5 with current item 4), revive posts kind 3 right away
        // and sets lastIsReview so the pending wrong-answer timer posts nothing; otherwise it only
        // hides the button and sets isReVive for the countdown listener to act on.
        reviveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tts != null) {
                    tts.stop();
                }
                if (qbcCount == (mPageView.getCurrentItem() + 1)) {
                    isReVive = true;
                    lastIsReview = true;
                    EventBus.getBus().post(new QuizContinueEvent(3, list.get(mPageView.getCurrentItem()), obtainedCoins));
                } else {
                    isReVive = true;
                    reviveTv.setVisibility(View.GONE);
                }
                // Counted in both branches, so the button will not reappear after a later wrong
                // answer.
                reviveTimes++;
            }
        });
        // After a revive, the finished countdown moves on to the next question
        progress.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                // Progress 0 marks the end of a countdown; the listener moves on only when a
                // revive is pending.
                if (progress == 0) {
                    if (isReVive) {
                        // Stays on the current page when it is already the last question, but
                        // still restarts the countdown there.
                        if ((mPageView.getCurrentItem() + 1) < qbcCount) {
                            mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                        }
                        // Reads the current item after the move, so the countdown is started for
                        // the new card; clearing isReVive afterwards keeps later countdown ends
                        // from moving on again.
                        mPageAdapter.setCountdown(true, list.get(mPageView.getCurrentItem()).ID, obtainedCoins);
                        isReVive = false;
                    }

                }
            }
        });
        return view;
    }

    /**
     * Shows the event description, then fetches the signed-in user's profile; ads are inserted
     * only when that profile was not created today.
     */
    private void configAds(Event event) {

        if (!TextUtils.isEmpty(event.Description)) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(event.Description + "");
        }

        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            String top = mEvent.getTransferInfo("topAds");
                            // "0" in the event turns a slot off, "1" turns it on, and anything
                            // else falls back to the app-wide setting; e.g. an empty value with
                            // topAds set to 1 shows the top ad.
                            if (!"0".equals(top) && (AppConfiguration.get().topAds == 1 || "1".equals(top))) {
                                topAdLayout.setVisibility(View.VISIBLE);
                                adsProxy = new AdsProxy();
                                adsProxy.insertAds(mActivity, topAdLayout, 2);
                            }
                            String bottom = mEvent.getTransferInfo("bottomAds");
                            if (!"0".equals(bottom) && (AppConfiguration.get().bottomAds == 1 || "1".equals(bottom))) {
                                bottomAdLayout.setVisibility(View.VISIBLE);
                                adsProxy = new AdsProxy();
                                adsProxy.insertAds(mActivity, bottomAdLayout, 2);
                            }
                        }
                        // Quiz mode hides both ad slots even if they were just inserted.
                        if (mEvent.hasTransferInfo("show")) {
                            topAdLayout.setVisibility(View.GONE);
                            bottomAdLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one 20x20-pixel dot per chat id with a 50-pixel right margin and its index as tag,
     * then highlights the first page.
     */
    private void initIndicator() {
        if (null != chatIds) {
            icons = new ImageView[chatIds.length];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = new ImageView(mActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                params.setMargins(0, 0, 50, 0);
                icons[i].setLayoutParams(params);
                indicatorLayout.addView(icons[i]);
                icons[i].setImageResource(R.mipmap.icon01);
                icons[i].setTag(i);
            }
            icons[0].setImageResource(R.mipmap.icon02);
        }
    }

    private void refreshView(boolean refresh) {
        // Does nothing for a false flag or before onViewCreated's callback has stored the event.
        if ((!refresh) || (this.mEvent == null)) {
            return;
        }
        lodeData(this.followingId, this.mEvent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Loads the event again from the proxy; ret must be 1 and the event present before any
        // state is set.
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if ((ret != 1) || (event == null))
                    return;
                // The fragment may have lost its activity by the time the response arrives, and
                // every later step needs it.
                if (mActivity == null)
                    return;
                mEvent = event;
                geocode = event.getLat() + "," + event.getLng() + "," + event.Radius;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mEvent.hasTransferInfo("show")) {
                            // Quiz mode turns off swiping, so pages change only through the answer
                            // timers and the revive countdown.
                            mPageView.noScroll(true);
                        }
                        // A timelineStyle of "2" makes both the refresh gesture and the pager
                        // swipe vertical; any other value, or none, makes them horizontal.
                        if ("2".equals(mEvent.getTransferInfo("timelineStyle"))) {
                            cardRefresh.setOrient(HVRefreshLayout.Orient.VERTICAL);
                            mPageView.setSwipeOrient(2);
                        } else {
                            cardRefresh.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
                            mPageView.setSwipeOrient(1);
                        }
                        // The adapter receives the event before lodeData appends any chats.
                        mPageAdapter.setEvent(mEvent);
                        lodeData(followingId, mEvent);
                        jfyToggleBar.setData(mEvent);
                        configAds(mEvent);
                        configAutoPlayView(mEvent);
                        if (mEvent.hasTransferInfo("qb_count")) {
                            // Parsed with Integer.parseInt, so a non-numeric value throws
                            // NumberFormatException; without the key qbcCount stays 0 and no page
                            // counts as the last question.
                            qbcCount = Integer.parseInt(mEvent.getTransferInfo("qb_count"));
                        }
                        if (mEvent.hasTransferInfo("show")) {
                            giveupLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }


    /**
     * Adds an autoplay strip when the event has "iPlay" or "nagList"; its button plays only the
     * current card, passed as a one-element id array.
     */
    private void configAutoPlayView(Event event) {
        if (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList")) {
            autoplayContainer.setVisibility(View.VISIBLE);
            AutoplayView view = new AutoplayView(mActivity);
            view.getContentView();
            view.setData(event);
            autoplayContainer.addView(view.getContentView());
            view.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list.size() > 0) {
                        long[] chatids = new long[1];
                        chatids[0] = list.get(mPageView.getCurrentItem()).getId();
                        AutoPlayActivity.goPlay(mActivity, chatids);
                    }
                }
            });
        }
    }

    private void lodeData(long followingId, Event event) {
        // Liked chats for followingId are kept only when their Type is 14; the list is replaced,
        // handed to the adapter, and the first page starts after a delay.
        if (from == 1) {
            LikeProxy.getInstance().getChatsFromServer(followingId, event.ID, null, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    // An empty or failed response leaves list and the refresh spinner as they
                    // were.
                    if (ret == 1 && chats.size() > 0) {
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.clear();
                                for (int i1 = 0; i1 < chats.size(); i1++) {
                                    if (chats.get(i1).Type == 14) {
                                        list.add(chats.get(i1));
                                    }
                                }
                                mPageAdapter.appendData(list);
                                startFirst();
                                cardRefresh.setRefreshing(false);
                            }
                        });

                    }
                }
            });
        } else if (from == 2) {
            // Each id triggers its own getChat call, and each card is added in the order the
            // callbacks run on the UI thread, so list order may differ from chatIds.
            list.clear();
            for (int i = 0; i < chatIds.length; i++) {
                ChatProxy.getInstance().getChat(chatIds[i], true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    list.add(chat);
                                    // All requested chats have arrived
                                    if (list.size() == chatIds.length) {
                                        // Loads the face of the account that owns the
                                        // last-arriving chat and shows it at full blur (100) until
                                        // setUserInfo sets a strength from the percentage.
                                        UserProxy.getInstance().getProfile(chat.AccountID, true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), userImageView.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                            @Override
                                                            public void handleBitmap(Bitmap bitmap) {
                                                                userIcom = bitmap;
                                                                Bitmap blur = ImageUtil.blurImage(userIcom, 100, false);
                                                                if (mActivity != null)
                                                                    userImageView.setImageBitmap(blur);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                        mPageAdapter.appendData(list);
                                        cardRefresh.setRefreshing(false);
                                        // setUserInfo with type 0 fetches comments asynchronously,
                                        // so its percentage is computed after the reset of ids
                                        // below has already run.
                                        setUserInfo(list.get(mPageView.getCurrentItem()), 0, 0);
                                        ids.clear();
                                        percentage = 0.0;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Any other from value fetches the event again, then runs the plain ":" command with
            // the geocode and the event's QB count; on ret 1 list is replaced by the returned
            // chats.
            EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventProxy.getInstance().command(eventId, ":", geocode, null, null, mEvent.getQBCount(), false, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        list.clear();
                                                        list.addAll(chats);
                                                        mPageAdapter.appendData(list);
                                                        cardRefresh.setRefreshing(false);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    /**
     * Normalises the tag to start with ":", e.g. "news" becomes ":news", ":news" stays as is, and
     * null becomes ":"; mEvent must be loaded because its QB count goes into the request.
     */
    public void loadTag(String tag) {
        if (tag != null) {
            if (tag.startsWith(":")) {
                command = tag;
            } else {
                command = ":" + tag;
            }
        } else {
            command = ":";
        }
        EventProxy.getInstance().command(eventId, command, geocode, null, null, mEvent.getQBCount(), false, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On ret 1 the list is replaced with the command's chats and the spinner
                        // stops; other results leave the old cards.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    list.clear();
                                    list.addAll(chats);
                                    mPageAdapter.appendData(list);
                                    cardRefresh.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the first page one second after the data is appended; the adapter check covers a
     * fragment whose view was never created.
     */
    private void startFirst() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mPageAdapter) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != mPageAdapter) {
            // Restarts the page in view, whose playback onPause paused.
            mPageAdapter.start(mPageView.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mPageAdapter) {
            mPageAdapter.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so the bus stops calling this fragment after it is
        // destroyed.
        EventBus.getBus().unregister(this);
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * Otto calls this for each MoveToNextEvent posted on the shared bus while the fragment is
     * registered.
     */
    @Subscribe
    public void whenMoveToNext(MoveToNextEvent event) {
        if (event != null) {
            if (list != null && list.size() > 0) {
                // Records the current card, not event.chatId, so the count grows even for answers
                // from other pages.
                continuousAnswerList.add(list.get(mPageView.getCurrentItem()).getId());
                if (mEvent.hasTransferInfo("Landing")) {
                    // A Landing of 0 is skipped, which keeps the modulo below from dividing by
                    // zero; with 3, the dialog opens after the 3rd, 6th and so on answers, except
                    // on the last page.
                    if (Integer.parseInt(mEvent.getTransferInfo("Landing")) != 0) {
                        if (continuousAnswerList.size() % Integer.parseInt(mEvent.getTransferInfo("Landing")) == 0) {
                            if (list.size() - 1 != mPageView.getCurrentItem()) {
                                showDialog();
                            }
                        }
                    }
                }
                if (!mEvent.hasTransferInfo("show")) {
                    // Outside quiz mode the answer is scored locally from selectLocation, and the
                    // pager advances 1.5 seconds later.
                    setUserInfo(list.get(mPageView.getCurrentItem()), 1, event.selectLocation);
                }
                if (mEvent.hasTransferInfo("show")) {
                    // Quiz handling applies only when the answer belongs to the card in view.
                    if (event.chatId == list.get(mPageView.getCurrentItem()).ID) {
                        // The progress bar is used as an invisible 5-second timer: all its colours
                        // are transparent and it is restarted for every answer.
                        progress.setVisibility(View.VISIBLE);
                        progress.setOutLineColor(Color.TRANSPARENT);
                        progress.setInCircleColor(Color.TRANSPARENT);
                        progress.setProgressColor(Color.TRANSPARENT);
                        progress.setProgressLineWidth(1);
                        progress.setOutLineWidth(1);
                        progress.setTimeMillis(5000);
                        progress.reStart();
                        if (event.correctAnswer == true) {
                            if (tts != null) {
                                tts.stop();
                            }
                            ttsQuestion(mEvent.getTransferInfo("answerRight"));
                            // Points is added as an int cast, so fractional points are dropped
                            // from the running total.
                            obtainedCoins = (int) (obtainedCoins + list.get(mPageView.getCurrentItem()).Points);
                            coins.setText(obtainedCoins + "");
                            // A correct last answer finishes the quiz with a kind-3 continue event
                            // after 5 seconds.
                            if (qbcCount == (mPageView.getCurrentItem() + 1)) {
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getBus().post(new QuizContinueEvent(3, list.get(mPageView.getCurrentItem()), obtainedCoins));
                                    }
                                }, 5000);
                            } else {
                                // Before moving on, give up and revive are hidden and the bar
                                // flashes green for the 5-second delay.
                                giveupTv.setVisibility(View.GONE);
                                reviveTv.setVisibility(View.GONE);
                                giveupLayout.setBackgroundColor(Color.GREEN);
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        giveupLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.back));
                                        giveupTv.setVisibility(View.VISIBLE);
                                        // The countdown is started for the page reached after the
                                        // move, since the current item is read after
                                        // setCurrentItem.
                                        mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                                        mPageAdapter.setCountdown(false, list.get(mPageView.getCurrentItem()).ID, obtainedCoins);
                                    }
                                }, 5000);
                            }
                        } else {
                            if (tts != null) {
                                tts.stop();
                            }
                            ttsQuestion(mEvent.getTransferInfo("answerWrong"));
                            if (qbcCount == (mPageView.getCurrentItem() + 1)) {
                                // Revive is offered only while it has not been used, on the last
                                // question as well as earlier ones.
                                if (reviveTimes < 1) {
                                    reviveTv.setVisibility(View.VISIBLE);
                                }
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Revive pressed on the last question within these 5
                                        // seconds sets lastIsReview and stops this give-up post.
                                        if (!lastIsReview) {
                                            EventBus.getBus().post(new QuizContinueEvent(2, list.get(mPageView.getCurrentItem()), obtainedCoins));
                                        }
                                    }
                                }, 5000);
                            } else {
                                // Earlier questions have no automatic move on a wrong answer; the
                                // revive click sets isReVive and the countdown listener then
                                // advances when progress reaches 0.
                                if (reviveTimes < 1) {
                                    reviveTv.setVisibility(View.VISIBLE);
                                }
                            }
                            // Give up is hidden after every wrong answer, so revive is the only
                            // button left.
                            giveupTv.setVisibility(View.GONE);
                        }
                    }
                } else {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                        }
                    }, 1500);
                }

            }
        }
    }

    @Subscribe
    public void setGiveUpBar(GiveupEvent event) {
        if (event != null) {
            // Any non-null GiveupEvent hides the give-up button.
            giveupTv.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a full-width bottom dialog whose reward is loaded from the channel in "irc"; claiming
     * sends a comment referencing the chosen chat.
     */
    private void showDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.receive_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x = 0;
        // A y offset equal to the display height together with full width places the dialog at the
        // bottom of the screen.
        attributes.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(attributes);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        RoundedImageView closeBtn = (RoundedImageView) view.findViewById(R.id.close_btn);
        RoundedImageView pointImage = (RoundedImageView) view.findViewById(R.id.point_image);
        final FontTextView number = (FontTextView) view.findViewById(R.id.number_receive_dialog);
        Button button = (Button) view.findViewById(R.id.receive_btn);
        Random random = new Random();
        if (mEvent.hasTransferInfo("irc")) {
            // Long.parseLong throws NumberFormatException on a non-numeric "irc" value.
            final Long ircId = Long.parseLong(mEvent.getTransferInfo("irc"));
            // Pick a random reward from the configured channel
            EventProxy.getInstance().command(ircId, ":", null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (ret == 1) {
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(()-> {
                            if (null != chats) {
                                if (chats.size() > 0) {
                                    // nextInt(size) returns 0 to size-1, so any returned chat may
                                    // be picked; an empty list leaves diamond and the number text
                                    // unchanged.
                                    int nextInt = random.nextInt(chats.size());
                                    diamond = chats.get(nextInt);
                                    number.setText(diamond.Points + "");
                                }
                            }
                        });
                    }

                }
            });

        }
        // A freeClaimType of 24 swaps the reward image to the diamond icon.
        if (AppConfiguration.get().freeClaimType == 24) {
            pointImage.setImageResource(R.mipmap.cobe_diamond);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a reward has been chosen, the claim button does nothing and the dialog
                // stays open.
                if (diamond == null) {
                    return;
                }
                final List<NameValue> list = NameValue.list();
                // The local list hides the card list field inside this listener; it only carries
                // the reference id parameter.
                list.add(new NameValue("referenceid", diamond.ID));
                CommentProxy.getInstance().sendComment(diamond.FollowingID, diamond.ID, 6, 23, list, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        CLog.e("TAG", "=======领取成功=======");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The points refresh is posted on the UI thread once the comment
                                // callback returns.
                                EventBus.getBus().post(new UpDateActionBarPoints(true));
                            }
                        });
                    }
                });
                // The dialog closes right away and does not wait for the claim request to finish.
                dialog.dismiss();
            }
        });
    }

    // Type 0 rebuilds the answered/correct sets from the server comments, otherwise from the local selection
    private void setUserInfo(final Chat chat, int type, int selectLocation) {
        // Called with null it does nothing, so neither list nor percentage changes.
        if (chat == null) {
            return;
        }
        if (type == 0) {
            // Requests the chat's comments, passing whether the signed-in account owns the chat;
            // the result rebuilds answeredIds and ids for this card.
            CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> comments) {
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (comments.size() > 0) {
                                    for (int c = 0; c < comments.size(); c++) {
                                        // Math.abs makes a comment whose account id is the negated
                                        // account id count as the user's own.
                                        if (Math.abs(comments.get(c).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                            int flog = 0;
                                            for (int j = 0; j < answeredIds.size(); j++) {
                                                if (chat.getId() == answeredIds.get(j)) {
                                                    flog = 1;
                                                }
                                            }
                                            if (flog == 0) {
                                                answeredIds.add(chat.getId());
                                            }
                                            for (int j = 0; j < comments.size(); j++) {
                                                // A type-50 comment by the user whose Message parses
                                                // to the chat's PhotoID marks the card correct; a
                                                // non-numeric Message throws NumberFormatException.
                                                if (comments.get(j).CommentType == 50 && Math.abs(comments.get(j).AccountID) == AppConfiguration.get().ACCOUNT_ID && (chat.PhotoID == Integer.parseInt(comments.get(j).Message))) {
                                                    if (ids.size() > 0) {
                                                        int flog2 = 0;
                                                        for (int k = 0; k < ids.size(); k++) {
                                                            if (chat.getId() == ids.get(k)) {
                                                                flog2 = 1;
                                                            }
                                                        }
                                                        if (flog2 == 0) {
                                                            ids.add(chat.getId());
                                                        }
                                                    } else {
                                                        ids.add(chat.getId());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // E.g. 3 correct of 4 cards gives 0.75, shown as "75.0%\nCorrect";
                                // 0 uses the literal "0%" text because "#.0" would print ".0".
                                percentage = ids.size() / (double) list.size();
                                DecimalFormat df = new DecimalFormat("#.0");
                                percentageTv.setText(percentage != 0.0 ? (df.format(percentage * 100) + "%\nCorrect") : ("0%\nCorrect"));
                                if (userIcom != null) // the face blurs itself when it comes
                                    userImageView.setImageBitmap(ImageUtil.blurImage(userIcom, (100 - (int) (percentage * 100)) / 2 + 1, false));
                                if (list.size() == answeredIds.size()) {
                                    // For the APP value compared here, finishing all cards posts a
                                    // pair event with card and correct counts instead of opening
                                    // the ending screen.
                                    if ("livecupid".equals(AppConfiguration.get().APP)) {
                                        EventBus.getBus().post(new ShowPairEvent(list.size(), ids.size(), Math.abs(AppConfiguration.get().ACCOUNT_ID), chat.AccountID, chat.ReferenceID));
                                    } else {
                                        // Any earlier page resets the counter; on the last page
                                        // the first call makes it 1 and opens the ending screen,
                                        // then it goes to 2, so later calls from scroll state
                                        // changes do not reopen it.
                                        if (mPageView.getCurrentItem() < list.size() - 1) {
                                            endingTimes = 0;
                                        } else endingTimes++;
                                        if (((mPageView.getCurrentItem() + 1) == list.size()) && endingTimes == 1) {
                                            ContainerActivity.go(mActivity, 24, mEvent.Points, eventId, list.get(mPageView.getCurrentItem()).getId(), 1);
                                            endingTimes++;
                                        }
                                    }

                                }
                            }
                        });
                    }
                }
            });

        } else {
            // A local answer is correct when the selected location equals the chat's PhotoID; the
            // card is counted as answered either way.
            if (selectLocation == chat.PhotoID) {
                if (ids.size() > 0) {
                    int flog = 0;
                    for (int k = 0; k < ids.size(); k++) {
                        if (chat.getId() == ids.get(k)) {
                            flog = 1;
                        }
                    }
                    if (flog == 0) {
                        ids.add(chat.getId());
                    }
                } else {
                    ids.add(chat.getId());
                }
            }
            // Same formula as the server path: with 2 correct out of 5 cards it shows
            // "40.0%\nCorrect" and blurs the face at radius 31.
            percentage = ids.size() / (double) list.size();
            DecimalFormat df = new DecimalFormat("#.0");
            percentageTv.setText(percentage != 0.0 ? (df.format(percentage * 100) + "%\nCorrect") : ("0%\nCorrect"));
            if (userIcom != null) // the face blurs itself when it comes
                userImageView.setImageBitmap(ImageUtil.blurImage(userIcom, (100 - (int) (percentage * 100)) / 2 + 1, false));
            if (answeredIds.size() > 0) {
                int flog = 0;
                for (int k = 0; k < answeredIds.size(); k++) {
                    if (chat.getId() == answeredIds.get(k)) {
                        flog = 1;
                    }
                }
                if (flog == 0) {
                    answeredIds.add(chat.getId());
                }
            } else {
                answeredIds.add(chat.getId());
            }
            // Same ending rule as the server path: all cards answered, then either the pair event
            // or a single ending screen on the last page.
            if (list.size() == answeredIds.size()) {
                if ("livecupid".equals(AppConfiguration.get().APP)) {
                    EventBus.getBus().post(new ShowPairEvent(list.size(), ids.size(), Math.abs(AppConfiguration.get().ACCOUNT_ID), chat.AccountID, chat.ReferenceID));
                } else {
                    if (mPageView.getCurrentItem() < list.size() - 1) {
                        endingTimes = 0;
                    } else endingTimes++;
                    if (((mPageView.getCurrentItem() + 1) == list.size()) && endingTimes == 1) {
                        ContainerActivity.go(mActivity, 24, mEvent.Points, eventId, list.get(mPageView.getCurrentItem()).getId(), 1);
                        endingTimes++;
                    }
                }

            }


        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the orientation layout and reloads the data once the event has been fetched.
        setConfigChange(newConfig);
        if (null != mEvent) {
            lodeData(followingId, mEvent);
        }
    }

    public void setConfigChange(Configuration newConfig) {
        // Only the fixed-chat-id layout reacts to orientation; other modes keep the XML layout.
        if (from == 2) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape puts the card area and the action panel side by side, each half the
                // screen width and the full screen height, with the percentage centred below the
                // avatar.
                RelativeLayout.LayoutParams cardlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                cardlayoutParams.addRule(RelativeLayout.ABOVE, bottomAdLayout.getId());
                cardLayout.setLayoutParams(cardlayoutParams);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, cardLayout.getId());
                actionLayout.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams paramsUserImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                paramsUserImageView.addRule(RelativeLayout.BELOW, userImageView.getId());
                percentageTv.setLayoutParams(paramsUserImageView);
                percentageTv.setGravity(Gravity.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
                // Width and height are set on the params just attached, replacing the MATCH_PARENT
                // values passed to the constructor.
                layoutParams1.width = SystemUtil.getScreenWidth(mActivity) / 2;
                layoutParams1.height = SystemUtil.getScreenHeight(mActivity);

                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
                layoutParams2.width = SystemUtil.getScreenWidth(mActivity) / 2;
                layoutParams2.height = SystemUtil.getScreenHeight(mActivity);
            } else {

                // Portrait stacks the action panel on top with 10dp margins, puts the percentage
                // to the right of the avatar, and fits the card area between the panel and the
                // bottom ad.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.topMargin = Util.dip2px(mActivity, 10);
                params2.bottomMargin = Util.dip2px(mActivity, 10);
                actionLayout.setLayoutParams(params2);
                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams3.addRule(RelativeLayout.RIGHT_OF, userImageView.getId());
                layoutParams3.topMargin = Util.dip2px(mActivity, 40);
                layoutParams3.leftMargin = Util.dip2px(mActivity, 5);
                percentageTv.setLayoutParams(layoutParams3);

                RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams0.addRule(RelativeLayout.ABOVE, bottomAdLayout.getId());
                layoutParams0.addRule(RelativeLayout.BELOW, actionLayout.getId());
                cardLayout.setLayoutParams(layoutParams0);

            }
        }
    }

    /**
     * Each call shuts down the previous engine and creates a new one; the text is spoken only
     * after init succeeds. Missing or unsupported language data shows a toast instead.
     */
    private void ttsQuestion(final String question) {
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // A failed engine init shows nothing and speaks nothing.
                if (status == TextToSpeech.SUCCESS) {
                    // The device's default locale decides the voice; the two language failures
                    // show toasts instead of speaking.
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    } else {
                        tts.speak(question, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }

    /**
     * Speech stops when the fragment is no longer visible; the last engine is shut down in
     * onDestroy.
     */
    @Override
    public void onStop() {
        if (tts != null) {
            tts.stop();
        }
        super.onStop();
    }
}
