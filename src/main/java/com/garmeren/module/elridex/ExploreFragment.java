/*
 * Builds an exploration screen that shows a cover image, a title, a custom menu, tappable floating
 * pickup icons, decorative figures, and the user's points and grade. onCreateView binds the views,
 * registers on the event bus, and starts refreView and upDataPoint; every network reply is handed
 * back to the UI thread before it touches views. After the cover loads and the event has an "irc"
 * entry, addDiamond fetches chats and addImage places them as bobbing icons. Tapping an icon
 * (clackDiamond) sends a comment and removes the icon; when the last one is gone, a countdown and
 * a watcher thread call addDiamond again. The fields m, run, chatList and mUser are shared across
 * these callbacks, and the bus events UpDateActionBarPoints and PopFishEvent reload the points or
 * respawn the icons.
 */
package com.garmeren.module.elridex;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.UserDialogHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.TimerTextView;
import com.garmeren.module.linglongcat.events.PopFishEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Create it through newInstance, because mEvent is only ever set there and is not put in the
 * arguments bundle. If the system recreates the fragment, mEvent is null, so refreView and
 * lodeCover do nothing.
 */
public class ExploreFragment extends Fragment {
    private static final String TAG = "ExploreFragment";
    private View contentView;
    private HorizontalScrollView scrollView;
    private LinearLayout diamondView;
    private LinearLayout energyLayout;
    private Event mEvent;
    private ImageView imageView;
    private int imageViewsSize = 0;
    private List<Chat> chatList = new ArrayList<>();
    /**
     * Seeded with the current time. It picks the icon positions and a count for each pickup round.
     */
    private Random random = new Random(System.currentTimeMillis());
    private Event mUser;
    private FontTextView pointView;
    private TimerTextView countdownView;
    private FontTextView gradeTxt;
    private SharedPreferences sharedPreferences;
    private boolean fishFlag = true;
    private long categoryId;

    private int fishFlag1 = 1;
    private IntentFilter mIntentFilter = null;
    private FishAlarm fishAlarm = null;
    /**
     * Keeps the countdown watcher thread looping. clackDiamond sets it to true when the last icon
     * is collected, and the UI task that respawns the icons clears it.
     */
    private boolean run = true;
    private LinearLayout diamondGrayLayout;
    private TextView channelTitleView;
    private RelativeLayout exploreLayout;
    private RelativeLayout diamondLayout;
    private RelativeLayout cobeLayout;
    private LinearLayout mlayoutView;

    /**
     * w and h set the aspect ratio of the placement area: its width is w * height / h. For
     * example, a height of 1000 px gives 1920 * 1000 / 1160 = 1655 px before the 100dp margin is
     * subtracted.
     */
    int w = 1920;
    int h = 1160;
    /**
     * Counts how many times the countdown was seen finished since the last reset. Only the first
     * time (m == 1) starts a new round.
     */
    int m = 0;

    /**
     * The event is kept only in a field. The Bundle stays empty, so nothing about the event
     * survives recreation.
     */
    public static ExploreFragment newInstance(Event event) {
        Bundle args = new Bundle();

        ExploreFragment fragment = new ExploreFragment();
        fragment.setArguments(args);
        fragment.mEvent = event;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated before registering on the bus. onDestroy undoes the registration.
        contentView = inflater.inflate(R.layout.fragment_explore, container, false);
        EventBus.getBus().register(this);
        scrollView = contentView.findViewById(R.id.scroll_view);
        diamondView = contentView.findViewById(R.id.kyanite_layout);
        energyLayout = contentView.findViewById(R.id.energy_layout);
        imageView = contentView.findViewById(R.id.image_large);
        mlayoutView = contentView.findViewById(R.id.layout_view);

        exploreLayout = contentView.findViewById(R.id.explore_layout);
        diamondLayout = contentView.findViewById(R.id.diamond_layout);
        cobeLayout = contentView.findViewById(R.id.cobe_layout);
        channelTitleView = contentView.findViewById(R.id.channel_title_view);
        diamondGrayLayout = contentView.findViewById(R.id.diamond_gray_layout);

        pointView = contentView.findViewById(R.id.points_view);
        countdownView = contentView.findViewById(R.id.count_down_tv);
        gradeTxt = contentView.findViewById(R.id.grade_txt);
        // Both calls need the view fields above to be bound first, because their async callbacks
        // write into those views.
        refreView();
        upDataPoint();
        return contentView;
    }

