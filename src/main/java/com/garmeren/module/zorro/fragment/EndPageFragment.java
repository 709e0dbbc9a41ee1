/*
 * Builds the closing page shown after an event: fragmentFlag picks the icon, result text, coin
 * count and buttons, and the give-up and success pages also read a text aloud through
 * TextToSpeech. It offers an hourly reminder: a 24-entry boolean list in the "user"
 * SharedPreferences marks which hours already have one, and the checkbox row appears only when the
 * next hour is not among them. The close button saves that hour, schedules an AlarmManager
 * broadcast and posts PostEvent code 2 with the chat on the EventBus. The share button shares a
 * server-created item, and ads depend on a profile lookup.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EndPageFragment extends Fragment {
    private Activity mActivity;
    private static String TAG = EndPageFragment.class.getSimpleName();

    /**
     * userAnswer
     */
    private static int ENDING_PAGE_WRONG = 0;
    /**
     * Values of fragmentFlag; 0 and 1 leave the layout as inflated, while 2 and 3 set an icon,
     * text and coin count, show the share and close buttons, and trigger speech.
     */
    private static int ENDING_PAGE_RIGHT = 1;
    private static int ENDING_PAGE_GIVEUP = 2;
    private static int ENDING_PAGE_SUCCESS = 3;

    private Chat mChat;
    private Event mEvent;
    private int fragmentFlag;
    private int coinsNum;

    private RoundedImageView iconImage;
    private FontTextView resultInfo;
    private FontTextView correctAnswer;
    private FontTextView particulars;
    private LinearLayout incomeLayout;
    private FontTextView coins;
    private FontTextView shareBtn;
    private FontTextView closeBtn;
    private LinearLayout topAdsLayout;
    private LinearLayout bottomAdsLayout;
    private AdsProxy adsProxy;

    /**
     * remind
     */
    private CheckBox remindCheck;
    private LinearLayout remindLayout;
    private FontTextView remindTextView;
    private SharedPreferences preferences;
    /**
     * One flag per hour, index 0 to 23, saved as JSON under "listStr"; true means a reminder was
     * set for that hour.
     */
    private List<Boolean> initialType = new ArrayList<>();
    /**
     * The 24 strings "HH:show" built in initFragment, index-aligned with initialType.
     */
    private List<String> strTimes = new ArrayList<>();
    private boolean isVisibility = true;
    /**
     * The strTimes entries whose hour is flagged true in initialType.
     */
    private List<String> alarmTimes = new ArrayList<>();

    /**
     * Action of the broadcast Intent the reminder alarm fires; the event id rides along as the
     * "channelId" extra.
     */
    public static String ACTION = "com.garmeren.livebox.BOOT_COMPLETED";

    /**
     * Created only for the give-up and success pages, and shut down in onDestroy.
     */
    private TextToSpeech tts;

    /**
     * The event, chat, flag and coins are also put in the arguments (event and chat as JSON), and
     * onCreate reads them back and takes the activity anew when the system recreated the fragment.
     */
    public static EndPageFragment newInstance(Activity activity, Event event, Chat chat, int moveNum, int coinsNum) {
        Bundle args = new Bundle();
        args.putString("mEvent", new Gson().toJson(event));
        args.putString("mChat", new Gson().toJson(chat));
        args.putInt("fragmentFlag", moveNum);
        args.putInt("coinsNum", coinsNum);
        EndPageFragment fragment = new EndPageFragment();
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.mEvent = event;
        fragment.mChat = chat;
        fragment.fragmentFlag = moveNum;
        fragment.coinsNum = coinsNum;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mEvent == null && getArguments() != null) {
            mActivity = getActivity();
            mEvent = new Gson().fromJson(getArguments().getString("mEvent"), Event.class);
            mChat = new Gson().fromJson(getArguments().getString("mChat"), Chat.class);
            fragmentFlag = getArguments().getInt("fragmentFlag");
            coinsNum = getArguments().getInt("coinsNum");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_end_page, container, false);
        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        // initView must run first, since initFragment and configAds write to the views it looks
        // up.
        initView(view);
        initFragment();
        configAds(mEvent);
        // Only the give-up and success pages speak, using the "fText" or "wText" transfer info.
        if(fragmentFlag == ENDING_PAGE_GIVEUP){
            ttsQuestion(mEvent.getTransferInfo("fText"));
        }else if(fragmentFlag == ENDING_PAGE_SUCCESS){
            ttsQuestion(mEvent.getTransferInfo("wText"));
        }
        return view;
    }

    private void initView(View view) {
        iconImage = (RoundedImageView) view.findViewById(R.id.icon_image);
        resultInfo = (FontTextView) view.findViewById(R.id.result_info_tv);  //Result info tv
        correctAnswer = (FontTextView) view.findViewById(R.id.correct_answer_tv);  //correct info tv
        particulars = (FontTextView) view.findViewById(R.id.particulars_tv);    //particulars
        incomeLayout = (LinearLayout) view.findViewById(R.id.income_layout);
        coins = (FontTextView) view.findViewById(R.id.coins_num);
        shareBtn = (FontTextView) view.findViewById(R.id.share_btn);
        closeBtn = (FontTextView) view.findViewById(R.id.close_btn);
        topAdsLayout = (LinearLayout) view.findViewById(R.id.top_ads_container);
        bottomAdsLayout = (LinearLayout) view.findViewById(R.id.bootoom_ads_container);

        /**
         * remind layout control
         * check box control
         * tv content info tv
         */
        remindLayout = (LinearLayout) view.findViewById(R.id.remind_layout);
        remindCheck = (CheckBox) view.findViewById(R.id.cb_remind);
        remindTextView = (FontTextView) view.findViewById(R.id.tv_info_remind);
    }

    private void initFragment() {
        remindTextView.setText(mEvent.getTransferInfo("remindMe"));
        /**
         * remind alarm
         */
        preferences = mActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        // With nothing saved, all 24 hours start false; a saved list must hold at least 24
        // entries, since the loop below reads indices 0 to 23.
        String listStr = preferences.getString("listStr", null);
        if (TextUtils.isEmpty(listStr)) {
            for (int i = 0; i < 24; i++) {
                initialType.add(false);
            }
        } else {
            Gson gson = new Gson();
            initialType = gson.fromJson(listStr, new TypeToken<ArrayList<Boolean>>() {
            }.getType());
        }
        strTimes.clear();
        //strtimes is 24hours date
        String show = mEvent.getTransferInfo("show");
        // With show "30", i = 7 gives "07:30" and i = 15 gives "15:30"; the zero padding makes
        // them compare equal to finalTime.
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                strTimes.add("0" + i + ":" + show);
            } else {
                strTimes.add(i + ":" + show);
            }
        }

        //next hour time
        String finalTime;
        // Next hour, padded the same way: at 8:xx this is 9, giving "09:30" for show "30".
        int hour = DateUtil.getCurrentHour() + 1;
        if (hour >= 10) {
            finalTime = "" + hour + ":" + show;
        } else {
            finalTime = "0" + hour + ":" + show;
        }

        for (int i = 0; i < strTimes.size(); i++) {
            if (initialType.get(i)) {
                alarmTimes.add(strTimes.get(i));
            }
        }

        // Net effect: the row is hidden and unchecked exactly when finalTime is in alarmTimes, and
        // shown checked otherwise; break keeps later entries from showing it again.
        if (alarmTimes.size() > 0) {
            for (int j = 0; j < alarmTimes.size(); j++) {
                if (finalTime.equals(alarmTimes.get(j))) {
                    remindLayout.setVisibility(View.GONE);
                    remindCheck.setChecked(false);
                    break;
                } else {
                    remindLayout.setVisibility(View.VISIBLE);
                    remindCheck.setChecked(true);
                }
            }
        } else {
            remindLayout.setVisibility(View.VISIBLE);
            remindCheck.setChecked(true);
        }

        // Wrong and right answers keep the inflated defaults.
        if (fragmentFlag == ENDING_PAGE_WRONG || fragmentFlag == ENDING_PAGE_RIGHT) {

        } else if (fragmentFlag == ENDING_PAGE_GIVEUP) {
            iconImage.setImageResource(R.mipmap.ending_giveup);
            resultInfo.setText(R.string.the_next);
            incomeLayout.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            coins.setText("" + coinsNum);
        } else if (fragmentFlag == ENDING_PAGE_SUCCESS) {
            iconImage.setImageResource(R.mipmap.ending_right);
            resultInfo.setText(R.string.successful);
            incomeLayout.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            coins.setText("" + coinsNum);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finds finalTime's index in strTimes, flags that hour, and commits the list
                // synchronously before scheduling the alarm.
                if (remindCheck.isChecked()) {
                    int position = 0;
                    for (int i = 0; i < strTimes.size(); i++) {
                        if (finalTime.equals(strTimes.get(i))) {
                            position = i;
                        }
                    }
                    initialType.set(position, true);
                    SharedPreferences.Editor editor = preferences.edit();
                    Gson gson = new Gson();
                    editor.putString("listStr", gson.toJson(initialType));
                    editor.commit();
                    Activity activity = mActivity;
                    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(ACTION);
                    intent.putExtra("channelId", mEvent.ID);
                    // Request code 0, so each new alarm reuses the same PendingIntent and replaces
                    // the earlier one; FLAG_UPDATE_CURRENT puts this channel's id on it.
                    PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // show must parse as a long here, or Long.parseLong throws out of onClick and
                    // the chat event below is not posted; the alarm time is DateUtil.setTime of it
                    // plus Constant.TIME_ONE_HOUR.
                    long millis = DateUtil.setTime(Long.parseLong(mEvent.getTransferInfo("show"))) + Constant.TIME_ONE_HOUR;
                    // RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
                    am.set(AlarmManager.RTC_WAKEUP, millis, pi);
                }
                // Posted whether or not a reminder was set, handing the chat to subscribers.
                EventBus.getBus().post(new PostEvent(2, mChat));
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server creates the share item from this event's id, device name and
                // description; only a ret of 1 with a chat goes on.
                ChatProxy.getInstance().newShareItem(1470426L, mEvent.ID, mEvent.DeviceName, mEvent.Description, 1, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> userComments) {
                        if (ret == 1 && chat != null) {
                            final ShareEntry entry;
                            // Title is "From <account> (<app name>)", the text falls back from
                            // DeviceName to Description, and the cover URL is signed only when
                            // present.
                            entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(mEvent.DeviceName) ? mEvent.Description : mEvent.DeviceName, chat.getShareUrl(), //
                                    TextUtils.isEmpty(mEvent.CoverUrl) ? null : TransferMgr.signUrl(mEvent.CoverUrl), chat.getAccountName(), "", null);
                            // runOnUiThread moves the launch of the share onto the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        // tts stays null on pages that did not speak, hence the check; shutdown frees the speech
        // engine.
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * deal str
     */

    private String formatString(String str) {
        // Null and empty strings come back unchanged; otherwise the string is URL-decoded as
        // UTF-8, with + turning into a space.
        if (str != null && str.length() > 0) {
            try {
                str = URLDecoder.decode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * The configured account's profile decides: ads appear only when its CreateTime is not today.
     * Each slot shows when its transfer info is not "0" and either the app configuration flag is 1
     * or the transfer info is "1"; for example, topAds "1" shows the top slot even with the flag
     * at 0, while "0" hides it regardless of the flag.
     */
    private void configAds(final Event mEvent) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            String topAds = mEvent.getTransferInfo("topAds");
                            if (!"0".equals(topAds)) {
                                if (AppConfiguration.get().topAds == 1 || "1".equals(topAds)) {
                                    topAdsLayout.setVisibility(View.VISIBLE);
                                    adsProxy = new AdsProxy();
                                    adsProxy.insertAds(mActivity, topAdsLayout, 2);
                                }
                            }
                            String bottomAds = mEvent.getTransferInfo("bottomAds");
                            if (!"0".equals(bottomAds)) {
                                if (AppConfiguration.get().bottomAds == 1 || "1".equals(bottomAds)) {
                                    bottomAdsLayout.setVisibility(View.VISIBLE);
                                    // Both slots assign adsProxy, so when both show it holds the
                                    // bottom slot's proxy.
                                    adsProxy = new AdsProxy();
                                    adsProxy.insertAds(mActivity, bottomAdsLayout, 2);
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * The engine starts asynchronously, so speech begins only in onInit after success; missing or
     * unsupported data for the default locale shows a toast instead, and QUEUE_ADD appends to
     * anything already queued.
     */
    private void ttsQuestion(final String content) {
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                //status==0表示模块化成功完成
                if (i == TextToSpeech.SUCCESS) {
                    int languence = tts.setLanguage(Locale.getDefault());
                    if (languence == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (languence == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    } else {
                        tts.speak(content, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }
}
