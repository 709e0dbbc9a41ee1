/*
 * Receives text frames from a WebSocketAWSClient and handles each one on the UI thread of the
 * activity stored by the latest newInstance call. Each frame that is JSON and arrives while the
 * app is in the foreground is parsed into an EosHotNewsBean and sent down one branch: recent call
 * frames open a call screen or post a CallBackEvent, group frames refresh the timeline and raise a
 * notification, type 110 starts a call screen or notifies, and type 111 cancels a call
 * notification. The class name of the top activity decides between opening a screen and posting an
 * event, and the group_mute preferences can suppress notifications. After any branch, the frame's
 * create time is saved in the pullTimer preferences.
 */
package com.garmeren.module.aws;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.CallBackEvent;
import com.garmeren.android.events.GroupCallEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;
import com.garmeren.module.eos.activity.RtcGroupRoomActivity;
import com.garmeren.module.eos.activity.WebRtcRoomActivity;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * Process-wide singleton that turns each websocket text frame into call screens, timeline
 * refreshes or notifications, all run on the UI thread of the activity most recently passed in.
 */
public class AwsWebsocket {
    /**
     * Written by newInstance and read inside onNotify on the socket's thread, so volatile makes
     * the newest activity visible there. Every screen start, preference read and notification
     * below goes through this activity.
     */
    volatile Activity context;
    /**
     * The single process-wide instance, set only by newInstance.
     */
    private static AwsWebsocket awsWebsocket;
    /**
     * Created by the first init call and kept afterwards, so later init calls on this instance are
     * ignored even if they pass other arguments.
     */
    private WebSocketAWSClient client;

    private AwsWebsocket(Activity ctx){
        this.context = ctx;
    }