    /**
     * Does nothing without an event. Otherwise it sets the title and starts two independent async
     * loads: the cover, which later triggers the pickups, and the custom menu.
     */
    private void refreView() {
        if (mEvent != null) {
            channelTitleView.setText(mEvent.DeviceName);
           lodeCover();//加载封面
            cofigKmenu();//加载定制菜单
        }
    }

    /**
     * Runs the command for id val. On success it fills chatList and draws one icon per chat. A val
     * of 0 skips the request, and the gray placeholder stays hidden either way.
     */
    private void addDiamond(int ircmax, Long val) {
        diamondGrayLayout.setVisibility(View.GONE);
        if (val!=0) {
            EventProxy.getInstance().command(val, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (ret == 1) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chats != null) {
                                        imageViewsSize = random.nextInt(ircmax + 1);
                                        if (imageViewsSize == 0) {
                                            imageViewsSize = 1;
                                        }
                                        if (imageViewsSize == ircmax + 1) {
                                            imageViewsSize = 1;
                                        }
                                        // Each of the first ircmax values of ps is used as an
                                        // index into chats, and indexes at or past chats.size()
                                        // are dropped. For example, with ircmax 5 and 3 chats,
                                        // only the indexes 0–2 produce entries, so chatList holds
                                        // at most ircmax chats and may hold fewer.
                                        int[] ps = Util.randSort(0, ircmax - 1, ircmax);
                                        // Cleared first so that each round replaces the previous
                                        // set instead of adding to it.
                                        chatList.clear();
                                        if (chats != null && chats.size() > 0) {
                                            for (int i = 0; i < ircmax; i++) {
                                                if (chats.size() > ps[i]) {
                                                    chatList.add(chats.get(ps[i]));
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
     * Clears diamondLayout and adds one 40dp icon per chat at a random spot. Each icon gets an
     * endless vertical bob and a tap handler.
     */
    private void addImage(List<Chat> ircImages){
        if (ircImages != null) {

            diamondLayout.setVisibility(View.VISIBLE);
            diamondLayout.removeAllViews();

            int imgLeft;
            int imgTop;

            // The area is the screen height minus 100dp. For example, a 1160 px screen at density
            // 1 gives height 1060, width 1920 * 1060 / 1160 − 100 = 1654, and the local h = 530,
            // so tops fall in [0, 353).
            int height = SystemUtil.getScreenHeight(getActivity()) - Util.dip2px(getContext(), 100);
            // At this point h still means the field (1160). The local h declared on the next line
            // shadows the field only from then on.
            int width = (w * height) / h - Util.dip2px(getContext(), 100);
            int h = height / 2;

            for (int j = 0; j < ircImages.size(); j++) {

                // nextInt throws IllegalArgumentException unless its bound is positive, so width
                // and h * 2 / 3 must be above zero.
                imgLeft = random.nextInt(width);
                imgTop = random.nextInt(h * 2 / 3);


                final ImageView image = new ImageView(getActivity());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(getContext(), 40), Util.dip2px(getContext(), 40));
                lp.topMargin = imgTop;
                lp.leftMargin = imgLeft;

                // The margins set the starting position. After that, the animator drives the Y
                // coordinate directly through setY.
                diamondLayout.addView(image, lp);

                // The tap handler receives the whole list, so clackDiamond picks its chat from it
                // and not from this icon's own chat.
                final List<Chat> finalIrcImages = ircImages;
                image.setOnClickListener(v -> {
                    clackDiamond(finalIrcImages,image);
                });

                // Five keyframes over 2 s with a linear interpolator: start, 30 px up, back to
                // start, 30 px down, back to start. The cycle then restarts forever.
                ValueAnimator animator = ValueAnimator.ofFloat((float) imgTop, (float) (imgTop - 30), (float) imgTop, (float) (imgTop + 30), (float) imgTop);
                animator.setDuration(2000);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float val = (float) valueAnimator.getAnimatedValue();
                        image.setY(val);
                        image.invalidate();
                    }
                });
                animator.start();
                // Restarts the bob when the icon is attached again and cancels it on detach, so an
                // icon removed after a tap stops receiving setY updates.
                image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        animator.start();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        animator.cancel();
                    }
                });
                // The image loads asynchronously from the chat's FileUrl. The view already has its
                // size and position.
                Picasso.with(getActivity()).load(ircImages.get(j).FileUrl).into(image);
            }
        }
    }

    /**
     * Slides the tapped icon toward diamondView, sends a comment for a randomly chosen chat, and
     * removes the icon. When no icons remain, it shows a bobbing placeholder and starts a
     * countdown that leads to the next round.
     */
    private void clackDiamond(List<Chat> ircImages,ImageView image) {

        // The X target subtracts the scroll offset because the icon lives inside the horizontally
        // scrolled content and diamondView does not. The Y target lands 50dp above diamondView's
        // top.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, diamondView.getX() - (image.getX() - scrollView.getScrollX()), 0, diamondView.getTop() - image.getY() - Util.dip2px(getContext(), 50));
        translateAnimation.setDuration(500);
        image.startAnimation(translateAnimation);
        // The chat is picked at random from the whole list, whichever icon was tapped. An empty
        // list would make nextInt throw.
        int iamges = new Random().nextInt(ircImages.size());
        if (ircImages.get(iamges) != null) {
            List<NameValue> parms = NameValue.list();
            parms.add(new NameValue("referenceid", ircImages.get(iamges).ID));
            // On reply it posts UpDateActionBarPoints, which brings the bus back to
            // whenUpdateActionBarPoints and so reloads the points.
            CommentProxy.getInstance().sendComment(ircImages.get(iamges).FollowingID, ircImages.get(iamges).ID, 6, 23, parms, new CommentCallback() {
                @Override
                public void callback(Comment comment) {
                    CLog.e("TAG","=======领取成功=======");
                    // If the reply arrives after the fragment is detached, getActivity() is null
                    // and the update is skipped.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new UpDateActionBarPoints(true));
                        }
                    });
                }
            });
            // The icon is hidden and removed at once, without waiting for the comment reply.
            image.setVisibility(View.GONE);
            diamondLayout.removeView(image);

            // This was the last icon. The code resets m and run so the watcher thread below can
            // trigger exactly one new round.
            if (diamondLayout.getChildCount() == 0) {
                m = 0;
                run = true;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                diamondGrayLayout.setLayoutParams(lp);
                TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0, -30, 30);
                translateAnimation2.setDuration(2000);
                translateAnimation2.setRepeatCount(Animation.INFINITE);
                translateAnimation2.setRepeatMode(Animation.REVERSE);
                diamondGrayLayout.setAnimation(translateAnimation2);
                translateAnimation2.start();
                diamondGrayLayout.setVisibility(View.VISIBLE);
                // The countdown is only started if it is not already running, so a second start
                // does not stack on the first.
                countdownView.setTimes(1, new long[]{0, 0, 1, 1});
                if (!countdownView.isRun()) {
                    countdownView.beginRun(true);
                }
                // Polls the countdown text until it reads 00:00:00, then posts to the UI thread.
                // run stays true until that UI task runs, so several tasks may be posted first; m
                // ensures that only the first of them calls addDiamond.
                new Thread(){
                    @Override
                    public void run() {
                        while (run){
                            if ("00:00:00".equals(countdownView.getText().toString())){
                                 // If the fragment has detached, the thread exits instead of
                                 // posting.
                                 FragmentActivity activity = getActivity();
                                 if (activity == null) {
                                     return;
                                 }
                                 activity.runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         m++;
                                         // ircMax and irc must be numeric strings; otherwise the
                                         // parse throws NumberFormatException on the UI thread.
                                         int ircMax = Integer.parseInt(mEvent.getTransferInfo("ircMax"));
                                         Long irc = Long.parseLong(mEvent.getTransferInfo("irc"));
                                         if (m == 1) {
                                             translateAnimation2.cancel();
                                             addDiamond(ircMax, irc);
                                         }
                                         run = false;
                                     }
                                 });
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Two chained requests. The first fetches the event for moreId. The second runs that event's
     * "iCMD" value, or ":" if it has none, and the returned chats are drawn as figures.
     */
    private void loadCobes() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().moreId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    EventProxy.getInstance().command(AppConfiguration.get().moreId, event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                           if (ret == 1) {
                               if (getActivity() != null) getActivity().runOnUiThread(()->addCobes(chats));
                           }
                        }
                    });
                }
            }
        });
    }

    /**
     * Draws one 80x128dp figure per chat, each with a bitmap composed from the chat's SubType,
     * whether its Radius is 0.0, and its "gene" and "xgene" extras. An empty list returns early
     * and leaves the layout untouched.
     */
    private void addCobes(List<Chat> cobes) {
        if (cobes.size() == 0) return;
        cobeLayout.setVisibility(View.VISIBLE);
        cobeLayout.removeAllViews();
        int imgLeft;
        int imgTop;
        // Uses the full screen height, unlike addImage, which first subtracts 100dp.
        int height = SystemUtil.getScreenHeight(getActivity());
        int width = (w * height) / h - Util.dip2px(getContext(), 100);
        int hetL = Util.dip2px(getContext(), 50);
        for (Chat c : cobes) {
            imgLeft = random.nextInt(width);
            // Tops fall in a 50dp band starting a third of the way down. For example, a 1200 px
            // screen at density 1 gives tops in [400, 450).
            imgTop = random.nextInt(hetL) + (height / 3);
            final ImageView image = new ImageView(getActivity());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(getContext(), 80), Util.dip2px(getContext(), 128));
            lp.topMargin = imgTop;
            lp.leftMargin = imgLeft;
            cobeLayout.addView(image, lp);
            image.setImageBitmap(ImageUtil.composeZodiac(getActivity(), c.SubType, c.Radius == 0.0, c.getExtraInfo("gene"), c.getExtraInfo("xgene"), false));
        }
    }

    /**
     * Reads the category id from "kMenu". The id is only updated when the value parses as a long,
     * so otherwise it keeps its previous value, initially 0. The command's entries are then
     * rendered as a CategoryView with style 11 and the "kMenuMenuStyle" value, defaulting to 0.
     */
    private void cofigKmenu() {// 定制菜单
        String categoryIdString = mEvent.getTransferInfo("kMenu");
        if (categoryIdString != null && Util.isLong(categoryIdString)) {
            categoryId = Long.parseLong(categoryIdString);
        }
        EventProxy.getInstance().command(categoryId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Entry> entries = getAll();
                            int kmenuStyle = 0;
                            if (mEvent.hasTransferInfo("kMenuStyle")) {
                                // A non-numeric "kMenuStyle" throws NumberFormatException on the
                                // UI thread.
                                kmenuStyle = Integer.parseInt(mEvent.getTransferInfo("kMenuStyle"));

                            }
                            int kmenuMenuStyle = 0;
                            if (mEvent.hasTransferInfo("kMenuMenuStyle")) {
                                kmenuMenuStyle = Integer.parseInt(mEvent.getTransferInfo("kMenuMenuStyle"));

                            }
                            CategoryView view = new CategoryView(getActivity());
                            view.setStyle(11);
                            View contentView = view.getContentView();
                            view.setTransparent();
                            view.setKmenuMenuStyle(kmenuMenuStyle);
                            view.setData(entries);
                            contentView = view.getContentView();
                            // Appended, not replaced, so each call adds another menu view to
                            // mlayoutView.
                            mlayoutView.addView(contentView);
                        }
                    });
                }
            }
        });
    }

    /**
     * The pickups and figures only start once the cover has loaded successfully. A failed load, or
     * an empty CoverUrl, leaves them off.
     */
    private void lodeCover() {
        if(mEvent != null && !TextUtils.isEmpty(mEvent.CoverUrl)){
            Picasso.with(getActivity()).load(mEvent.CoverUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {


                    if (mEvent.hasTransferInfo("irc")) {
                        // When "irc" is present, "ircInterval", "ircMax" and "irc" must all parse
                        // as numbers, or the callback throws before addDiamond runs.
                        Long ircInterval = Long.parseLong(mEvent.getTransferInfo("ircInterval"));

                        sharedPreferences = getActivity().getSharedPreferences("kkk", Context.MODE_PRIVATE);
                        fishFlag = sharedPreferences.getBoolean("fishFlag", true);
                        int ircMax = Integer.parseInt(mEvent.getTransferInfo("ircMax"));
                        Long irc = Long.parseLong(mEvent.getTransferInfo("irc"));
                        addDiamond(ircMax,irc);

                        loadCobes();
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Respawns the pickups only if the event has both "irc" and "ircFloat" and ircFloat parses to
     * 3. A null ircFloat falls back to 1, which does nothing.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(PopFishEvent event) {
        if (event != null) {
            if (mEvent != null && mEvent.hasTransferInfo("irc")) {

                if (mEvent.hasTransferInfo("ircFloat")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int ircFloat = 1;
                            if (mEvent.getTransferInfo("ircFloat") != null) {
                                ircFloat = Integer.parseInt(mEvent.getTransferInfo("ircFloat"));

                            }
                            int ircMax = Integer.parseInt(mEvent.getTransferInfo("ircMax"));
                            Long irc = Long.parseLong(mEvent.getTransferInfo("irc"));
                            if (ircFloat == 3) {
                                addDiamond(ircMax, irc);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Unregisters from the bus to match the registration in onCreateView, so posted events stop
     * reaching this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (fishAlarm != null) {
            getActivity().unregisterReceiver(fishAlarm);
            fishAlarm.unRegister();
        }
    }

    /**
     * Reloads the profile. clackDiamond posts this event after each successful comment.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints event) {
        if (event != null) {
            upDataPoint();
        }
    }

    /**
     * Loads the signed-in profile and, on success, shows its points and recalculates the grade. A
     * reply that comes after the fragment has detached is ignored.
     */
    private void upDataPoint() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1) {
                    if (event != null) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stored for the click handlers set in calculateGradeNum. Until
                                // this runs, mUser is null and showDialog ignores taps.
                                mUser = event;
                                pointView.setText("" + event.Points);
                                calculateGradeNum(event, AppConfiguration.get().profileMenuId, gradeTxt);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Chains two commands. The first, on the profile menu id, must return an Event as its first
     * entry. The second, built from that event's "iCMD" and the account id, returns the chats
     * whose points feed the grade.
     */
    private void calculateGradeNum(Event event, Long eventIdStr, FontTextView gradeTxt) {
        EventProxy.getInstance().command(eventIdStr, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    List<Entry> entries = getAll();
                    if (entries != null && entries.size() > 0) {
                        if (entries.get(0) instanceof Event) {
                            Event event1 = (Event) entries.get(0);
                            String ownerPos = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                            String henri = ":";
                            if (event1.hasTransferInfo("iCMD")) {
                                henri = events.get(0).getTransferInfo("iCMD");
                            }
                            Integer chatsize;
                            // The count limit is null for these room or style cases. Otherwise it
                            // is the event's QB count, or 20 when that count is null.
                            if (event1.hasTransferInfo("room") || "34".equals(event1.getTransferInfo("Style")) ||
                                    event1.StartUp == 83 || "53".equals(event1.getTransferInfo("Style"))) {
                                chatsize = null;
                            } else
                                chatsize = event1.getQBCount() != null ? event1.getQBCount() : 20;
                            // The command text is the prefix plus the account id. For example, ":"
                            // with account 12345 gives ":12345".
                            EventProxy.getInstance().command(events.get(0).ID, henri + event.AccountID, null, null, null, chatsize, true, new CommandCallback() {
                                @Override
                                public void callback() {
                                    super.callback();
                                    if (ret == 1) {
                                        FragmentActivity activity = getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<Entry> entries = getAll();
                                                // jie starts at 1 and adds each returned chat's
                                                // Points. jifen then adds the profile's points, and
                                                // the grade is jifen / 10000 + 1. For example, chats
                                                // 2000 + 3000 and profile 14999 give 5001 + 14999 =
                                                // 20000, so the grade is 3.
                                                int jie = 1;
                                                for (int i = 0; i < entries.size(); i++) {
                                                    if (entries.get(i) instanceof Chat) {
                                                        jie += ((Chat) entries.get(i)).Points;
                                                    }
                                                }
                                                int jifen = jie + event.Points.intValue();
                                                int image = jifen / 10000;
                                                // the grade is capped at 10
                                                if (image > 9) {
                                                    image = 9;
                                                }
                                                gradeTxt.setText("" + (image + 1));
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        // Set synchronously on every call, before any reply arrives. Taps pass mUser, which stays
        // null until the profile has loaded.
        diamondView.setOnClickListener(v -> showDialog(2, mUser, pointView));
        energyLayout.setOnClickListener(v -> showDialog(3, mUser, gradeTxt));
    }

    /**
     * Opens the user dialog of the given type (2 from the points area, 3 from the grade area). The
     * shown text, lowercased, is passed through StringUtil.getPower. A null event does nothing.
     */
    private void showDialog(int type, Event event, FontTextView textView) {
        if (event != null) {
            UserDialogHelper userDialogHelper = new UserDialogHelper();
            userDialogHelper.cofig(getActivity(), type, event, StringUtil.getPower(textView.getText().toString().toLowerCase()), null);
        }
    }
}
