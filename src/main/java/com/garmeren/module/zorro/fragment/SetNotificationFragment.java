/*
 * Shows a list of reminder times and schedules a daily repeating broadcast alarm for each time the
 * user ticks. The times come in through newInstance as a string array. initList loads saved tick
 * flags from the "user" preferences under "listStr", also ticks the entry matching the coming
 * quarter-past time, and hands both lists to the adapter. When the done action is chosen,
 * onOptionsItemSelected cancels alarms for every position, reads the adapter's flags, schedules
 * alarms for the ticked times, saves the flags as JSON and finishes the activity. Flags are
 * matched to times by index, so both follow the order of strTimesList.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.zorro.adapter.AlamrAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SetNotificationFragment extends Fragment {
    private RecyclerView recyclerView;
    private AlamrAdapter adapter;
    private Activity mActivity;
    /**
     * Times shown by the adapter, rebuilt from strTimesList on every initList call.
     */
    private List<String> alamrList = new ArrayList<>();
    /**
     * Copy of all times, used to size the cancel loop.
     */
    private List<String> alamrList1 = new ArrayList<>();
    /**
     * Flags read back from the adapter on done; the flag at i refers to strTimesList[i].
     */
    private List<Boolean> type;
    /**
     * Tick flags restored from preferences, or 24 false flags when nothing is saved; this list is
     * what the adapter receives.
     */
    private List<Boolean> initialType = new ArrayList<>();
    /**
     * The ticked times, in strTimesList order, that setAlarm schedules.
     */
    private List<String> alamrTime = new ArrayList<>();
    private Long eventId;
    private Long chatId;
    /**
     * Broadcast action set on every alarm Intent; cancleAlarm and setAlarm must use the same
     * action for their PendingIntents to match.
     */
    public static String ACTION = "com.garmeren.livebox.BOOT_COMPLETED";
    private String[] strTimesList;
    private Event mEvent;
    private Chat mChat;
    public static String TAG = "SetNotificationFragment";
    public static long day = 24 * 60 * 60 * 1000;
    /**
     * The ids and times are kept in the arguments bundle so a fragment recreated by the system
     * after process death or a configuration change can restore them in onCreate.
     */
    public static SetNotificationFragment newInstance(Activity mActivity,Long eventId,Long chatId,String[] strTimesList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("eventId", eventId);
        bundle.putSerializable("chatId", chatId);
        bundle.putStringArray("strTimesList", strTimesList);
        SetNotificationFragment fragment = new SetNotificationFragment();
        fragment.setArguments(bundle);
        // The Activity reference is kept only on this instance and not in the bundle, so a
        // recreated fragment takes getActivity() in onCreate instead.
        fragment.mActivity = mActivity;
        fragment.eventId=eventId;
        fragment.chatId=chatId;
        fragment.strTimesList =strTimesList;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = getActivity();
        }
        Bundle args = getArguments();
        // A non-null strTimesList means the fields set by newInstance survived, so the values are
        // read back from the bundle only when they were lost.
        if (args != null && strTimesList == null) {
            eventId = (Long) args.getSerializable("eventId");
            chatId = (Long) args.getSerializable("chatId");
            strTimesList = args.getStringArray("strTimesList");
        }
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_notification, container, false);
        initView(view);
        initList();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            SharedPreferences sp = mActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
            String opts = sp.getString("listStr", null);
            if (TextUtils.isEmpty(opts)){
                for (int i = 0; i < 24; i++) {
                    initialType.add(false);
                }
            }else {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<Boolean>>(){}.getType();
                initialType = gson.fromJson(opts, listType);
            }
            // Cancelling request codes 0 to strTimesList.length - 1 covers every code setAlarm can
            // have used, since it never schedules more alarms than there are times.
            alamrList1.clear();
            for (int i = 0; i < strTimesList.length; i++) {
                alamrList1.add(strTimesList[i]);
            }
            cancleAlarm(alamrList1);
            // Runs after cancleAlarm so the new alarms are not cancelled; each true flag at i
            // picks strTimesList[i], so the adapter's list must be no longer than strTimesList.
            type = adapter.getBoollern();
            alamrTime.clear();
            for (int i = 0; i < type.size(); i++) {
                if (type.get(i)){
                    alamrTime.add(strTimesList[i]);
                }
            }
            setAlarm(alamrTime);
            // Saving the flags lets initList restore the same ticks the next time the screen
            // opens.
            SharedPreferences.Editor edit = sp.edit();
            Gson gson = new Gson();
            String json = gson.toJson(type);
            edit.putString("listStr",json);
            edit.commit();
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }
    private void initView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.alamr_listView);
    }

    /**
     * 取消定时任务
     */
    private void cancleAlarm(List<String> list) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        for (int i = 0; i < list.size(); i++) {
            // The request code plus the same action and no extras is what matches the
            // PendingIntent that setAlarm created; extras are not part of that match, so setAlarm
            // must update them, or its alarms would keep this one's missing channelId.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, intent, 0);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
     }
    /**
     * 定时任务
     */
    private void setAlarm(List<String> type) {

        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.putExtra("channelId", eventId);
        // Request codes are positions in the given list, not in strTimesList, so ticking the times
        // at indexes 2 and 5 uses codes 0 and 1.
        for (int i = 0; i < type.size(); i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            // Each alarm fires one minute before the parsed time. If that moment has already
            // passed, it moves one day ahead, e.g. 09:15 parsed at 10:00 gives 09:14 tomorrow.
            // DateUtil reads the "HH:mm" text on today's date, so adding one day puts it in the
            // future.
            long time = DateUtil.getStringToDate(type.get(i), "yyyy-MM-dd HH:mm:ss")-1000*60;
            if (time<=System.currentTimeMillis()){
                time = time + 24 * 60 * 60 * 1000L;
            }
            // The interval is one day; setInexactRepeating lets the system shift delivery to batch
            // alarms, so a reminder need not fire at the exact minute.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 60 * 60 * 1000L, pendingIntent);
        }
    }
    /**
     * 列表初始化
     */
    private void initList() {
        SharedPreferences sp = mActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String opts = sp.getString("listStr", null);
        if (TextUtils.isEmpty(opts)){
            for (int i = 0; i < 24; i++) {
                initialType.add(false);
            }
        }else {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Boolean>>(){}.getType();
            initialType = gson.fromJson(opts, listType);
        }
        long currentHour;
        // Picks the quarter-past slot to pre-tick: before minute 15 it is this hour, otherwise the
        // next, e.g. 09:05 gives 09:15 and 10:20 gives 11:15.
        long currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
        if(currentMinutes < 15){
            currentHour = DateUtil.getCurrentHour();
        } else {
            currentHour = DateUtil.getCurrentHour() + 1;
        }
        String aFewMinutes;
        // Single-digit hours get a leading zero so the text can equal two-digit-hour entries such
        // as 09:15.
        if(currentHour < 10){
            aFewMinutes = "0" + currentHour +":" + 15;
        } else {
            aFewMinutes = currentHour+":" + 15;
        }

        alamrList.clear();
        for (int i = 0; i < strTimesList.length; i++) {
            alamrList.add(strTimesList[i]);
        }
        // The pre-tick changes only the in-memory flags; it is saved only if done is chosen.
        for (int i = 0; i < alamrList.size(); i++) {
            if(aFewMinutes.equals(alamrList.get(i))){
                // set(i, true) replaces the flag at i, so the list keeps its size.
                initialType.set(i,true);
            }
        }
        adapter = new AlamrAdapter(alamrList, mActivity,initialType);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