    /**
     * Only the first call creates the instance; every call stores ctx, so callbacks run against
     * the most recently passed activity.
     */
    public static AwsWebsocket newInstance(Activity ctx){
        if(awsWebsocket == null){
            awsWebsocket = new AwsWebsocket(ctx);
        } else {
            awsWebsocket.context = ctx;
        }
        return awsWebsocket;
    }
    /**
     * Appends the udid and gk query to baseUrl, so baseUrl "B", udid "u1" and gk "g2" give
     * "B?udid=u1&gid=g2". Creating the client starts the connection at once. The listener reads
     * the context field when each frame arrives, not when init is called.
     */
    public void init(String baseUrl, String udid, String gk){

        if(client == null) {
            client = new WebSocketAWSClient(baseUrl + String.format("?udid=%s&gid=%s", udid, gk), new ApiWebSocketListner() {
                @Override
                public void onNotify(String msg) {
                    // onNotify is called on OkHttp's thread, so all handling is posted to the main
                    // thread of whichever activity is stored when the frame arrives.
                    context.runOnUiThread(() -> {

                        String message = msg;
                        Log.i("AwsWebsocket","收到一条WebSocket消息 ： "+message);
                        // Only frames containing a double quote go through StringUtil.jsonString
                        // before the JSON check. Other frames are checked as received.
                        if(message.contains("\"")){
                           message = StringUtil.jsonString(message);
                        }
                        // An empty result, a non-JSON frame, or a frame that arrives while the app
                        // is not in the foreground ends handling before parsing. None of these
                        // update the pullTimer timestamp.
                        if(!TextUtils.isEmpty(message)) {
                            if (!ChainUtil.isJson(message)) {
                                return;
                            }
                            if (isBackground(context)) {
                                return;
                            }

                            // A new Gson instance maps each frame onto the bean. isMute is read by
                            // group key, defaults to false when the key is absent, and only the
                            // two notification branches use it.
                            EosHotNewsBean bean = new Gson().fromJson(message, EosHotNewsBean.class);
                            boolean isMute = context.getSharedPreferences("group_mute", Context.MODE_PRIVATE).getBoolean(bean.getGk(), false);
                            // Class name of the top task's top activity. It is compared below
                            // against fully qualified names, and a null value blocks every branch
                            // that tests it.
                            String lastActivity = getTopActivity(context);

                            // A call frame with an empty room id fails this test and is checked
                            // against the later branches like any other frame.
                            if (bean.isCall() && !TextUtils.isEmpty(bean.getRoomId())) {
                                long time = System.currentTimeMillis();
                                long create_time = bean.getCreate_time();
                                // The age is in whole seconds, with create_time taken as epoch
                                // milliseconds. A frame created 90500 ms ago gives 90 and is
                                // handled; one created 120000 ms ago gives 120 and is skipped. A
                                // create_time ahead of the device clock gives a negative age,
                                // which passes.
                                long second = (time - create_time)/1000;
                                // Only calls started within the last two minutes are handled
                                if (second < 120) {
                                    Chat chat = new Chat();
                                    chat.Type = bean.getType();
                                    chat.CreateTime = bean.getCreate_time();
                                    chat.SubType = bean.getSubtype();
                                    // ExtraInfo holds the room id after the "#rtc=" prefix and
                                    // Message holds it bare. Subtype 1 passes Message to the
                                    // invite screen as the room.
                                    chat.ExtraInfo = "#rtc=" + bean.getRoomId();
                                    chat.m_LastName = bean.getAccountName();
                                    chat.AccountID = bean.getAccount_id();
                                    if(!TextUtils.isEmpty(bean.getDescription())){
                                        chat.Title = bean.getDescription();
                                    }
                                    chat.Message = bean.getRoomId();
                                    // Subtypes 2 and 3 only post a CallBackEvent, and only while
                                    // the invite or group room screen is on top, so they never
                                    // open a screen. Any subtype other than 1, 2 or 3 does nothing
                                    // beyond building the Chat.
                                    if (chat.SubType == 2) {

                                        if (lastActivity != null && (lastActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity") || lastActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))) {

                                            // For subtype 2 the event is posted when there is no
                                            // description, or when the description contains this
                                            // account's id and hostId equals it. With id 42,
                                            // description "42,57" and hostId "42" it is posted;
                                            // with hostId "57" it is not.
                                            if (TextUtils.isEmpty(bean.getDescription()) || (bean.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !TextUtils.isEmpty(bean.getHostId()) && bean.getHostId().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)))) {
                                                EventBus.getBus().post(new CallBackEvent(chat));
                                            }
                                        }

                                    } else if (chat.SubType == 3) {
                                        if (lastActivity != null && (lastActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity") || lastActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))) {

                                            // Subtype 3 applies the same description test without
                                            // the host check.
                                            if (TextUtils.isEmpty(bean.getDescription()) || bean.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                                EventBus.getBus().post(new CallBackEvent(chat));
                                            }
                                        }

                                    } else if (chat.SubType == 1) {
                                        // Subtype 1 without a description posts the event if the
                                        // invite screen is on top. Otherwise it starts the invite
                                        // screen for the room, unless CallRtcActivity is on top.
                                        if(TextUtils.isEmpty(bean.getDescription())){
                                            if(lastActivity !=null && lastActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity")){
                                                EventBus.getBus().post(new CallBackEvent(chat));
                                            }else if(lastActivity !=null && !lastActivity.equals("com.garmeren.module.eos.activity.CallRtcActivity")){
                                                InviteCallRtcActivity.start(context, chat.Message, true, 1, chat.getAccountId(), chat.Type,chat.m_LastName);
                                            }
                                        }else{
                                            // With a description, the group room screen opens only
                                            // when the description contains this account's id and
                                            // that screen is not already on top. The room id is
                                            // passed both as the room and as the last argument.
                                            if(bean.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))&& lastActivity != null && !lastActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity")){
                                                RtcGroupRoomActivity.start(context, bean.getRoomId(), bean.getDescription(),
                                                        bean.getAccount_id(), true, chat.SubType, chat.Type, bean.getRoomId());
                                            }
                                        }
                                    }
                                }
                            } else if (!TextUtils.isEmpty(bean.getGk()) && !isBackground(context)  && lastActivity != null && (lastActivity.equals("com.garmeren.module.eos.activity.ChainChatRoomActivity") || lastActivity.equals("com.garmeren.module.eos.activity.RoomEditActivity"))) {
                                // Reached for any frame that is not a valid call, has a group key,
                                // and arrives while a chat room or room edit screen is on top.
                                // This includes types 110 and 111. The refresh event and the bean
                                // itself are posted so that screen can update, and no notification
                                // is raised.
                                EventBus.getBus().post(new RefreshTimeLineEvent());
                                EventBus.getBus().post(bean);
                            } else if (!TextUtils.isEmpty(bean.getGk()) && bean.getType() < 100) {
                                // Other frames with a group key and a type below 100 refresh the
                                // timeline, then notify unless the sender is this account or the
                                // group is muted. Frames that match no branch, such as type 105
                                // with a group key, only update the timestamp.
                                EventBus.getBus().post(new RefreshTimeLineEvent());
                                if (!AppConfiguration.get().ACCOUNT_ID.equals(bean.getAccount_id()) && !isMute) {
                                    NotificationManager notificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Tapping opens MainActivity with CLEAR_TOP. Request code 0
                                    // with FLAG_UPDATE_CURRENT makes every notification here share
                                    // one PendingIntent, which is updated in place.
                                    final Intent intent = new Intent(context, MainActivity.class);
                                    intent.setFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    final PendingIntent activity = PendingIntent.getActivity(
                                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    Notification.Builder nBuilder;
                                    // From Android O a channel id is required. AppConfiguration's
                                    // APP value serves as that id, so a channel with that id has
                                    // to exist for the notification to show.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        nBuilder = new Notification.Builder(context, AppConfiguration.get().APP);

                                    } else {
                                        nBuilder = new Notification.Builder(context);
                                    }

                                    nBuilder.setAutoCancel(true);
                                    // Type 51 gets a fixed invite text from resources under the
                                    // frame's title. Other types use the title and description
                                    // only when they are non-empty.
                                    if (bean.getType() == 51) {
                                        nBuilder.setContentTitle(bean.getTitle());
                                        nBuilder.setContentText(context.getText(R.string.tip_invite_message));
                                    } else {
                                        if (!TextUtils.isEmpty(bean.getTitle())) {
                                            nBuilder.setContentTitle(bean.getTitle());
                                        }
                                        if (!TextUtils.isEmpty(bean.getDescription())) {
                                            String des = bean.getDescription();
                                            // The description may hold the six-character escape
                                            // sequences for < and >. These are turned back into
                                            // brackets before ChainCommonUtil builds the spanned
                                            // text.
                                            if (des.contains("\\u003c")) {
                                                des = des.replace("\\u003c", "<");
                                            }
                                            if (des.contains("\\u003e")) {
                                                des = des.replace("\\u003e", ">");
                                            }
                                            nBuilder.setContentText(ChainCommonUtil.analyseData(new SpannableStringBuilder(des), context));
                                        }
                                    }
                                    nBuilder.setSmallIcon(R.mipmap.ic_launcher);

                                    // With several comma-separated URLs only the first is loaded,
                                    // so "a.jpg,b.jpg" loads "a.jpg".
                                    if (!TextUtils.isEmpty(bean.getImage_url())) {
                                        String image_url;
                                        if (bean.getImage_url().contains(",")) {
                                            String[] images = bean.getImage_url().split(",");
                                            image_url = images[0];
                                        } else {
                                            image_url = bean.getImage_url();
                                        }
                                        // Picasso holds its Target weakly, so the anonymous target
                                        // is passed through HeldTarget.hold. The notification is
                                        // posted only from the callbacks below, once loading ends.
                                        Picasso.with(context).load(image_url).into(HeldTarget.hold(new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                // A null bitmap posts no notification at all.
                                                if (bitmap != null) {
                                                    nBuilder.setLargeIcon(bitmap)
                                                            .setWhen(System.currentTimeMillis())
                                                            .setShowWhen(true)
                                                            .setDefaults(Notification.DEFAULT_SOUND)
                                                            .setContentIntent(activity);
                                                    if (notificationManager != null) {
                                                        // The sender's account id is the notification id, so
                                                        // a newer message from the same sender replaces the
                                                        // older one. Senders with id 0 or below share id 10.
                                                        if (bean.getAccount_id() > 0) {
                                                            notificationManager.notify(Integer.valueOf(bean.getAccount_id() + ""), nBuilder.build());
                                                        } else {
                                                            notificationManager.notify(10, nBuilder.build());
                                                        }

                                                    }
                                                }
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {
                                                // A failed image load still posts the notification,
                                                // without a large icon and with the same id rule.
                                                nBuilder.setWhen(System.currentTimeMillis())
                                                        .setShowWhen(true)
                                                        .setDefaults(Notification.DEFAULT_SOUND)
                                                        .setContentIntent(activity);
                                                if (notificationManager != null) {
                                                    if (bean.getAccount_id() > 0) {
                                                        notificationManager.notify(Integer.valueOf(bean.getAccount_id() + ""), nBuilder.build());
                                                    } else {
                                                        notificationManager.notify(10, nBuilder.build());
                                                    }

                                                }
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }
                                        }));
                                    } else {
                                        // With no image URL the notification is posted at once.
                                        nBuilder.setWhen(System.currentTimeMillis())
                                                .setShowWhen(true)
                                                .setDefaults(Notification.DEFAULT_SOUND)
                                                .setContentIntent(activity);
                                        if (notificationManager != null) {
                                            if (bean.getAccount_id() > 0) {
                                                notificationManager.notify(Integer.valueOf(bean.getAccount_id() + ""), nBuilder.build());
                                            } else {
                                                notificationManager.notify(10, nBuilder.build());
                                            }

                                        }
                                    }
                                }
                            } else if (bean.getType() == 110) {
                                // Type 110 refreshes the timeline and does nothing more when the
                                // description is empty. Otherwise it starts a call screen, unless
                                // one of the three call screens is already on top.
                                EventBus.getBus().post(new RefreshTimeLineEvent());
                                if (!TextUtils.isEmpty(bean.getDescription())) {
                                    if (bean.getDescription().contains("mList") && ChainUtil.inMemberList(bean.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !"com.garmeren.module.eos.activity.WebRtcRoomActivity".equals(lastActivity)
                                            && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(lastActivity) && !"com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity".equals(lastActivity)) {
                                        // Group 1 is the text after the first "mList=" up to the
                                        // next "&" or the end, so "p?mList=7,42&k=v" gives "7,42".
                                        // The aliRTC video prefix calls AliWebRtcChatActivity with
                                        // true as its last flag, and the audio prefix with false.
                                        // Any other description starts WebRtcRoomActivity with
                                        // code 10 and the parsed list.
                                        Pattern p = Pattern.compile("mList=(.*?)(&|$)");

                                        Matcher m = p.matcher(bean.getDescription());
                                        if (m.find()) {
                                            String mlist = m.group(1);
                                            if(bean.getDescription().startsWith("aliRTC://video?")){
                                                AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()),bean.getDescription(), true);

                                            }else if(bean.getDescription().startsWith("aliRTC://audio")) {
                                                AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()),bean.getDescription(), false);

                                            }else{
                                                WebRtcRoomActivity.start(context, bean.getGk(), bean.getAccount_id(), mlist, 10, bean.getDescription());
                                            }

                                        }
                                    } else if (!bean.getDescription().contains("mList") && !"com.garmeren.module.eos.activity.WebRtcRoomActivity".equals(lastActivity)
                                            && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(lastActivity) && !"com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity".equals(lastActivity)) {

                                        // Without mList, the list is built as sender then this
                                        // account, so sender 7 and account 42 give "7,42". The
                                        // room screen then gets code 11.
                                        String mlist = bean.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                                        if(bean.getDescription().startsWith("aliRTC://video?")){
                                            AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()),bean.getDescription(), true);

                                        }else if(bean.getDescription().startsWith("aliRTC://audio")) {
                                            AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()),bean.getDescription(), false);

                                        }else{
                                            WebRtcRoomActivity.start(context, bean.getGk(), bean.getAccount_id(), mlist, 11, bean.getDescription());
                                        }

                                    } else {

                                        // Reached when a call screen is already on top, or when
                                        // mList is present but this account is not in it. A
                                        // notification with the sender's name and title is shown
                                        // instead, unless this account sent the frame or the group
                                        // is muted.
                                        if (!AppConfiguration.get().ACCOUNT_ID.equals(bean.getAccount_id()) && !isMute) {
                                            NotificationManager notificationManager = (NotificationManager) context
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                            final Intent intent = new Intent(context, MainActivity.class);
                                            intent.setFlags(
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                            final PendingIntent activity = PendingIntent.getActivity(
                                                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            Notification.Builder nBuilder;

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                                nBuilder = new Notification.Builder(context, AppConfiguration.get().APP);

                                            } else {
                                                nBuilder = new Notification.Builder(context);
                                            }


                                            nBuilder.setAutoCancel(true);
                                            if (!TextUtils.isEmpty(bean.getAccountName())) {
                                                nBuilder.setContentTitle(bean.getAccountName());
                                            }
                                            if (!TextUtils.isEmpty(bean.getTitle())) {
                                                nBuilder.setContentText(bean.getTitle());
                                            }
                                            nBuilder.setSmallIcon(R.mipmap.ic_launcher);

                                            nBuilder.setWhen(System.currentTimeMillis())
                                                    .setShowWhen(true)
                                                    .setDefaults(Notification.DEFAULT_SOUND)
                                                    .setContentIntent(activity);
                                            if (notificationManager != null) {
                                                if (bean.getAccount_id() > 0) {
                                                    notificationManager.notify(Integer.valueOf(bean.getAccount_id() + ""), nBuilder.build());
                                                } else {
                                                    notificationManager.notify(10, nBuilder.build());
                                                }


                                            }
                                        }
                                    }
                                }
                            } else if (bean.getType() == 111) {
                                EventBus.getBus().post(new RefreshTimeLineEvent());
                                NotificationManager notificationManager = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                if (notificationManager != null) {
                                    // Cancels the notification with tag CALL_NOTIFICATION and id
                                    // 110, then posts a GroupCallEvent for the group. Cancelling a
                                    // notification that is not showing has no effect.
                                    notificationManager.cancel("CALL_NOTIFICATION", 110);
                                }
                                GroupCallEvent event = new GroupCallEvent(bean.getGk());
                                EventBus.getBus().post(event);
                            }

                            // Every frame that passed the JSON and foreground checks stores its
                            // create_time here, whichever branch ran, including calls older than
                            // two minutes. apply writes to disk asynchronously.
                            SharedPreferences sharedPreferences = context.getSharedPreferences("pullTimer", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong("latestTimeStamp", bean.getCreate_time());
                            editor.apply();


                        }

                    });
                }

                @Override
                public void onFailure(Throwable t, Response response) {
                    // Failures that WebSocketAWSClient does not retry end here and are only
                    // printed. Nothing on this side reconnects.
                    System.out.println("Got Error: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Closes the socket but leaves client set, so a later init on this instance will not connect
     * again.
     */
    public void close(){
        if(client !=null){
            client.close();
        }
    }

    /**
     * Returns the class name of the top activity in the first task reported by getRunningTasks(1),
     * or null when no ActivityManager is available.
     */
    static String getTopActivity(Context context)
    {
        String topActivityClassName=null;
        ActivityManager activityManager =
                (ActivityManager) (context.getSystemService(android.content.Context.ACTIVITY_SERVICE));
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo f = runningTaskInfos.get(0);
            ComponentName componentName = f.topActivity;
            topActivityClassName=componentName.getClassName();
        }
        return topActivityClassName;
    }

    /**
     * Finds the process named after this package. Any importance other than IMPORTANCE_FOREGROUND
     * counts as background. If the process is not listed or the list is null, it reports
     * foreground by returning false.
     */
    static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = (am!=null && am.getRunningAppProcesses()!=null)?am.getRunningAppProcesses(): new ArrayList<>();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(),"此appimportace ="
                        + appProcess.importance
                        +",context.getClass().getName()="+context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(),"处于后台"
                            + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(),"处于前台"
                            + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}
