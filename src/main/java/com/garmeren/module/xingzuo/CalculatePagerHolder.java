/*
 * Builds and drives one horoscope detail card for the zodiac sign at a given position, showing
 * four text sections, their star ratings and a lucky number for today, tomorrow or yesterday. The
 * constructor inflates the card and keeps the three day Chat objects, the per-sign lock flags and
 * the radius mode. bindData fills the sign header and wires the day tabs, the date button and the
 * calendar. Tab clicks and successful date loads end in initData, which writes one Chat's fields
 * into the views. Picking another date either fetches that date through the localFortune command
 * (radius 0) or, outside yesterday, today and tomorrow, checks the user's points and offers an
 * unlock that re-runs the fetch on success.
 */
package com.garmeren.module.xingzuo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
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
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * 占星 详情页面
 */
public class CalculatePagerHolder extends CardDeforeHolder {

    /**
     * Root of the inflated card, returned by getView and tagged with this holder.
     */
    private CardView cardView;

    /**
     * initData fills careerText from Message, loveText from PageUrl, wellnessText from AudioUrl
     * and generalText from FileUrl.
     */
    FontTextView careerText;
    private FontTextView loveText;
    private FontTextView wellnessText;
    private FontTextView generalText;
    //详情标题
    private FontTextView titleCalculate;
    private FontTextView dataCalculate;
    private RoundedImageView imageCoverCalculate;

    /**
     * Each bar is set from the length of one section text: rating1 from Message, rating2 from
     * FileUrl, rating3 from PageUrl and rating4 from AudioUrl.
     */
    private MaterialRatingBar rating1;
    private MaterialRatingBar rating2;
    private MaterialRatingBar rating3;
    private MaterialRatingBar rating4;

    private FontTextView luckyNumber;

    //今天，明天，昨天
    private FontTextView todayView, tomorrowView, yestodayView;
    /**
     * Bars under the three tabs; the selected tab's bar gets the icon_violet background, the other
     * two get white_color.
     */
    private View tdView, tmView, ysView;

    Activity mActivity;
    private LinearLayout lockLayout;
    //是否显示日期
    private boolean isShowCalender = false;

    //是否为中文
    private boolean isChainese = true;

    private RoundedImageView dateBtn;
    private CalendarView calendarView;

    private LinearLayout calenderLayout;

    //存储点击日期，好取对应的position值
    private List<Chat> dataChats = new ArrayList<>();

    /**
     * Per-sign flags indexed by position; an entry of 0 makes bindData show the lock layout.
     */
    private int[] ismyHoroscope;

    /**
     * position indexes every 12-entry table and dataChats, so it must be 0..11. radius selects the
     * calendar mode: 100 hides the date button, 0 loads any picked date directly, any other value
     * gives free picks only for yesterday, today and tomorrow.
     */
    private int position, radius;

    //记录日历点击的月份
    private int mothPosition;

    /**
     * Math.random() is in [0,1), so each number is 1..9, e.g. 0.73 * 9 + 1 = 7.57 becomes 7. They
     * are drawn once per holder, so returning to a tab shows the same lucky number again.
     */
    int num1 = (int) (Math.random() * 9 + 1);
    int num2 = (int) (Math.random() * 9 + 1);
    int num3 = (int) (Math.random() * 9 + 1);

    //昨日   明日
    private Chat tomorrowChat, yestodayChat;


    private HVViewPager viewPager;

    /**
     * Inflates with attachToRoot false, so the card is returned unattached and the caller decides
     * where it goes; every view is looked up here before bindData uses them.
     */
    public CalculatePagerHolder(Activity activity, ViewGroup parent, Chat chat, Chat chatTomorrow, Chat chatYestoday, int position, HVViewPager viewPager, int[] ismyHoroscope, int radius) {
        mActivity = activity;
        tomorrowChat = chatTomorrow;

        yestodayChat = chatYestoday;

        this.position = position;

        this.viewPager = viewPager;

        this.ismyHoroscope = ismyHoroscope;

        this.radius = radius;

        // Only the language code "zh" counts as Chinese; the flag picks the date label format in
        // setAnalysns.
        String language = activity.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(language)) {
            isChainese = true;
        } else {
            isChainese = false;
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.calculate_page_item_view, parent, false);

        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code holding only the CardView reach this holder.
        cardView.setTag(this);

