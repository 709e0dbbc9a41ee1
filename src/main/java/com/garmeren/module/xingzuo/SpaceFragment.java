/*
 * Shows an event's cover image, the user's point total and a falling-diamond animation, and
 * schedules a repeating broadcast alarm that drives the animation. onCreateView registers the
 * fragment on the bus and then runs the view setup, the event fetch and the points fetch. When the
 * event arrives, its transfer info fills ircInterval, ircMax and irc, and the cover is loaded. A
 * successful cover load registers the FishAlarm receiver and may start the alarm. Bus events then
 * start the diamonds (PopFishEvent), claim a reward (ObtainMeteoroliteEvent) or refresh the points
 * (UpDateActionBarPoints). The dice button can also start the alarm and the diamonds by hand.
 */
package com.garmeren.module.xingzuo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.broadcastreceiver.FishAlarm;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.linglongcat.animationview.FallingLayout;
import com.garmeren.module.linglongcat.events.PopFishEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.xingzuo.events.ObtainMeteoroliteEvent;
import com.garmeren.module.xingzuo.view.MagicProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpaceFragment extends Fragment {
    private FallingLayout mFallingLayout;
    private ImageView imageView;
    Activity mActivity;
    private RelativeLayout diamondLayout;
    /**
     * Seeded with the current time, so each fragment instance draws a different random sequence.
     */
    private Random random = new Random(System.currentTimeMillis());
    private int imageViewsSize = 0;
    private Long eventId;
    private int symbol;
    private ImageView diamondView;
    private FontTextView pointsView;
    private ImageView diamond1;
    private ImageView diamond2;
    private ImageView diamond3;
    private RoundedImageView diceBtn;
    private LinearLayout diamondGrayLayout;
    /**
     * Reference width and height whose ratio scales the usable layout width from the screen
     * height.
     */
    int w = 1920, h = 1160;
    List<Chat> chatList = new ArrayList<>();
    /**
     * The same action is used for the alarm's PendingIntent and for the receiver's IntentFilter,
     * so scheduled broadcasts reach FishAlarm.
     */
    public static String ACTION_ALARM = "com.garmeren.livebox.action_alarm";
    private FishAlarm fishAlarm = null;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the persisted "fishFlag" preference, which defaults to true; once false, a cover load
     * no longer schedules the alarm.
     */
    private boolean fishFlag = true;
    /**
     * A counter rather than a boolean; the receiver is registered only while it equals 1, which
     * means once per fragment instance.
     */
    private int fishFlag1 = 1;
    private IntentFilter mIntentFilter = null;

    private View footView;
    private LinearLayout progressBarLayout;
    MagicProgressBar progressBar;
    FontTextView textInfo;
    /**
     * Seconds between alarm broadcasts, multiplied by 1001 when scheduling; it stays null until
     * the event callback runs.
     */
    private Long ircInterval;
    private int ircMax;
    /**
     * Id passed to the command call; 0 means the event had no "irc" entry, and no diamonds are
     * created then.
     */
    private Long irc;
    /**
     * Set once the user confirms the dice dialog; from then on PopFishEvent no longer starts
     * diamonds.
     */
    private boolean isStart = false;


    /**
     * The eventId is stored as a Serializable, so a null id is kept, whereas getLong would turn it
     * into 0.
     */
    public static SpaceFragment newInstance(Long eventId, int symbol) {
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        args.putInt("symbol", symbol);
        SpaceFragment fragment = new SpaceFragment();
        fragment.setArguments(args);
        // eventId and symbol live in fields and also in the arguments bundle, so a fragment
        // restored by the system comes back with them set.
        fragment.eventId = eventId;
        fragment.symbol = symbol;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the values back from the arguments, because a fragment recreated by the system
        // gets only its Bundle and not the fields set in newInstance.
        Bundle args = getArguments();
        if (args != null) {
            eventId = (Long) args.getSerializable("eventId");
            symbol = args.getInt("symbol");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; onCreateView overwrites mActivity with getActivity()
        // in any case.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        footView = inflater.inflate(R.layout.fragment_space, container, false);
        mActivity = getActivity();
        // Registers before the fetches start, so bus events posted while they run are already
        // delivered here.
        EventBus.getBus().register(this);
        // initView must run before initData and upDataPoint, because their callbacks write into
        // imageView and pointsView.
        initView(footView);
        initData();
        upDataPoint();
        return footView;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus to match the registration in onCreateView. The receiver was
        // registered on the activity, so it is unregistered there, and only if a cover load with
        // irc created it.
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (fishAlarm != null) {
            getActivity().unregisterReceiver(fishAlarm);
            fishAlarm.unRegister();
        }
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initView(View view) {
        mFallingLayout = (FallingLayout) view.findViewById(R.id.falling_layout);
        imageView = (ImageView) view.findViewById(R.id.image_large);
        diamondLayout = (RelativeLayout) view.findViewById(R.id.diamond_layout);
        diamondView = (ImageView) view.findViewById(R.id.box_space);
        pointsView = (FontTextView) view.findViewById(R.id.points_view);
        diamond1 = (ImageView) view.findViewById(R.id.diamond_image1);
        diamond2 = (ImageView) view.findViewById(R.id.diamond_image2);
        diamond3 = (ImageView) view.findViewById(R.id.diamond_image3);
        diceBtn = (RoundedImageView) view.findViewById(R.id.restart);
        textInfo = (FontTextView) view.findViewById(R.id.text_info);
        progressBarLayout = (LinearLayout) view.findViewById(R.id.progress_bar_layout);
        progressBar = (MagicProgressBar) view.findViewById(R.id.progress_bar);

        // This preference file persists fishFlag between launches, so it is shared by the dice
        // dialog and the cover-load path.
        sharedPreferences = mActivity.getSharedPreferences("zjl", Context.MODE_PRIVATE);
        diceBtn.setOnClickListener(v -> new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.start_liuxingyu_info)
                .setPositiveButton(R.string.sure, (dialog, which) -> {
                    if (ircInterval == null) {
                        dialog.dismiss();
                        return;
                    }
                    // The action and request code 0 match the PendingIntent built in lodeCover.
                    // Both therefore resolve to the same intent, and this setRepeating replaces
                    // any earlier alarm instead of adding a second one.
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALARM);
                    PendingIntent mPendingIntent = PendingIntent.getBroadcast(mActivity, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
                    // The repeat period is ircInterval times 1001 ms, so an ircInterval of 60
                    // gives 60060 ms; ircInterval is null until initData's callback has run, so
                    // the start is ignored before that.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                            ircInterval * 1001, mPendingIntent);

                    // Storing false stops a later cover load from rescheduling over this alarm.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("fishFlag", false);
                    editor.commit();
                    isStart = true;
                    // Starts the diamonds right away rather than waiting for the first broadcast.
                    // The info text is hidden and the progress bar shown while they load.
                    craatDiamonds(irc);
                    textInfo.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.VISIBLE);

                    dialog.dismiss();
                })
                .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .show());
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The callback's inherited ret field is treated as success only when it equals 1; on any
        // other value nothing is parsed and the cover never loads.
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    // The response arrives off the UI thread, and the parsed fields are read by UI
                    // code, so parsing and the cover load are posted to it.
                    mActivity.runOnUiThread(() -> {
                        // ircInterval and ircMax are parsed from transfer info with no fallback; a
                        // missing or non-numeric entry throws here on the UI thread. A missing irc
                        // becomes 0.
                        ircInterval = Long.parseLong(event.getTransferInfo("ircInterval"));
                        ircMax = Integer.parseInt(event.getTransferInfo("ircMax"));
                        irc = event.hasTransferInfo("irc") ? Long.parseLong(event.getTransferInfo("irc")) : 0L;
                        lodeCover(event);
                    });
                }

            }
        });

    }

    /**
     * 加载封面图
     *
     * @param mEvent
     */
    private void lodeCover(Event mEvent) {
        if (mEvent != null && !TextUtils.isEmpty(mEvent.CoverUrl)) {
            // The zodiac symbol picks one image from a numbered set: a CoverUrl ending in "bg_"
            // with symbol 3 loads a name ending in "bg_3.jpg".
            String url = mEvent.CoverUrl + symbol + ".jpg";
            Picasso.with(mActivity).load(url).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // The alarm setup waits until the cover has loaded successfully, and it only
                    // happens for events that carry an "irc" entry; a failed load does nothing.
                    if (mEvent.hasTransferInfo("irc")) {
                        fishFlag = sharedPreferences.getBoolean("fishFlag", true);
                        //第一次触发注册广播
                        if (fishFlag1 == 1) {
                            mIntentFilter = new IntentFilter(ACTION_ALARM);
                            fishAlarm = new FishAlarm();
                            mActivity.registerReceiver(fishAlarm, mIntentFilter);
                            fishFlag1 += 1;
                        }

                        // Only true on the first run ever, or until the dice dialog or this branch
                        // stores false. The first broadcast comes 2 s later, and then every
                        // ircInterval × 1001 ms.
                        if (fishFlag) {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_ALARM);
                            PendingIntent mPendingIntent = PendingIntent.getBroadcast(mActivity, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
                            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000,
                                    ircInterval * 1001, mPendingIntent);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("fishFlag", false);
                            editor.commit();
                        }
                    }

                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * 生成钻石
     */
    private void craatDiamonds(Long irc) {
        // irc is 0 when the event lacked an "irc" entry, and the whole start is skipped then.
        if (irc != 0) {
            EventProxy.getInstance().command(irc, ":", null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (ret == 1 && mActivity != null) {
                        mActivity.runOnUiThread(() -> {
                            // Up to four entries are picked from the shuffled indexes 0 to 3; an
                            // index at or beyond the list size, or an entry that is not a Chat, is
                            // skipped, so chatList can hold fewer than four.
                            int[] sorts = Util.randSort(0, 3, 4);
                            chatList.clear();
                            // getAll comes from the CommandCallback and may hold any type, hence
                            // the instanceof check before each cast.
                            List<?> all = getAll();
                            if (all != null && all.size() > 0) {
                                for (int i = 0; i < 4; i++) {
                                    if (all.size() > sorts[i]) {
                                        if (all.get(sorts[i]) instanceof Chat) {
                                            chatList.add((Chat) all.get(sorts[i]));
                                        }
                                    }
                                }
                            }
                            // The worker thread only sleeps and reads the percent. Every 300 ms it
                            // posts a 6-point increase to the UI thread, and it stops once
                            // getPercent reaches 100. The bar is never reset, so on a later run
                            // the loop exits at once.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (progressBar.getPercent() < 100) {
                                        try {
                                            Thread.sleep(300);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(() -> progressBar.setSmoothPercent(progressBar.getPercent() + 6));
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();

                            // The diamonds drop 3 s after the command succeeds, whether or not the
                            // progress bar has filled by then.
                            textInfo.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addDiamondImage(chatList);
                                }
                            }, 3000);
                        });
                    }
                }
            });
        }
    }

    /**
     * 添加钻石图片
     *
     * @param list
     */
    final void addDiamondImage(List<Chat> list) {
        // An empty selection is padded with five blank Chat objects, so the falling layout still
        // has bodies to drop.
        if (list.size() == 0) {
            for (int i = 0; i < 5; i++) {
                list.add(new Chat());
            }
        }
        textInfo.setVisibility(View.GONE);
        // ircMax from the event is passed as the first argument, and diamondView as the last.
        mFallingLayout.addFallingBody(ircMax, mActivity, list, null, diamondView);
        progressBarLayout.setVisibility(View.GONE);
        // After 90 s the falling bodies are removed and the info text comes back, but isStart
        // stays as it was.
        mFallingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFallingLayout.clean();
                textInfo.setVisibility(View.VISIBLE);
            }
        }, 90 * 1000);
    }

    private void addDiamond(int ircMax, Long irc) {
        if (irc != 0) {
            EventProxy.getInstance().command(irc, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (ret == 1 && mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (chats != null) {
                                    imageViewsSize = random.nextInt(ircMax + 1);
                                    if (imageViewsSize == 0) {
                                        imageViewsSize = 1;
                                    }
                                    if (imageViewsSize == ircMax + 1) {
                                        imageViewsSize = 1;
                                    }
                                    int[] sorts = Util.randSort(1, ircMax, ircMax);
                                    chatList.clear();
                                    if (chats != null && chats.size() > 0) {
                                        for (int i = 0; i < ircMax; i++) {
                                            if (chats.size() > sorts[i]) {
                                                chatList.add(chats.get(sorts[i]));
                                            }
                                        }
                                    }
                                    addImage(chatList);
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * 向布局中添加图片控件
     */
    private void addImage(List<Chat> chatList) {
        if (chatList != null) {
            diamondLayout.setVisibility(View.VISIBLE);
            diamondLayout.removeAllViews();
            final int height = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(getContext(), 100);
            final int width = w * height / h - Util.dip2px(getContext(), 100);
            final int halfHeight = height / 2;
            for (int i = 0; i < chatList.size(); i++) {
                int leftMargin = random.nextInt(width);
                int toMargin = random.nextInt((halfHeight) * 2 / 3);
                ImageView imageView = new ImageView(mActivity);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Util.dip2px(getContext(), 40), Util.dip2px(getContext(), 40));
                layoutParams.topMargin = toMargin;
                layoutParams.leftMargin = leftMargin;
                diamondLayout.addView(imageView, layoutParams);
                if (!TextUtils.isEmpty(chatList.get(i).FileUrl)) {
                    Picasso.with(mActivity).load(chatList.get(i).FileUrl).into(imageView);
                }
            }

        }

    }

    private void startAnimation(ImageView imageView1, ImageView imageView2, ImageView imageView3) {
    }

    private void upDataPoint() {
        // Fetches the profile of the configured account; the returned Points value is appended to
        // the localized label.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because the profile callback does not.
                            pointsView.setText(mActivity.getString(R.string.zodiac_points) + event.Points);
                        }
                    });

                }

            }
        });
    }


    /**
     * 更新积分视图
     *
     * @param points
     */
    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints points) {
        if (points != null) {
            upDataPoint();
        }
    }

    /**
     * 领取流星奖励后通知更新积分
     *
     * @param event
     */
    @Subscribe
    public void whenObtainMeteorolite(ObtainMeteoroliteEvent event) {
        // Only events flagged isUpdatePoints send the claim. The chat's ID goes both as the second
        // argument and as the "referenceid" value.
        if (event.isUpdatePoints) {
            mActivity.runOnUiThread(() -> {
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("referenceid", event.mChat.ID));
                CommentProxy.getInstance().sendComment(event.mChat.FollowingID, event.mChat.ID,
                        6, 23, nameValues, new CommentCallback() {
                            @Override
                            public void callback(Comment element) {
                                // The callback does not check ret or element; it logs and then
                                // posts the points refresh in every case.
                                CLog.e("TAG", "=======领取成功=======");
                                //发广播更新分数
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This post is delivered back to whenUpdateActionBarPoints
                                        // above, which re-reads the point total from the server.
                                        EventBus.getBus().post(new UpDateActionBarPoints(true));
                                    }
                                });

                            }
                        });
            });

        }

    }

    /**
     * Otto dispatches by parameter type, so this overload, despite its name, receives PopFishEvent
     * and not UpDateActionBarPoints.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(PopFishEvent event) {
        // Ignored after a manual start; otherwise every PopFishEvent repeats the command and the
        // whole diamond sequence with the current irc.
        if (event != null && !isStart) {
            craatDiamonds(irc);
        }
    }


}
