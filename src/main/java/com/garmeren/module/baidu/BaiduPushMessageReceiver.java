/*
 * Routes Baidu push callbacks for the app. A successful bind tags the device with the account id
 * and fetches group chats, then bots. A new thread then creates an SNS platform endpoint the first
 * time and subscribes it with the tag actions of both lists. A pass-through message is parsed as
 * JSON into an EosHotNewsBean while the app process is not foreground. Depending on call subtype
 * and the top activity's class name, it posts a CallBackEvent, starts a call screen, or builds a
 * system notification, loading an image first if one is given. The static isBackground and
 * getTopActivity checks steer that routing.
 */
package com.garmeren.module.baidu;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.CallBackEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;
import com.garmeren.module.eos.activity.RtcGroupRoomActivity;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of the push service's PushMessageReceiver. The action and button constants below are
 * also read by NotificationBroadcastReceiver when it handles notification button broadcasts.
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {
    public static final String TAG = "BaiduPushMessageReceiver";
    /**
     * In this file only BAIDU is passed, as the platform argument to SNS.createPlatformEndpoint.
     */
    public static enum Platform { APNS, APNS_SANDBOX, ADM, GCM, BAIDU, WNS, MPNS }
    /**
     * NotificationBroadcastReceiver ignores any broadcast whose action differs from this string.
     */
    public static final String ACTION_BUTTON = "com.garmeren.module.baidu.notification";
    public static final String INTENT_BUTTONID_TAG = "tag";
    /**
     * Values of the INTENT_BUTTONID_TAG extra; a missing extra is read as 0, which matches neither
     * code.
     */
    public static final int BUTTON_CANCEL = 1;
    public static final int BUTTON_ACCEPT = 2;

    /**
     *在绑定操作（开启服务、账号绑定）后异步返回结果，建议APP收到绑定接口返回且绑定成功后在执行
     *
     *@param context             BroadcastReceiver的执行Context
     *@param errorCode           绑定接口返回值，0 - 成功
     *@param appId               应用id。errorCode非0时为null
     *@param userId              应用user id。errorCode非0时为null
     *@param channelId           应用channel id。errorCode非0时为null
     *@param requestId           向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appId,
                       String userId, String channelId, String requestId) {
        CLog.i("BAIDU", "BaiduPushMessageReceiver onBind start. errorCode: " + errorCode);
        // Stops on any bind error or a missing user or channel id, because both are built into the
        // SNS endpoint token below; nothing is tagged or registered then.
        if (errorCode != 0 || TextUtils.isEmpty(userId) || TextUtils.isEmpty(channelId)) {
            return;
        }

        CLog.i("BAIDU", String.format("appId: %s / userId: %s / chId: %s / reqId: %s", appId, userId, channelId, requestId));

        // The push-service tag list holds only the current account id; the outcome is reported to
        // onSetTags.
        List<String> tags = new ArrayList<>();
        tags.add(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
        PushManager.setTags(context, tags);

        // Private key read from storage named by the MD5 of "eos_keys_" plus APP, under key
        // "_user_pvk" plus the account id; an empty string comes back when none is stored.
        final String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // First fetch reads chats under profileGroupChatId. Its callback starts the second fetch
        // under profileBotId, so both result lists exist when the thread below runs; the numeric
        // arguments are passed as they stand.
        ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0, false, null, null, null, null, pvk, AppConfiguration.get().profileGroupChatId,
                81, 15.0, 0, null, true, "60", null, 20, new ChainListCallback() {
                    @Override
                    public void callback(final boolean state, final List<Chat> groupChats) {
                        ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0, false, null, null, null, null, pvk, AppConfiguration.get().profileBotId,
                                39, 17.0, 0, null, true, "60", null, 20, new ChainListCallback() {
                                    @Override
                                    public void callback(final boolean botRet, final List<Chat> bots) {
                                        // SNS calls go out over the network, so they run on a
                                        // fresh thread instead of the fetch callback's thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The endpoint is created once: its ARN is saved in
                                                    // AppConfiguration, and later binds skip straight to
                                                    // subscribing. The token is channelId, a bar, then
                                                    // userId, e.g. channel 123 and user 456 give
                                                    // "123|456".
                                                    if (TextUtils.isEmpty(AppConfiguration.get().endpoint)) {
                                                        SNS sns = new SNS(AppConfiguration.get().awstopic);
                                                        sns.create();

                                                        CreatePlatformEndpointResult result = sns.createPlatformEndpoint(
                                                                Platform.BAIDU,
                                                                userId,
                                                                channelId + "|" + userId,
                                                                AppConfiguration.get().snsAndroidAppArn
                                                        );
                                                        // Saved at once so a later bind, or the Account
                                                        // below, reuses this ARN.
                                                        AppConfiguration.get().endpoint = result.getEndpointArn();
                                                        AppConfiguration.save();
                                                    }

                                                    // Tag actions are merged groups first, then bots; a
                                                    // failed or empty fetch adds nothing, and duplicates
                                                    // are kept.
                                                    List<String> tagList = new ArrayList<>();
                                                    if (state && groupChats.size() > 0) {
                                                        for (Chat chat : groupChats) {
                                                            tagList.add(chat.tag_Action);
                                                        }
                                                    }

                                                    if (botRet && bots.size() > 0) {
                                                        for (Chat chat : bots) {
                                                            tagList.add(chat.tag_Action);
                                                        }
                                                    }

                                                    // Account bundles the saved endpoint, the topic, the
                                                    // account id and the merged tags; its SNS client is
                                                    // created before subscribe is called with "replace".
                                                    SNS.Account account = new SNS.Account(
                                                            "",
                                                            AppConfiguration.get().endpoint,
                                                            AppConfiguration.get().awstopic,
                                                            String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                                            tagList
                                                    );

                                                    account.getSNS().create();
                                                    account.subscribe(account, "replace");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                CLog.i("BAIDU", "SNS Register done");
                                            }
                                        }).start();
                                    }
                                });

                        CLog.i("BAIDU", "onBind callback done");
                    }
                });

    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // Only payloads containing a double quote pass through StringUtil.jsonString; others reach
        // the JSON check unchanged. A null message throws here.
        if(message.contains("\"")){
            message = StringUtil.jsonString(message);
        }
        // Nothing happens unless the text is non-empty, passes ChainUtil.isJson, and isBackground
        // reports the process as not foreground.
        if(!TextUtils.isEmpty(message) && ChainUtil.isJson(message) && isBackground(context)){
            EosHotNewsBean data = new Gson().fromJson(message, EosHotNewsBean.class);
            if(data != null){
                // Class name of the top activity decides the routing below; it may be null, so
                // each comparison checks for that first.
                String className = getTopActivity(context);
                // Only payloads flagged as calls and carrying a room id take this path; others go
                // to the group-key branches.
                if(data.isCall() && !TextUtils.isEmpty(data.getRoomId())){
                    // Age in whole seconds against currentTimeMillis, so create_time is taken as
                    // milliseconds. E.g. 90,500 ms old gives 90 and is handled; 120,000 ms gives
                    // 120 and is dropped.
                    long diffTime = (System.currentTimeMillis() - data.getCreate_time())/1000;
                    if(diffTime < 120){
                        // This Chat carries the call to EventBus listeners: ExtraInfo holds
                        // "#rtc=" plus the room id, and Message holds the bare room id.
                        Chat chat = new Chat();
                        chat.Type = data.getType();
                        chat.CreateTime = data.getCreate_time();
                        chat.SubType = data.getSubtype();
                        chat.ExtraInfo = "#rtc=" + data.getRoomId();
                        chat.m_LastName = data.getAccountName();
                        chat.AccountID = data.getAccount_id();
                        if(!TextUtils.isEmpty(data.getDescription())){
                            chat.Title = data.getDescription();
                        }
                        chat.Message = data.getRoomId();

                        // Subtype 2 is acted on only while the invite screen or group room is on
                        // top.
                        if(chat.SubType == 2 && className != null && (className.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity") || className.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))){
                            // && binds tighter than ||. So this posts when the description is
                            // empty, or when it contains the own account id and hostId equals that
                            // id.
                            if (TextUtils.isEmpty(data.getDescription()) || data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !TextUtils.isEmpty(data.getHostId())
                                    && data.getHostId().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                EventBus.getBus().post(new CallBackEvent(chat));
                            }
                        } else if (chat.SubType == 3 && className != null && (className.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity") || className.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))){
                            // Subtype 3 posts when the description is empty or contains the own
                            // account id; there is no host check.
                            if (!TextUtils.isEmpty(data.getDescription()) && data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || TextUtils.isEmpty(data.getDescription())) {
                                EventBus.getBus().post(new CallBackEvent(chat));
                            }
                        } else if (chat.SubType == 1){
                            if(!TextUtils.isEmpty(data.getDescription())){
                                if ((data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && className != null && !className.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))){
                                    RtcGroupRoomActivity.start(context, data.getRoomId(), data.getDescription(), data.getAccount_id(), true, chat.SubType, chat.Type, data.getRoomId());
                                }
                            } else {
                                if(className != null && className.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity")){
                                    EventBus.getBus().post(new CallBackEvent(chat));
                                } else if(className != null && !className.equals("com.garmeren.module.eos.activity.CallRtcActivity")){
                                    InviteCallRtcActivity.start(context, chat.Message, true, 1, chat.getAccountId(), chat.Type, chat.m_LastName);
                                }
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(data.getGk()) && !isBackground(context) && className != null && (className.equals("com.garmeren.module.eos.activity.ChainChatRoomActivity") || className.equals("com.garmeren.module.eos.activity.RoomEditActivity"))) {
                    EventBus.getBus().post(data);
                } else if (!TextUtils.isEmpty(data.getGk()) &&  !AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id())){
                    NotificationManager notificationManager = null;
                    notificationManager  =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder mBuilder = null;
                    // A tap opens MainActivity with CLEAR_TOP. Request code 0 with
                    // FLAG_UPDATE_CURRENT makes every notification reuse and update one
                    // PendingIntent.
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // API 26 and up needs a channel id; APP is used as the id, and a notification
                    // on a channel that was never created is not displayed.
                    if (Build.VERSION.SDK_INT >= 26) {
                        String CHANNEL_ONE_ID = AppConfiguration.get().APP;
                        mBuilder = new Notification.Builder(context, CHANNEL_ONE_ID);
                    } else {
                        mBuilder = new Notification.Builder(context);
                    }
                    mBuilder.setAutoCancel(true);
                    if (!TextUtils.isEmpty(data.getTitle())) {
                        mBuilder.setContentTitle(data.getTitle());
                    }
                    if (!TextUtils.isEmpty(data.getDescription())) {
                        String notifyContent = data.getDescription();
                        if (notifyContent.contains("\\u003c")) {
                            notifyContent = notifyContent.replace("\\u003c", "<");
                        }
                        if (notifyContent.contains("\\u003e")) {
                            notifyContent = notifyContent.replace("\\u003e", ">");
                        }
                        SpannableStringBuilder spanableInfo = new SpannableStringBuilder(notifyContent);
                        mBuilder.setContentText(ChainCommonUtil.analyseData(spanableInfo, context));
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    if (!TextUtils.isEmpty(data.getImage_url())) {
                        // Only the first URL of a comma-separated list is loaded: "x.png,y.png"
                        // loads x.png.
                        String imageUrl = (data.getImage_url().contains(",")) ? data.getImage_url().split(",")[0] : data.getImage_url();
                        final Notification.Builder finalMBuilder = mBuilder;
                        final NotificationManager finalNotificationManager = notificationManager;
                        // Picasso keeps only a weak reference to a Target, and the Target is
                        // wrapped by HeldTarget.hold before it is handed over. The notification is
                        // posted from these callbacks, so nothing shows until the load ends.
                        Picasso.with(context).load(imageUrl).into(HeldTarget.hold(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // A loaded bitmap becomes the large icon; a null bitmap posts
                                // nothing.
                                if(bitmap != null){
                                    finalMBuilder.setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(resultPendingIntent);
                                    if (finalNotificationManager != null) {
                                        if (data.getAccount_id() > 0) {
                                            // The notification id is the sender's account id, so a
                                            // newer message from the same sender replaces the
                                            // older one; ids of 0 or below all share id 10.
                                            // Integer.valueOf throws for ids above
                                            // Integer.MAX_VALUE.
                                            finalNotificationManager.notify(Integer.valueOf("" + data.getAccount_id()), finalMBuilder.build());
                                        } else {
                                            finalNotificationManager.notify(10, finalMBuilder.build());
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // On a failed load the notification is still posted, without a
                                // large icon.
                                finalMBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(resultPendingIntent);
                                if (finalNotificationManager != null) {
                                    if (data.getAccount_id() > 0) {
                                        finalNotificationManager.notify(Integer.valueOf("" + data.getAccount_id()), finalMBuilder.build());
                                    } else {
                                        finalNotificationManager.notify(10, finalMBuilder.build());
                                    }
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        }));
                    } else {
                        // Without an image the notification is posted at once, with the same id
                        // rule as above.
                        mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(resultPendingIntent);
                        if (notificationManager != null) {
                            if (data.getAccount_id() > 0) {
                                notificationManager.notify(Integer.valueOf("" + data.getAccount_id()), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "通知到达 onNotificationArrived  title=\"" + title + "\" "
                + "description=\"" + description + "\" customContent=" + customContentString;
    }

    /**
     * 调用PushManager.stopWork() 后，取消绑定回调 onUnbind。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context       上下文
     * @param errorCode     错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param successTags   设置成功的tag
     * @param failTags      设置失败的tag
     * @param requestId     分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags,
                          List<String> failTags, String requestId) {
        // Reports the result of the account-id tag set in onBind; this callback does not set tags
        // again.
        String responseString = "onSetTags errorCode=" + errorCode + " successTags="
                + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context       上下文
     * @param errorCode     错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param successTags   成功删除的tag
     * @param failTags      删除失败的tag
     * @param requestId     分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags,
                          List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode + " successTags="
                + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
    }

    /**
     * Clicks on notifications shown by the push service itself take no action here; notifications
     * built in onMessage open MainActivity through their own PendingIntent.
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {

    }

    /**
     * Finds this app's process by package name and returns true when its importance is anything
     * other than IMPORTANCE_FOREGROUND. It returns false, as if foreground, when the process is
     * not listed.
     */
    public static boolean isBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null manager or null process list becomes an empty list, so the loop is skipped and
        // the method returns false.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = (am != null && am.getRunningAppProcesses() != null) ? am.getRunningAppProcesses() : new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the class name of the top activity of the most recent task, or null without an
     * ActivityManager or when the task list is empty.
     */
    public static String getTopActivity(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most one task, the most recent; on newer Android versions
        // it may list only the caller's own tasks.
        List<RunningTaskInfo> tasks = manager != null ? manager.getRunningTasks(1) : null;
        if(tasks != null && !tasks.isEmpty()){
            RunningTaskInfo cinfo = tasks.get(0);
            ComponentName component = cinfo.topActivity;
            return component.getClassName();
        }
        return null;
    }
}