        careerText = (FontTextView) view.findViewById(R.id.text_career);
        loveText = (FontTextView) view.findViewById(R.id.text_love);
        wellnessText = (FontTextView) view.findViewById(R.id.text_wellness);
        generalText = (FontTextView) view.findViewById(R.id.text_general);
        //详情标题
        titleCalculate = (FontTextView) view.findViewById(R.id.title_calculate);
        dataCalculate = (FontTextView) view.findViewById(R.id.data_calculate);
        imageCoverCalculate = (RoundedImageView) view.findViewById(R.id.image_cover_calculate);

        rating1 = (MaterialRatingBar) view.findViewById(R.id.rating1);
        rating2 = (MaterialRatingBar) view.findViewById(R.id.rating2);
        rating3 = (MaterialRatingBar) view.findViewById(R.id.rating3);
        rating4 = (MaterialRatingBar) view.findViewById(R.id.rating4);

        luckyNumber = (FontTextView) view.findViewById(R.id.lucky_number);

        todayView = (FontTextView) view.findViewById(R.id.tv_today);

        tomorrowView = (FontTextView) view.findViewById(R.id.tv_tomorrow);
        yestodayView = (FontTextView) view.findViewById(R.id.tv_yestoday);

        tdView = view.findViewById(R.id.view_today);
        tmView = view.findViewById(R.id.view_tomorrow);
        ysView = view.findViewById(R.id.view_yestoday);

        lockLayout = (LinearLayout) view.findViewById(R.id.lock_layout);

        dateBtn = (RoundedImageView) view.findViewById(R.id.date_btn);

        calendarView = (CalendarView) view.findViewById(R.id.calendar_view);

