/*
 * Connects the app to a websocket push channel and turns each pushed message into an in-app
 * action. init passes the keys from TransferConfig and a listener to the shared
 * WebSocketApiClientWebsocket singleton; registerWebSocket and closeWebSocket send their requests
 * through that same singleton. Each message is handled on the UI thread. Depending on its fields
 * and the screen on top, it becomes an event-bus post, the start of a call screen, or a system
 * notification. The message's creation time is then saved to preferences. isBackground and
 * getTopActivity are checked again for every message.
 */
package com.garmeren.module.ali;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.module.ali.constant.SdkConstant;
import com.garmeren.module.ali.model.ApiCallback;
import com.garmeren.module.ali.model.ApiRequest;
import com.garmeren.module.ali.model.ApiResponse;
import com.garmeren.module.ali.model.ApiWebSocketListner;
import com.garmeren.module.ali.model.WebSocketClientBuilderParams;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;
import com.garmeren.module.eos.activity.RtcGroupRoomActivity;
import com.garmeren.module.eos.activity.WebRtcRoomActivity;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliyunWebsocket {
    /**
     * Static, so every instance shares it. It is set only in the register success callback, from
     * the "device_id" field of the reply, and stays null until a register reply arrives.
     */
    private static String myId;
    /**
     * An Activity rather than a plain Context, because incoming messages are posted with
     * runOnUiThread. It is also used for system services, shared preferences and starting screens.
     */
    private final Activity context;

    public AliyunWebsocket(Activity context) {
        this.context = context;
    }

    /**
     * Sends the unregister request through the singleton. Both outcomes are only printed, so
     * callers get no signal of success or failure.
     */
    public void closeWebSocket(){
        WebSocketApiClientWebsocket.getInstance().close(new ApiCallback() {
            @Override
            public void onFailure(ApiRequest request, Exception exception) {
                exception.printStackTrace();
            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                try {
                    String resultStr = getResultString(response);
                    System.out.println(resultStr);
                    System.out.println("closed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The JSON body is built by concatenation, with deviceId placed between quotes as given and
     * gid as a bare number. For example, deviceId "abc" and gid 5 give {"udid": "abc", "gid":5}. A
     * null gid is written as the text null.
     */
    public void registerWebSocket(String deviceId ,Integer gid){
        String body = "{\"udid\": \"" + deviceId +"\", \"gid\":" + gid + "}";
        WebSocketApiClientWebsocket.getInstance().register(body.getBytes(SdkConstant.CLOUDAPI_ENCODING), new ApiCallback() {
            @Override
            public void onFailure(ApiRequest request, Exception exception) {
                exception.printStackTrace();
                CLog.i("AliyunWebsocket", "websocket register failed: " + exception.getMessage());
            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                try {
                    String resultStr = getResultString(response);
                    JsonObject jsonObject = new Gson().fromJson(resultStr, JsonObject.class);
                    // If the reply has no "device_id" member, get returns null and getAsString
                    // throws. The catch below prints that, and myId keeps its previous value.
                    myId = jsonObject.get("device_id").getAsString();
                    System.out.println(getResultString(response));
                    System.out.println("connected as " + myId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decodes with SdkConstant.CLOUDAPI_ENCODING, the same charset registerWebSocket uses to
     * encode its body.
     */
    private static String getResultString(ApiResponse response) throws IOException {
        return new String(response.getBody(), SdkConstant.CLOUDAPI_ENCODING) ;
    }

    /**
     * gCode is used as the host both here and in the singleton's init below. The listener has to
     * be on builderParams before that init call, because the client is set up from these params.
     */
    public void init(String gCode){
        TransferConfig config = TransferConfig.get();
        WebSocketClientBuilderParams builderParams = new WebSocketClientBuilderParams();
        builderParams.setAppKey(config.getAccessKey());
        builderParams.setHost(gCode);
        builderParams.setAppSecret(config.getSecretKey());
        builderParams.setApiWebSocketListner(new ApiWebSocketListner() {
            @Override
            public void onNotify(final String message) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean inBackground = isBackground(context);
                        if (inBackground) {
                            CLog.writeLog("info", "AliyunWebsocket", "处于后台");
                        } else {
                            CLog.writeLog("info", "AliyunWebsocket", "处于前台");
                        }
                        CLog.writeLog("info", "AliyunWebsocket", "收到一条WebSocket消息 ： " + message);
                        CLog.i("AliyunWebsocket", "收到一条WebSocket消息 ： " + message);
                        String s = null;
                        // Messages containing a double quote go through StringUtil.jsonString
                        // first. Anything else is used exactly as received.
                        if (message.contains("\"")) {
                            s = StringUtil.jsonString(message);
                        } else {
                            s = message;
                        }
                        // Empty text, or text that ChainUtil.isJson rejects, is dropped without
                        // any action. The saved timestamp is not updated in that case.
                        if (!TextUtils.isEmpty(s)) {
                            if (ChainUtil.isJson(s)) {
                                // Checked again right before parsing. If the app is in the
                                // background, the method returns here, so nothing is dispatched
                                // and no timestamp is saved.
                                if (isBackground(context)) {
                                    return;
                                }
                                // b reads the "group_mute" preferences keyed by the group key and
                                // defaults to false. Only the notification branches below read it.
                                EosHotNewsBean data = new Gson().fromJson(s, EosHotNewsBean.class);
                                SharedPreferences groupMute = context.getSharedPreferences("group_mute", Context.MODE_PRIVATE);
                                boolean b = groupMute.getBoolean(data.getGk(), false);
                                // Routing compares this class name as a string against the known
                                // screen names. A null value means no ActivityManager was
                                // available.
                                String topActivity = getTopActivity(context);
                                // The branches below are tried in order and only the first match
                                // runs. Because of that, a call message with a room id never
                                // reaches the timeline or notification branches, even when it is
                                // too old to be handled.
                                if (data.isCall() && !TextUtils.isEmpty(data.getRoomId())){
                                    // Only handle calls created less than 120 seconds ago
                                    long offset = (System.currentTimeMillis() - data.getCreate_time()) / 1000;
                                    if (offset < 120){
                                        // The Chat copies the call fields. Message carries the
                                        // room id, and that is what the call screens and
                                        // CallBackEvent receivers get.
                                        Chat chat = new Chat();
                                        chat.Type = data.getType();
                                        chat.CreateTime = data.getCreate_time();
                                        chat.SubType = data.getSubtype();
                                        chat.ExtraInfo = "#rtc=" + data.getRoomId();
                                        chat.m_LastName = data.getAccountName();
                                        chat.AccountID = data.getAccount_id();
                                        if (!TextUtils.isEmpty(data.getDescription())){
                                            chat.Title = data.getDescription();
                                        }
                                        chat.Message = data.getRoomId();
                                        // For subtype 2, && binds tighter than ||. An empty
                                        // description alone is enough to post. Otherwise the
                                        // description must contain the own account id and hostId
                                        // must equal it.
                                        if (chat.SubType.intValue() == 2 && topActivity != null &&
                                                (topActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity")
                                                || topActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity")) ){
                                            if (TextUtils.isEmpty(data.getDescription()) || data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !TextUtils.isEmpty(data.getHostId()) && data.getHostId().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                                EventBus.getBus().post(new CallBackEvent(chat));
                                            }
                                        }else if (chat.SubType.intValue() == 3 && topActivity != null &&
                                                (topActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity")
                                                        || topActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))){
                                            // Subtype 3 posts to the open call screen when the
                                            // description is empty or contains the own account id.
                                            // No host check is made.
                                            if (TextUtils.isEmpty(data.getDescription()) || data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                                                EventBus.getBus().post(new CallBackEvent(chat));
                                            }
                                        }else if (chat.SubType.intValue() == 1){
                                            if (TextUtils.isEmpty(data.getDescription())){
                                                if (topActivity != null && topActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity")){
                                                    EventBus.getBus().post(new CallBackEvent(chat));
                                                }else if (topActivity != null && !topActivity.equals("com.garmeren.module.eos.activity.CallRtcActivity")){
                                                    InviteCallRtcActivity.start(context, chat.Message, true, 1, chat.getAccountId(), chat.Type, chat.m_LastName);
                                                }
                                            }else {
                                                // A non-empty description opens the group room
                                                // screen, but only when it contains the own account
                                                // id and the group room is not already on top.
                                                if (data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && topActivity != null && !topActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity")){
                                                    RtcGroupRoomActivity.start(context, data.getRoomId(), data.getDescription(), data.getAccount_id(), true, chat.SubType, chat.Type, data.getRoomId());
                                                }
                                            }
                                        }
                                    }
                                }else if (!TextUtils.isEmpty(data.getGk()) && !isBackground(context) && topActivity != null
                                        && (topActivity.equals("com.garmeren.module.eos.activity.ChainChatRoomActivity")
                                        || topActivity.equals("com.garmeren.module.eos.activity.RoomEditActivity"))){
                                    EventBus.getBus().post(new RefreshTimeLineEvent());
                                    EventBus.getBus().post(data);
                                }else if (!TextUtils.isEmpty(data.getGk()) && data.getType() < 100){
                                    EventBus.getBus().post(new RefreshTimeLineEvent());
                                    if (!AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id()) && b == false) {
                                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        Intent notificationIntent = new Intent(context, MainActivity.class);
                                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Request code 0 with FLAG_UPDATE_CURRENT means every
                                        // notification from this class shares one PendingIntent.
                                        // Tapping any of them brings MainActivity forward with
                                        // CLEAR_TOP.
                                        final PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        final Notification.Builder mBuilder;
                                        // On Android O and later, the platform requires a channel
                                        // id, and AppConfiguration.APP is used for it. Older
                                        // versions use the constructor without a channel.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                            mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
                                        }else{
                                            mBuilder = new Notification.Builder(context);
                                        }
                                        mBuilder.setAutoCancel(true);
                                        // Type 51 gets a fixed invite text from resources. Other
                                        // types use the title and description, each only when
                                        // present.
                                        if (data.getType() == 51){
                                            mBuilder.setContentTitle(data.getTitle());
                                            mBuilder.setContentText(context.getText(R.string.tip_invite_message));
                                        }else {
                                            if (!TextUtils.isEmpty(data.getTitle())){
                                                mBuilder.setContentTitle(data.getTitle());
                                            }
                                            if (!TextUtils.isEmpty(data.getDescription())) {
                                                String description = data.getDescription();
                                                if (description.contains("\\u003c")){
                                                    description = description.replace("\\u003c", "<");
                                                }
                                                if (description.contains("\\u003e")){
                                                    description = description.replace("\\u003e", ">");
                                                }
                                                mBuilder.setContentText(ChainCommonUtil.analyseData(new SpannableStringBuilder(description), context));
                                            }
                                        }
                                        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                        if (!TextUtils.isEmpty(data.getImage_url())) {
                                            String imgUrl = data.getImage_url();
                                            // A comma-separated image list uses only its first
                                            // entry. For example, "x.jpg,y.jpg" loads "x.jpg".
                                            if(imgUrl.contains(",")){
                                                String[] split = imgUrl.split(",");
                                                imgUrl = split[0];
                                            }
                                            // The Target is held only weakly by Picasso, so
                                            // HeldTarget holds it until either callback runs.
                                            Picasso.with(context).load(imgUrl).into(HeldTarget.hold(new Target() {
                                                @Override
                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    // A null bitmap in the success callback means no
                                                    // notification is posted. The failure callback still
                                                    // posts one, just without a large icon.
                                                    if (bitmap != null) {
                                                        mBuilder.setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(intent);
                                                        if (mNotificationManager != null) {
                                                            if (data.getAccount_id() > 0){
                                                                // Using the sender's account id as the notification
                                                                // id makes a newer message from the same sender
                                                                // replace the earlier one. Id 10 is shared by all
                                                                // senders whose id is not positive.
                                                                mNotificationManager.notify(Integer.valueOf(data.getAccount_id() + "" ), mBuilder.build());
                                                            }else {
                                                                mNotificationManager.notify(10, mBuilder.build());
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onBitmapFailed(Drawable errorDrawable) {
                                                    mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                                            .setDefaults(Notification.DEFAULT_SOUND).setContentIntent(intent);

                                                    if (mNotificationManager != null) {
                                                        if (data.getAccount_id() > 0){
                                                            mNotificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                                                        }else {
                                                            mNotificationManager.notify(10, mBuilder.build());
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                }
                                            }));
                                        } else {
                                            // Without an image, the notification is posted at once
                                            // with all default alerts and high priority. The image
                                            // path sets only the default sound.
                                            mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                                    .setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH).setContentIntent(intent);
                                            if (mNotificationManager != null) {
                                                if (data.getAccount_id() > 0){
                                                    mNotificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                                                }else {
                                                    mNotificationManager.notify(10, mBuilder.build());
                                                }
                                            }
                                        }
                                    }
                                } else if (data.getType() == 110){
                                    EventBus.getBus().post(new RefreshTimeLineEvent());
                                    if (!TextUtils.isEmpty(data.getDescription())){
                                        // This branch needs an "mList" marker in the description
                                        // and the own id found by ChainUtil.inMemberList. None of
                                        // the three call screens may be on top.
                                        if (data.getDescription().contains("mList") && ChainUtil.inMemberList(data.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID))
                                                && (!WebRtcRoomActivity.class.getName().equals(topActivity) && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(topActivity))
                                                && !AliWebRtcChatActivity.class.getName().equals(topActivity)) {
                                            String mlist = null;
                                            // The lazy group stops at the first "&" or at the end.
                                            // For "x?mList=5,7&r=2" it captures "5,7". If nothing
                                            // matches, no screen is opened.
                                            String patternString = "mList=(.*?)(&|$)";
                                            Pattern pattern = Pattern.compile(patternString);
                                            Matcher matcher = pattern.matcher(data.getDescription());
                                            if (matcher.find()) {
                                                mlist = matcher.group(1);
                                                // The description's prefix picks a video call, an
                                                // audio call, or the room screen with mode 10 and
                                                // the captured list.
                                                if(data.getDescription().startsWith("aliRTC://video?")){
                                                    AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(),true);
                                                }else if(data.getDescription().startsWith("aliRTC://audio")){
                                                    AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(),false);
                                                }else {
                                                    WebRtcRoomActivity.start(context, data.getGk(), data.getAccount_id(), mlist, 10, data.getDescription());
                                                }
                                            }
                                        }else if(!data.getDescription().contains("mList") && (!WebRtcRoomActivity.class.getName().equals(topActivity) && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(topActivity))
                                                && !AliWebRtcChatActivity.class.getName().equals(topActivity)){
                                            String mList = data.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                                            if(data.getDescription().startsWith("aliRTC://video?")){
                                                AliWebRtcChatActivity.call(context, data.getGk(), false,String.valueOf(data.getAccount_id()), data.getDescription(), true);
                                            }else if(data.getDescription().startsWith("aliRTC://audio")){
                                                AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(),false);
                                            }else {
                                                WebRtcRoomActivity.start(context, data.getGk(), data.getAccount_id(), mList, 11, data.getDescription());
                                            }
                                        } else if (!AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id()) && b == false){
                                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                            Intent notificationIntent = new Intent(context, MainActivity.class);
                                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            final PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification.Builder mBuilder;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
                                            }else{
                                                mBuilder = new Notification.Builder(context);
                                            }
                                            mBuilder.setAutoCancel(true);
                                            if (!TextUtils.isEmpty(data.getAccountName())) {
                                                mBuilder.setContentTitle(data.getAccountName());
                                            }
                                            if (!TextUtils.isEmpty(data.getTitle())) {
                                                mBuilder.setContentText(data.getTitle());
                                            }
                                            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                            mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(intent);
                                            if (mNotificationManager != null) {
                                                if (data.getAccount_id() > 0){
                                                    mNotificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                                                }else {
                                                    mNotificationManager.notify(10, mBuilder.build());
                                                }
                                            }
                                        }
                                    }
                                }else if (data.getType() == 111){
                                    EventBus.getBus().post(new RefreshTimeLineEvent());
                                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (mNotificationManager != null) {
                                        mNotificationManager.cancel("CALL_NOTIFICATION", 110);
                                    }
                                    EventBus.getBus().post(new GroupCallEvent(data.getGk()));
                                }
                                // Runs for every parsed foreground message, including ones that
                                // match no branch and calls that are too old. apply writes
                                // asynchronously.
                                SharedPreferences preferences = context.getSharedPreferences("pullTimer", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putLong("latestTimeStamp", data.getCreate_time());
                                editor.apply();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable cause, ApiResponse response) {
                if (cause!=null)
                    cause.printStackTrace();
                if (response!=null) {
                    System.out.println(response.getCode());
                    System.out.println(response.getMessage());
                }
            }
        });
        WebSocketApiClientWebsocket.getInstance().init(builderParams,gCode);
    }

    /**
     * Returns the class name of the top activity in the first task reported by getRunningTasks(1).
     * Returns null only when there is no ActivityManager.
     */
    private static String getTopActivity(Context context)
    {
        ActivityManager activityManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningtaskinfo=activityManager.getRunningTasks(1);
            return runningtaskinfo.get(0).topActivity.getClassName();
        }
        return null;
    }

    /**
     * Finds the process whose name equals the package name. Any importance other than
     * IMPORTANCE_FOREGROUND counts as background, so IMPORTANCE_VISIBLE returns true.
     */
    private static boolean isBackground(Context context) {
        ActivityManager activityManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Starts with an empty list so that, when the manager or the process list is missing, the
        // loop is skipped and false is returned.
        List<ActivityManager.RunningAppProcessInfo> appProcesses=new ArrayList<ActivityManager.RunningAppProcessInfo>();
        if(activityManager!=null && activityManager.getRunningAppProcesses()!=null) {
            appProcesses = activityManager.getRunningAppProcesses();
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()="
                        + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(), "处于后台"
                            + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台"
                            + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}
