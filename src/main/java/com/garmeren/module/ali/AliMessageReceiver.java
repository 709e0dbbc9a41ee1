/*
 * Handles incoming push messages and turns those that parse as JSON into call, meeting or
 * group-chat actions, but only while the app process is not in the foreground. onMessage parses
 * the content into an EosHotNewsBean, reads the group's mute flag and the top activity's class
 * name, then branches on the bean's call flag, group key and type. Depending on the branch it
 * posts events on the app's EventBus, starts a call or room activity, or builds a system
 * notification. After any parsed message it stores the message's create time in the "pullTimer"
 * preferences. The other notification callbacks only log, and isBackground and getTopActivity feed
 * the routing decisions.
 */
package com.garmeren.module.ali;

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

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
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
import com.garmeren.android.utils.CLog;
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Overrides the push SDK's MessageReceiver callbacks; of all of them only onMessage changes state
 * or starts anything.
 */
public class AliMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "AliMessageReceiver";

    /**
     * 推送通知的回调方法
     */
    @Override
    public void onNotification(Context context, String title, String summary,
                               Map<String, String> extraMap) {
        // A null extra map is logged with a fixed message instead of being iterated.
        if (extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                Log.i(REC_TAG, "@Get diy param : Key=" + entry.getKey() + " , Value="
                        + entry.getValue());
            }
        } else {
            Log.i(REC_TAG, "@收到通知 && 自定义消息为空");
        }
        Log.i(REC_TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);
    }

    /**
     * 应用处于前台时通知到达回调。注意:该方法仅对自定义样式通知有效。
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary,
                                               Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.i(REC_TAG, "onNotificationReceivedInApp ： " + "  : " + title + " : " + summary + "  " +
                extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
    }

    /**
     * 推送消息的回调方法
     */
    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // This check only chooses the log text; the background test is repeated in the gate below,
        // which decides whether the message is processed.
        if (AliMessageReceiver.isBackground(context)) {
            CLog.writeLog("info", REC_TAG, "处于后台");

        } else {
            CLog.writeLog("info", REC_TAG, "处于前台");
        }
        CLog.writeLog("info", REC_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
        CLog.i(REC_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());

        // Only content containing a double quote is passed through StringUtil.jsonString; the JSON
        // check below runs on whichever string results.
        String content = cPushMessage.getContent();
        if (content.contains("\"")) {
            content = StringUtil.jsonString(content);
        }
        // Every branch and the pullTimer write sit behind this gate, so empty or non-JSON content,
        // or any message while the process is in the foreground, is logged and otherwise ignored.
        if (!TextUtils.isEmpty(content) && ChainUtil.isJson(content) && isBackground(context)) {
            Gson gson = new Gson();
            EosHotNewsBean bean = gson.fromJson(content, EosHotNewsBean.class);

            // Mute flags are stored per group key; a group with no stored flag reads as not muted.
            SharedPreferences groupMuteCache = context.getSharedPreferences("group_mute", Context.MODE_PRIVATE);

            boolean isMute = groupMuteCache.getBoolean(bean.getGk(), false);

            // May be null when the task list is unavailable, so each comparison below either
            // checks for null or calls equals on a constant.
            String topActivity = getTopActivity(context);
            // Call signalling needs both the call flag and a room id; a call message without a
            // room id falls through to the group and type branches.
            if (bean.isCall() && !TextUtils.isEmpty(bean.getRoomId())) {
                // Age of the invite in whole seconds, truncated; with create_time in milliseconds,
                // an invite 119999 ms old gives 119 and is handled, one 120000 ms old gives 120
                // and is dropped.
                long diff = System.currentTimeMillis() - bean.getCreate_time();
                long seconds = diff / 1000;
                if (seconds < 120) {
                    Chat chat = new Chat();
                    chat.Type = bean.getType();
                    chat.CreateTime = bean.getCreate_time();
                    chat.SubType = bean.getSubtype();
                    // Tags the chat with the room, e.g. room id "r42" gives ExtraInfo "#rtc=r42".
                    chat.ExtraInfo = "#rtc=" + bean.getRoomId();
                    chat.m_LastName = bean.getAccountName();
                    chat.AccountID = bean.getAccount_id();
                    if (!TextUtils.isEmpty(bean.getDescription())) {
                        chat.Title = bean.getDescription();
                    }
                    chat.Message = bean.getRoomId();
                    // Subtype 2 is acted on only while the invite or group room screen is on top,
                    // and the event is posted when the description is empty, or when it contains
                    // this account's id and the host id equals this account's id.
                    if (chat.SubType == 2 && topActivity != null && (topActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity") || topActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))) {
                        if (TextUtils.isEmpty(bean.getDescription()) ||
                                (bean.getDescription().contains(
                                        String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !TextUtils.isEmpty(bean.getHostId())
                                        && bean.getHostId().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)))
                        ) {
                            EventBus.getBus().post(new CallBackEvent(chat));
                        }
                    } else if (chat.SubType == 3 && topActivity != null && (topActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity") || topActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity"))) {
                        // Subtype 3 uses the same screen condition as subtype 2 but only requires
                        // that the description be empty or contain this account's id, with no host
                        // check.
                        if (TextUtils.isEmpty(bean.getDescription()) || bean.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            EventBus.getBus().post(new CallBackEvent(chat));
                        }
                    } else if (chat.SubType == 1) {
                        // An empty description is treated as a one-to-one call; a non-empty one is
                        // a group call that must list this account's id.
                        if (TextUtils.isEmpty(bean.getDescription())) {
                            // With the invite screen already showing, the call is handed to it
                            // through the event rather than opening a second invite screen.
                            if (topActivity != null && topActivity.equals("com.garmeren.module.eos.activity.InviteCallRtcActivity")) {
                                EventBus.getBus().post(new CallBackEvent(chat));
                            } else {
                                // An unknown top activity (null) or an active CallRtcActivity
                                // suppresses the invite screen, so the call is silently dropped in
                                // those cases.
                                if (topActivity != null && !topActivity.equals("com.garmeren.module.eos.activity.CallRtcActivity")) {
                                    InviteCallRtcActivity.start(context, chat.Message, true, 1, chat.getAccountId(), chat.Type, chat.m_LastName);
                                }
                            }
                        } else if (((bean.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)))) &&
                                topActivity != null && !topActivity.equals("com.garmeren.module.eos.activity.RtcGroupRoomActivity")) {
                            // Opens the group room unless the group room screen is already on top;
                            // the room id is passed both as the room argument and as the final
                            // argument.
                            RtcGroupRoomActivity.start(context, bean.getRoomId(), bean.getDescription(), bean.getAccount_id(), true, chat.SubType, chat.Type, bean.getRoomId());
                        }
                    }
                }

            } else if (!TextUtils.isEmpty(bean.getGk()) && !isBackground(context) && topActivity != null && (topActivity.equals("com.garmeren.module.eos.activity.ChainChatRoomActivity") || topActivity.equals("com.garmeren.module.eos.activity.RoomEditActivity"))) {
                EventBus.getBus().post(new RefreshTimeLineEvent());
                EventBus.getBus().post(bean);
            } else if (!TextUtils.isEmpty(bean.getGk()) && bean.getType() < 100) {
                EventBus.getBus().post(new RefreshTimeLineEvent());
                if (!AppConfiguration.get().ACCOUNT_ID.equals(bean.getAccount_id()) && !isMute) {
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Tapping the notification brings MainActivity forward with CLEAR_TOP; request
                    // code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                    // PendingIntent.
                    Intent launchIntent = new Intent(context, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final PendingIntent intent = PendingIntent.getActivity(context,
                            0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification.Builder mBuilder;
                    // From API 26 a builder needs a channel id, and the AppConfiguration APP value
                    // is used as that id; older versions use the channel-less constructor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(
                                context);
                    }
                    mBuilder.setAutoCancel(true);
                    // Type 51 shows the bean's title with a fixed invite text from resources
                    // instead of the description.
                    if (bean.getType() == 51) {
                        mBuilder.setContentTitle(bean.getTitle());
                        mBuilder.setContentText(context.getText(R.string.tip_invite_message));
                    } else {
                        if (!TextUtils.isEmpty(bean.getTitle()))
                            mBuilder.setContentTitle(bean.getTitle());
                        if (!TextUtils.isEmpty(bean.getDescription())) {
                            String description = bean.getDescription();
                            // Replaces the literal six-character escape texts for angle brackets
                            // with real brackets before ChainCommonUtil.analyseData builds the
                            // displayed text from the description.
                            if (description.contains("\\u003c")) {
                                description = description.replace("\\u003c", "<");
                            }
                            if (description.contains("\\u003e")) {
                                description = description.replace("\\u003e", ">");
                            }
                            SpannableStringBuilder contentBuilder = new SpannableStringBuilder(description);
                            mBuilder.setContentText(ChainCommonUtil.analyseData(contentBuilder, context));
                        }

                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);

                    // When several image URLs are given comma-separated, only the first is loaded,
                    // e.g. "a.jpg,b.jpg" loads "a.jpg".
                    if (!TextUtils.isEmpty(bean.getImage_url())) {
                        String url;
                        if (bean.getImage_url().contains(",")) {
                            String[] imageAry = bean.getImage_url().split(",");
                            url = imageAry[0];
                        } else {
                            url = bean.getImage_url();
                        }
                        // Picasso keeps only a weak reference to a Target, so HeldTarget holds it
                        // until either callback runs.
                        Picasso.with(context)
                                .load(url).into(HeldTarget.hold(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // A null bitmap posts nothing at all, whereas a failed load still
                                // posts the notification.
                                if (bitmap != null) {
                                    mBuilder.setLargeIcon(bitmap)
                                            .setWhen(System.currentTimeMillis())
                                            .setShowWhen(true)
                                            .setDefaults(Notification.DEFAULT_SOUND)
                                            .setContentIntent(intent);
                                    if (notificationManager != null) {
                                        // The notification id is the sender's account id when
                                        // positive, so a newer message from the same sender
                                        // replaces the older one; other senders all share id 10
                                        // and replace each other.
                                        if (bean.getAccount_id() > 0) {
                                            notificationManager.notify(Integer.valueOf("" + bean.getAccount_id()), mBuilder.build());
                                        } else {
                                            notificationManager.notify(10, mBuilder.build());
                                        }
                                    }
                                }
                            }

                            // A failed image load still posts the notification, just without a
                            // large icon and with sound only.
                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                mBuilder.setWhen(System.currentTimeMillis())
                                        .setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(intent);
                                if (notificationManager != null) {
                                    if (bean.getAccount_id() > 0) {
                                        notificationManager.notify(Integer.valueOf("" + bean.getAccount_id()), mBuilder.build());
                                    } else {
                                        notificationManager.notify(10, mBuilder.build());
                                    }
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        }));
                    } else {
                        // Without an image the notification uses all default effects and high
                        // priority, unlike the image paths, which set sound only.
                        mBuilder.setWhen(System.currentTimeMillis())
                                .setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setContentIntent(intent);
                        if (notificationManager != null) {
                            if (bean.getAccount_id() > 0) {
                                notificationManager.notify(Integer.valueOf("" + bean.getAccount_id()), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            } else if (bean.getType() == 110) {
                EventBus.getBus().post(new RefreshTimeLineEvent());
                if (!TextUtils.isEmpty(bean.getDescription())) {
                    //会议消息接收
                    if (bean.getDescription().contains("mList") && bean.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !"com.garmeren.module.eos.activity.WebRtcRoomActivity".equals(topActivity) && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(topActivity) && !"com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity".equals(topActivity)) {
                        // Non-greedy capture up to the next ampersand or the end, e.g.
                        // "x?mList=5,7&y=1" yields "5,7"; without a match nothing is started.
                        String string = "mList=(.*?)(&|$)";
                        Pattern pattern = Pattern.compile(string);
                        Matcher matcher = pattern.matcher(bean.getDescription());
                        if (matcher.find()) {
                            String mlist = matcher.group(1);
                            if (bean.getDescription().startsWith("aliRTC://video?")) {
                                AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()), bean.getDescription(), true);
                            } else if (bean.getDescription().startsWith("aliRTC://audio")) {
                                AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()), bean.getDescription(), false);
                            } else {
                                WebRtcRoomActivity.start(context, bean.getGk(), bean.getAccount_id(), mlist, 10.0, bean.getDescription());
                            }
                        }
                    } else if (!bean.getDescription().contains("mList") && !"com.garmeren.module.eos.activity.WebRtcRoomActivity".equals(topActivity) && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(topActivity) && !"com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity".equals(topActivity)) {
                        //1VS1会议呼叫接收
                        String mList = bean.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                        // For a one-to-one call the member list is built as sender then self, e.g.
                        // sender 5 and self 7 give "5,7", and the room fallback uses mode 11.0.
                        if (bean.getDescription().startsWith("aliRTC://video?")) {
                            AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()), bean.getDescription(), true);
                        } else if (bean.getDescription().startsWith("aliRTC://audio")) {
                            AliWebRtcChatActivity.call(context, bean.getGk(), false, String.valueOf(bean.getAccount_id()), bean.getDescription(), false);
                        } else {
                            WebRtcRoomActivity.start(context, bean.getGk(), bean.getAccount_id(), mList, 11.0, bean.getDescription());
                        }

                    } else if (!AppConfiguration.get().ACCOUNT_ID.equals(bean.getAccount_id()) && !isMute) {
                        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent launchIntent = new Intent(context, MainActivity.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        final PendingIntent intent = PendingIntent.getActivity(context,
                                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        final Notification.Builder mBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
                        } else {
                            mBuilder = new Notification.Builder(
                                    context);
                        }
                        mBuilder.setAutoCancel(true);
                        if (!TextUtils.isEmpty(bean.getAccountName()))
                            mBuilder.setContentTitle(bean.getAccountName());
                        if (!TextUtils.isEmpty(bean.getTitle()))
                            mBuilder.setContentText(bean.getTitle());
                        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                        mBuilder.setWhen(System.currentTimeMillis())
                                .setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(intent);
                        if (notificationManager != null) {
                            // Same id scheme as the group notifications, so a meeting notice and a
                            // chat notice from the same sender replace each other.
                            if (bean.getAccount_id() > 0) {
                                notificationManager.notify(Integer.valueOf("" + bean.getAccount_id()), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            } else if (bean.getType() == 111) {
                // Type 111 ends a call: the timeline is refreshed, the tagged call notification is
                // removed and a GroupCallEvent for the group is posted.
                EventBus.getBus().post(new RefreshTimeLineEvent());
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Cancel matches both the tag and the id, so only a notification posted with
                    // tag "CALL_NOTIFICATION" and id 110 is removed; the untagged notifications
                    // built above are unaffected.
                    notificationManager.cancel("CALL_NOTIFICATION", 110);
                }
                EventBus.getBus().post(new GroupCallEvent(bean.getGk()));
            }

            // Runs for every parsed message whatever branch it took, overwriting latestTimeStamp
            // unconditionally, so an older message arriving later lowers the stored value.
            SharedPreferences preferences = context.getSharedPreferences("pullTimer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorP = preferences.edit();
            editorP.putLong("latestTimeStamp", bean.getCreate_time());
            editorP.apply();
        }
    }

    /**
     * 从通知栏打开通知的扩展处理
     */
    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        // Only logs; opening the app from the notification is left to the notification's content
        // intent.
        Log.i(REC_TAG, "onNotificationOpened ： " + "  : " + title + " : " + summary + " : " + extraMap);
    }

    /**
     * 通知删除回调
     */
    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        // Only logs; no local state tracks posted notifications.
        Log.i(REC_TAG, "onNotificationRemoved ： " + messageId);
    }

    /**
     * 当无动作通知点击时触发此回调.
     * 无动作": 点击通知时，既不打开应用的任何 Activity,也不打开系统的任何 Activity，则视为无动作
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context,
                                                     String title,
                                                     String summary,
                                                     String extraMap) {
        // Only logs; a click on a notification without an action has no effect here.
        Log.i(REC_TAG, "onNotificationClickedWithNoAction ： " + "  : " + title + " : " + summary + " : " + extraMap);

    }

    /**
     * 判断app处于前台还是后台
     */
    public static boolean isBackground(Context context) {
        // A missing activity manager or a null process list becomes an empty list, which makes the
        // method report foreground (false).
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = (am == null || am.getRunningAppProcesses() == null) ? new ArrayList<android.app.ActivityManager.RunningAppProcessInfo>() : am.getRunningAppProcesses();
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process whose name equals the package name is examined, so a separately
            // named process of the app never matches.
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace =" +
                        appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());
                // Any importance other than IMPORTANCE_FOREGROUND, including visible or service
                // levels, counts as background.
                if (appProcess.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
                    return true;
                }
                Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
                return false;
            }
        }
        // No matching process in the list also yields false, i.e. treated as foreground.
        return false;
    }

    /**
     * Returns the fully qualified class name of the top activity, or null when the activity
     * service is unavailable or lists no task.
     */
    public static String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent; the list may still come back empty, which
        // leads to null.
        List<ActivityManager.RunningTaskInfo> tasks = am != null ? am.getRunningTasks(1) : null;
        if (tasks != null && !tasks.isEmpty()) {

            // Returns the class name of the top activity of the most recent task. On newer Android
            // versions getRunningTasks may return only the caller's own tasks.
            ComponentName cn = tasks.get(0).topActivity;
            return cn.getClassName();
        }
        return null;
    }

}