        calenderLayout = (LinearLayout) view.findViewById(R.id.calender_layout);
    }

    //设置倒计时
    @Override
    public void setCountdown(boolean ended, long time, int total) {
        // Only delegates; the card adds no countdown behaviour.
        super.setCountdown(ended, time, total);
    }

    /**
     * Fills the header for the sign at position, shows data as today's Chat, resets the highlight
     * to the today tab and registers the tab, date button and calendar listeners.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public void bindData(final Chat data) {
        super.bindData(data);

        // The lock layout is made visible here when the flag is 0; an out-of-range position
        // throws.
        if (ismyHoroscope[position] == 0) {
            //锁图层可见
            lockLayout.setVisibility(View.VISIBLE);
        }

        // For position 0 the header shows the first localized name, "(3.21-4.19)" and the first
        // icon from contellationArr3.
        titleCalculate.setText(mActivity.getString(StringUtil.constellatesArrl[position]));
        dataCalculate.setText("(" + contellationArr2[position] + ")");
        imageCoverCalculate.setImageResource(contellationArr3[position]);

        initData(data, num1);

        //先预设今天被点击了
        todayView.setTextColor(R.color.icon_violet);
        tomorrowView.setTextColor(R.color.fore);
        yestodayView.setTextColor(R.color.fore);
        tdView.setBackgroundResource(R.color.icon_violet);
        tmView.setBackgroundResource(R.color.white_color);
        ysView.setBackgroundResource(R.color.white_color);


        // Each tab passes its own Chat and its own fixed lucky number, so switching tabs does not
        // redraw the numbers.
        todayView.setOnClickListener(view -> {
            clackToday(data, num1);
        });

        tomorrowView.setOnClickListener(view -> clackTomorrow(tomorrowChat, num2));

        yestodayView.setOnClickListener(view -> clackYestoday(yestodayChat, num3));

        // With radius 100 the calendar can't be opened from this card.
        if (radius == 100) {
            dateBtn.setVisibility(View.GONE);
        }

        dateBtn.setOnClickListener(view -> {

            // The flag mirrors the calendar panel's visibility; setAnalysns resets it to false
            // when it closes the panel.
            isShowCalender = !isShowCalender;

            if (isShowCalender) {
                calenderLayout.setVisibility(View.VISIBLE);
            } else {
                calenderLayout.setVisibility(View.GONE);
            }
        });

        //监听日历的日期改变
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView calendarView, int year, int month, int dayOfMonth) {
                // CalendarView months are 0-based: picking 5 March gives month 2, stored raw in
                // mothPosition for the monthString index, and formatted as "03" with day "05".
                mothPosition = month;
                String moth = StringUtil.format2LenStr(month + 1);

                String day = StringUtil.format2LenStr(dayOfMonth);
                // In radius 0 mode every picked date is fetched with no unlock step.
                if (radius == 0) {
                    setAnalysns(moth, day);
                } else {
                    //选取当天
                    Calendar instance = Calendar.getInstance();

                    //获取当月的今日
                    int mDay = instance.get(Calendar.DAY_OF_MONTH);

                    int todayMoth = instance.get(Calendar.MONTH);

                    //判断是否为当月
                    if (todayMoth == month) {

                        // Only day-of-month is compared within the current month: with today the
                        // 15th, picking 14 shows yesterday, 16 tomorrow, 15 today, and any other
                        // day opens the unlock dialog.
                        if (dayOfMonth < mDay && mDay - dayOfMonth == 1) {
                            //说明选取的是昨天
                            clackYestoday(yestodayChat, num3);
                        } else if (dayOfMonth > mDay && dayOfMonth - mDay == 1) {
                            clackTomorrow(tomorrowChat, num2);
                        } else if (mDay == dayOfMonth) {
                            clackToday(data, num1);
                        } else {
                            //提示未解锁待到期,需要花积分，去解锁，可弹出一个菜单dialog  积分不足时，提示充值
                            showDialog(moth, day);
                        }
                    } else {
                        // A date in another month goes to the unlock dialog, including yesterday
                        // or tomorrow across a month boundary.
                        showDialog(moth, day);
                    }
                }
            }
        });
    }

    /**
     * Sends the localFortune command with month and day joined, e.g. "0305" for 5 March. On ret 1
     * the views are updated on the UI thread with the returned data.
     */
    public void setAnalysns(String moth, String day) {
        EventProxy.getInstance().command(null, "localFortune", moth + day, null, true, new CommandCallback() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void callback() {
                super.callback();
                if (ret == 1) {
                    mActivity.runOnUiThread(() -> {

                        // Non-Chat items are skipped, and dataChats is then indexed by position,
                        // so the result needs at least position + 1 Chat items in sign order or
                        // get throws.
                        List all = getAll();
                        dataChats.clear();
                        for (int i = 0; i < all.size(); i++) {
                            if (all.get(i) instanceof Chat) {
                                Chat chat = (Chat) all.get(i);
                                dataChats.add(chat);
                            }
                        }

                        // Unlike the tab numbers, a fresh lucky number is drawn on every load.
                        int num = (int) (Math.random() * 9 + 1);

                        todayView.setTextColor(R.color.icon_violet);
                        if (isChainese) {
                            // Chinese gives "03月05日"; otherwise the label is monthString[2]
                            // followed by "05".
                            todayView.setText(moth + "月" + day + "日");
                        } else {
                            todayView.setText(StringUtil.monthString[mothPosition] + day);
                        }


                        // Only the picked date's tab stays; the clack methods restore the other
                        // tabs and the "today" label.
                        tomorrowView.setVisibility(View.GONE);
                        yestodayView.setVisibility(View.GONE);
                        tdView.setBackgroundResource(R.color.icon_violet);
                        tmView.setVisibility(View.GONE);
                        ysView.setVisibility(View.GONE);

                        initData(dataChats.get(CalculatePagerHolder.this.position), num);

                        // Closing the panel and clearing the flag keeps the next date button tap
                        // opening it.
                        isShowCalender = false;
                        calenderLayout.setVisibility(View.GONE);
                    });
                }
            }
        });
    }

    /**
     * Loads the current account's profile and, when ret is 1 and a profile came back, shows on the
     * UI thread either an unlock offer or an insufficient-points notice for the picked date.
     */
    private void showDialog(String moth, String day) {
        //提示未解锁待到期,需要花积分，去解锁，可弹出一个菜单dialog  积分不足时，提示充值
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event target) {
                super.callback(target);
                if (ret == 1) {
                    if (target != null) {
                        mActivity.runOnUiThread(() -> {

                            // 25 points or more allows the unlock offer.
                            if (target.Points.intValue() >= 25) {

                                //够积分可以进行解锁待到期的
                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                        .setTitle(R.string.what_see_more_horoscope)
                                        .setPositiveButton(R.string.five_points, (dialogInterface, i) -> {
                                            //积分够了则去解锁
                                            List<NameValue> params = NameValue.list();
                                            // The unlock request carries the single parameter
                                            // referenceid = "25".
                                            params.add(new NameValue("referenceid", "25"));

                                            // When the unlock reports ret 1, the same date is
                                            // requested again through setAnalysns so the card
                                            // shows it.
                                            CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 101, 81, params, new CommentCallback() {
                                                @Override
                                                public void callback(Comment target) {
                                                    if (ret == 1) {
                                                        //兑换成功后，再重新获取数据，
                                                        mActivity.runOnUiThread(() -> {
                                                            setAnalysns(moth, day);
                                                        });
                                                    }
                                                }
                                            });
                                        }).setNegativeButton(mActivity.getString(R.string.cancel), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }).show();
                            } else {
                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                        .setTitle(R.string.insufficent_point)
                                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                        })
                                        .setNegativeButton(mActivity.getString(R.string.refill), (dialogInterface, i) -> {
                                            // Refill only shows a short Snackbar anchored on
                                            // careerText and closes the dialog.
                                            Snackbar.make(careerText, "去充值", Snackbar.LENGTH_SHORT).show();
                                            dialogInterface.dismiss();
                                        }).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Highlights the today tab, restores the "today" label and the tabs hidden by setAnalysns,
     * then shows data with num.
     */
    @SuppressLint("ResourceAsColor")
    private void clackToday(Chat data, int num) {
        todayView.setTextColor(R.color.icon_violet);
        tomorrowView.setTextColor(R.color.fore);
        yestodayView.setTextColor(R.color.fore);
        tdView.setBackgroundResource(R.color.icon_violet);
        tmView.setBackgroundResource(R.color.white_color);
        ysView.setBackgroundResource(R.color.white_color);

        todayView.setText(R.string.today);
        tomorrowView.setVisibility(View.VISIBLE);
        yestodayView.setVisibility(View.VISIBLE);
        tmView.setVisibility(View.VISIBLE);
        ysView.setVisibility(View.VISIBLE);


        initData(data, num);
    }

    /**
     * Same reset as clackToday with the tomorrow tab highlighted; the today label is restored
     * because a date load may have replaced it.
     */
    @SuppressLint("ResourceAsColor")
    private void clackTomorrow(Chat tomorrowChat, int num) {
        tomorrowView.setTextColor(R.color.icon_violet);
        todayView.setTextColor(R.color.fore);
        yestodayView.setTextColor(R.color.fore);
        tmView.setBackgroundResource(R.color.icon_violet);
        tdView.setBackgroundResource(R.color.white_color);
        ysView.setBackgroundResource(R.color.white_color);

        todayView.setText(R.string.today);
        tomorrowView.setVisibility(View.VISIBLE);
        yestodayView.setVisibility(View.VISIBLE);
        tmView.setVisibility(View.VISIBLE);
        ysView.setVisibility(View.VISIBLE);


        initData(tomorrowChat, num);
    }

    /**
     * Same reset with the yesterday tab highlighted before showing yesterday's Chat.
     */
    @SuppressLint("ResourceAsColor")
    private void clackYestoday(Chat yestodayChat, int num) {
        yestodayView.setTextColor(R.color.icon_violet);
        tomorrowView.setTextColor(R.color.fore);
        todayView.setTextColor(R.color.fore);
        ysView.setBackgroundResource(R.color.icon_violet);
        tdView.setBackgroundResource(R.color.white_color);
        tmView.setBackgroundResource(R.color.white_color);

        todayView.setText(R.string.today);
        tomorrowView.setVisibility(View.VISIBLE);
        yestodayView.setVisibility(View.VISIBLE);
        tmView.setVisibility(View.VISIBLE);
        ysView.setVisibility(View.VISIBLE);


        initData(yestodayChat, num);
    }

    /**
     * All four fields of data must be non-null, since each text's length() sets its rating.
     */
    private void initData(Chat data, int num) {
        luckyNumber.setText(num + "");

        careerText.setText(data.Message);
        generalText.setText(data.FileUrl);
        loveText.setText(data.PageUrl);
        wellnessText.setText(data.AudioUrl);

        // Rating is length / 5 + 1 in integer division: 12 characters give 12 / 5 + 1 = 3, an
        // empty string gives 1.
        rating1.setRating(data.Message.length() / 5 + 1);
        rating2.setRating(data.FileUrl.length() / 5 + 1);
        rating3.setRating(data.PageUrl.length() / 5 + 1);
        rating4.setRating(data.AudioUrl.length() / 5 + 1);
    }

    /**
     * No work is needed when the card starts, pauses or is released.
     */
    @Override
    public void start() {

    }

    @Override
    public void pause() {
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void release() {
    }

    /**
     * All sign tables below hold 12 entries in the same order, aries through pisces, and are
     * indexed by position.
     */
    public static final String contellationArr[] = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座",
            "天蝎座", "射手座", "魔羯座", "水瓶座", "双鱼座"};
    /**
     * Date ranges written as month.day, shown in parentheses in the header.
     */
    public static final String contellationArr2[] = {"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22",
            "7.22-8.22", "8.23-9.22", "9.23-10.23", "10.24-11.22", "11.23-12.23", "12.24-1.19",
            "1.20-2.18", "2.19-3.20"};

    //星座英文名称
    public static final String contellationArr1[] = {"aries", "taurus", "gemini", "cancer",
            "leo", "virgo", "libra", "scorpio", "sagittarius",
            "capricorn", "aquarius", "pisces"};

    /**
     * Drawable icons shown in the header's cover image.
     */
    public static final int contellationArr3[] = {
            R.mipmap.aries,
            R.mipmap.taurus,
            R.mipmap.gemini,
            R.mipmap.cancer,
            R.mipmap.leo,
            R.mipmap.virgo,
            R.mipmap.libra,
            R.mipmap.scorpio,
            R.mipmap.sagittarius,
            R.mipmap.capricorn,
            R.mipmap.aquarius,
            R.mipmap.pisces};

    /**
     * Localized name string ids in the same sign order as the tables above.
     */
    private static int constellates[] = {
            R.string.aries,
            R.string.taurus,
            R.string.gemini,
            R.string.cancer,
            R.string.leo,
            R.string.virgo,
            R.string.libra,
            R.string.scorpio,
            R.string.sagitarius,
            R.string.capricorn,
            R.string.aquarius,
            R.string.pisces};

}
