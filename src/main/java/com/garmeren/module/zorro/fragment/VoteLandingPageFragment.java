/*
 * Shows a page after a vote with a count, back and share buttons, and either a message and coin
 * area or a remind-me checkbox, chosen by endingFlag. The checkbox schedules or cancels a
 * broadcast one day ahead that carries channelId, and it is triggered at once when the remind case
 * applies. onCreateView also starts async calls: getChat on each share tap to build a ShareEntry,
 * getProfile followed by getEvent to decide on ads, and getEvent to fill the remind text. Each
 * callback posts its view changes with runOnUiThread.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;

public class VoteLandingPageFragment extends Fragment {

    /**
     * A boxed Long stored with putSerializable, so it can be null when passed in that way.
     */
    private Long channelId;
    private int number;
    private Long chatId;
    private Activity mActivity;
    private FontTextView numberTv;
    private Button backBtn;
    private Button shareBtn;
    /**
     * Compared with RECEIVEFLAG (0) and ENDINGFLAG (1). Any other value leaves the layout's
     * visibilities and the checkbox untouched.
     */
    private int endingFlag;
    private static int ENDINGFLAG = 1;
    private static int RECEIVEFLAG = 0;
    private CheckBox remindCb;
    private LinearLayout cointsLAyout;
    private FontTextView message;
    private LinearLayout remindMeLayout;
    private FontTextView remindMeInfo;
    /**
     * The action of the broadcast that the reminder alarm fires.
     */
    public static String ACTION = "com.garmeren.livebox.BOOT_COMPLETED";
    private  LinearLayout adsContainer;
    private  AdsProxy adsProxy;

    /**
     * Arguments are also kept in a Bundle, so they survive the fragment being recreated.
     */
    public static VoteLandingPageFragment newInstance(Long channelId, int number, Long chatId, int endingFlag) {
        VoteLandingPageFragment fragment = new VoteLandingPageFragment();
        fragment.channelId = channelId;
        fragment.number = number;
        fragment.chatId = chatId;
        fragment.endingFlag = endingFlag;
        Bundle args = new Bundle();
        args.putSerializable("channelId", channelId);
        args.putInt("number", number);
        args.putSerializable("chatId", chatId);
        args.putInt("endingFlag", endingFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            channelId = (Long) args.getSerializable("channelId");
            number = args.getInt("number");
            chatId = (Long) args.getSerializable("chatId");
            endingFlag = args.getInt("endingFlag");
        }
        mActivity = getActivity();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_vote_landing_page, container, false);
        numberTv = (FontTextView) v.findViewById(R.id.number_vote_landing);
        backBtn = (Button) v.findViewById(R.id.back_vote_landing);
        shareBtn = (Button) v.findViewById(R.id.share_vote_landing);
        adsContainer = (LinearLayout)v.findViewById(R.id.ads_container);
        // Concatenating with "" makes setText receive the number as a String.
        numberTv.setText(number+"");
        remindCb =(CheckBox) v.findViewById(R.id.cb_remind);
        remindMeLayout = (LinearLayout) v.findViewById(R.id.remind_layout);
        cointsLAyout = (LinearLayout) v.findViewById(R.id.ll_container);
        remindMeInfo =(FontTextView)v.findViewById(R.id.tv_info_remind);
        message = (FontTextView) v.findViewById(R.id.message_vote_landing);
        if(endingFlag == RECEIVEFLAG){
            cointsLAyout.setVisibility(View.VISIBLE);
            message.setVisibility(View.VISIBLE);
            remindMeLayout.setVisibility(View.GONE);
            remindCb.setChecked(false);
        } else if(endingFlag == ENDINGFLAG){
            cointsLAyout.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            remindMeLayout.setVisibility(View.VISIBLE);
            remindCb.setChecked(true);
        }
        CompoundButton.OnCheckedChangeListener remind = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The AlarmManager and PendingIntent are rebuilt on each change, so scheduling and
                // cancelling use equal pending intents.
                AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ACTION);
                intent.putExtra("channelId",channelId);
                // Request code 0 reuses any matching pending broadcast, and FLAG_UPDATE_CURRENT
                // puts this channel's id on it.
                PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (isChecked) {
                    //开启闹钟
                    // 24*60*60*1000 = 86,400,000 ms, one day from now, in wall-clock time that
                    // wakes the device.
                    am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(24*60*60*1000), pi);
                } else {
                    // cancel matches by the PendingIntent's action and request code, so it removes
                    // the alarm set by any earlier check of this box.
                    am.cancel(pi);
                }
            }
        };
        // This reads the checkbox state just set above, so the alarm is scheduled only when
        // endingFlag is ENDINGFLAG; a later tap on the checkbox goes to the same listener.
        if(remindCb.isChecked()){
            remind.onCheckedChanged(remindCb, true);
        }
        // The listener is attached after setChecked above, so setting the initial state does not
        // invoke it a second time.
        remindCb.setOnCheckedChangeListener(remind);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is fetched again on every tap, and the share is built from that
                // response.
                ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Builds a title of "From <account> (<app name>)". The text is the
                                // chat's Title, or its Message when Title is empty. The file URL
                                // is signed only when FileUrl is non-empty and is otherwise null.
                                // For account "Ann" with an empty title and message "Hi", the text
                                // is "Hi".
                                final ShareEntry entry = new ShareEntry(5,
                                        "From "
                                                + chat.getAccountName()
                                                + " ("
                                                + mActivity.getResources().getString(R.string.app_name)
                                                + ")",
                                        !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, chat.getShareUrl(),
                                        !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null,
                                        chat.getAccountName(), "", chat);
                                // This already runs on the UI thread, where runOnUiThread executes
                                // its runnable immediately.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        // Ads are considered only when DateUtil.isCreatToday is false for the profile's
        // CreateTime. The channel event is then fetched to read its topAds setting.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    final Event channelEvent = event;
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String topads = channelEvent.getTransferInfo("topAds");
                                            // A topAds value of "0" always hides ads. Otherwise
                                            // they show when the app-wide topAds is 1 or the
                                            // channel value is "1". A null channel value with
                                            // app-wide 1 shows ads, and "1" with app-wide 0 also
                                            // shows them.
                                            if (!"0".equals(topads)
                                                    && (AppConfiguration.get().topAds == 1 || "1"
                                                    .equals(topads))) {
                                                // Ads go into adsContainer, which is made visible
                                                // here; the stored adsProxy is replaced on each
                                                // call.
                                                adsContainer.setVisibility(View.VISIBLE);
                                                adsProxy = new AdsProxy();
                                                adsProxy.insertAds(mActivity,
                                                        adsContainer, 2);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
        // The remind text comes from the channel event's "remindMe" transfer info and is set only
        // when ret is 1.
        EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                final Event channelEvent = event;
                if(ret == 1){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String txt = channelEvent.getTransferInfo("remindMe");
                            remindMeInfo.setText(txt);
                        }
                    });
                }
            }
        });
        return v;
    }
}
