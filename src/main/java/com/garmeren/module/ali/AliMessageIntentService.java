/*
 * Receives push callbacks from the push SDK base class. Every callback except onMessage only logs.
 * onMessage parses a JSON payload and acts on it only while the app process is not in the
 * foreground. It routes the payload by its fields: call signals go to RTC screens or bus events,
 * group messages become system notifications, type 110 opens WebRTC call screens or posts a
 * notification, and type 111 clears the call notification and posts a group-call event. The class
 * name from getTopActivity decides whether an event goes to a screen already on top or a new
 * screen is started. After any parsed payload, its creation time is stored as latestTimeStamp in
 * the pullTimer preferences.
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

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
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
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;
import com.garmeren.module.eos.activity.RtcGroupRoomActivity;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliMessageIntentService extends AliyunMessageIntentService {
    private static final String REC_TAG = "AliMessageIntentService";

    /**
     * Logs each extra key and value, or a single line when extraMap is null, and then the title
     * and summary. It never builds or shows a notification itself.
     */
    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        if (null != extraMap) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                Log.i(REC_TAG, "@Get diy param : Key=" + entry.getKey() + " , Value=" + entry.getValue());
            }
        } else {
            Log.i(REC_TAG, "@收到通知 && 自定义消息为空");
        }
        Log.i(REC_TAG, "收到一条推送通知 ： " + title + ", summary:" + summary);
    }

    /**
     * Logs all arguments on one line and takes no other action.
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.i(REC_TAG, "onNotificationReceivedInApp ： " + " : " + title + " : " + summary + "  " + extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
    }

    /**
     * Each branch below is chosen by the parsed bean's call flag, group key and type, and often by
     * the class name of the top activity. A payload that matches no branch still updates the
     * stored timestamp at the end.
     */
    @Override
    public void onMessage(Context context, CPushMessage message) {
        Log.i(REC_TAG, "收到一条Intent推送消息 ： " + message.getTitle() + ", content:" + message.getContent());
        String content = message.getContent();
        // Content that contains a double quote goes through StringUtil.jsonString before the JSON
        // check. Content without quotes is used as it arrived.
        if (content.contains("\"")) {
            content = StringUtil.jsonString(content);
        }
        // If the content is empty, is not JSON, or the app is in the foreground, the method does
        // nothing at all, including the timestamp write at the end.
        if (!TextUtils.isEmpty(content) && ChainUtil.isJson(content) && isBackground(context)) {
            Gson gson = new Gson();
            final EosHotNewsBean data = gson.fromJson(content, EosHotNewsBean.class);
            // The mute flag is keyed by the group key in the group_mute preferences. A group with
            // no stored entry counts as not muted.
            SharedPreferences groupMute = context.getSharedPreferences("group_mute", Context.MODE_PRIVATE);
            boolean isMute = groupMute.getBoolean(data.getGk(), false);
            // Read once and shared by all branches. It may be null, and every comparison below
            // handles that case.
            final String topActivity = getTopActivity(context);
            if (data.isCall() && !TextUtils.isEmpty(data.getRoomId())) {
                // The message age is in milliseconds and is divided by 1000 with integer division.
                // For example, 119999 ms gives 119 and the call is handled, while 120000 ms gives
                // 120 and the call is dropped. A creation time in the future gives a negative age,
                // which passes.
                long expTime = System.currentTimeMillis() - data.getCreate_time();
                if (expTime / 1000 < 120) {
                    final Chat chat = new Chat();
                    chat.Type = data.getType();
                    chat.CreateTime = data.getCreate_time();
                    chat.SubType = data.getSubtype();
                    // The room id is stored in two places: after the "#rtc=" marker in ExtraInfo
                    // and as the message body.
                    chat.ExtraInfo = "#" + "rtc=" + data.getRoomId();
                    chat.m_LastName = data.getAccountName();
                    chat.AccountID = data.getAccount_id();
                    if (!TextUtils.isEmpty(data.getDescription())) {
                        chat.Title = data.getDescription();
                    }
                    chat.Message = data.getRoomId();
                    // SubType 2 is acted on only while an invite or group-room screen is on top.
                    // It is posted when there is no description, or when the description contains
                    // this account's id and the host id equals it. The contains check is a
                    // substring match, so id 12 also matches a description holding 123.
                    if (chat.SubType == 2 && topActivity != null && (topActivity.equals(InviteCallRtcActivity.class.getName()) || topActivity.equals(RtcGroupRoomActivity.class.getName()))) {
                        if ((TextUtils.isEmpty(data.getDescription()) ||
                                (data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && !TextUtils.isEmpty(data.getHostId()) && data.getHostId().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))))) {
                            EventBus.getBus().post(new CallBackEvent(chat));
                        }
                    } else if (chat.SubType == 3 && topActivity != null && (topActivity.equals(InviteCallRtcActivity.class.getName()) || topActivity.equals(RtcGroupRoomActivity.class.getName()))) {
                        if (TextUtils.isEmpty(data.getDescription()) || data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            EventBus.getBus().post(new CallBackEvent(chat));
                        }
                    } else if (chat.SubType == 1) {
                        if (TextUtils.isEmpty(data.getDescription())) {
                            // If the invite screen is already on top, it gets the chat by event
                            // instead of a second screen being started. If the top activity is
                            // unknown (null) or is CallRtcActivity, nothing is started.
                            if (topActivity != null && topActivity.equals(InviteCallRtcActivity.class.getName())) {
                                EventBus.getBus().post(new CallBackEvent(chat));
                            } else if (topActivity != null && !topActivity.equals("com.garmeren.module.eos.activity.CallRtcActivity")) {
                                InviteCallRtcActivity.start(context, chat.Message, true, 1, chat.getAccountId(), chat.Type, chat.m_LastName);
                            }
                        } else {
                            if (data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                if (topActivity != null && !topActivity.equals(RtcGroupRoomActivity.class.getName())) {
                                    // The room id is passed both as the room and as the last
                                    // argument. The description goes in as the member data.
                                    RtcGroupRoomActivity.start(context, data.getRoomId(), data.getDescription(), data.getAccount_id(), true, chat.SubType, chat.Type, data.getRoomId());
                                }
                            }
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(data.getGk()) && !isBackground(context) && topActivity != null
                    && ("com.garmeren.module.eos.activity.ChainChatRoomActivity".equals(topActivity) || "com.garmeren.module.eos.activity.RoomEditActivity".equals(topActivity))) {
                EventBus.getBus().post(new RefreshTimeLineEvent());
                EventBus.getBus().post(data);
            } else if (!TextUtils.isEmpty(data.getGk()) && data.getType() < 100) {
                // An IllegalStateException from the bus is swallowed, so a failed post does not
                // stop the notification below.
                try {
                    EventBus.getBus().post(new RefreshTimeLineEvent());
                } catch (IllegalStateException ignored) {
                }
                if (AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id()) || isMute) {
                    //自己发出的消息通知和禁言消息通知不弹出
                } else {
                    final NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A tap opens MainActivity with CLEAR_TOP. All these notifications use request
                    // code 0 and an intent with no extras, so they resolve to the same
                    // PendingIntent.
                    final Intent intent1 = new Intent(context, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final PendingIntent intent = PendingIntent.getActivity(context, 0, intent1,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification.Builder mBuilder;
                    // From Android O a notification needs a channel id, and the APP configuration
                    // value is used for it. That channel must already exist for the notification
                    // to show.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(context);
                    }
                    mBuilder.setAutoCancel(true);
                    // Type 51 always shows the fixed invite text from resources instead of the
                    // description.
                    if (data.getType() == 51) {
                        mBuilder.setContentTitle(data.getTitle());
                        mBuilder.setContentText(context.getText(R.string.tip_invite_message));
                    } else {
                        if (!TextUtils.isEmpty(data.getTitle())) {
                            mBuilder.setContentTitle(data.getTitle());
                        }
                        if (!TextUtils.isEmpty(data.getDescription())) {
                            String description = data.getDescription();
                            String aux = description;
                            if (aux.contains("\\u003c")) {
                                aux = aux.replace("\\u003c", "<");
                            }
                            String ext;
                            if (aux.contains("\\u003e")) {
                                ext = aux.replace("\\u003e", ">");
                            } else {
                                ext = aux;
                            }
                            mBuilder.setContentText(ChainCommonUtil.analyseData(new SpannableStringBuilder(ext), context));
                        }
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    if (!TextUtils.isEmpty(data.getImage_url())) {
                        String image_url = data.getImage_url();
                        // Only the first URL of a comma-separated list is loaded. For example,
                        // "a.jpg,b.jpg" loads "a.jpg".
                        if (image_url.contains(",")) {
                            image_url = image_url.split(",")[0];
                        }
                        // The notification is posted from the Picasso callback, so it appears only
                        // after the image load ends, whether it succeeds or fails. Picasso holds a
                        // Target only weakly, so HeldTarget holds it until either callback runs.
                        Picasso.with(context).load(image_url).into(HeldTarget.hold(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // If the bitmap is null, this callback posts nothing.
                                if (bitmap != null) {
                                    mBuilder.setLargeIcon(bitmap).setWhen(System.currentTimeMillis())
                                            .setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(intent);
                                    if (notificationManager != null) {
                                        // The sender's account id is the notification id, so a
                                        // newer message from the same sender replaces the older
                                        // one. Senders with a non-positive id all share id 10.
                                        if (data.getAccount_id() > 0) {
                                            notificationManager.notify(Integer.valueOf("" + data.getAccount_id()), mBuilder.build());
                                        } else {
                                            notificationManager.notify(10, mBuilder.build());
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // When the load fails, the same notification is posted without a
                                // large icon.
                                mBuilder.setWhen(System.currentTimeMillis())
                                        .setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(intent);
                                if (notificationManager != null) {
                                    if (data.getAccount_id() > 0) {
                                        notificationManager.notify(Integer.valueOf("" + data.getAccount_id()), mBuilder.build());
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
                        // Without an image, the notification uses all defaults and high priority,
                        // while the image path sets only the default sound.
                        mBuilder.setWhen(System.currentTimeMillis()).
                                setShowWhen(true).setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH).setContentIntent(intent);
                        if (notificationManager != null) {
                            if (data.getAccount_id() > 0) {
                                notificationManager.notify(Integer.valueOf("" + data.getAccount_id()), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            } else if (data.getType() == 110) {
                try {
                    EventBus.getBus().post(new RefreshTimeLineEvent());
                } catch (IllegalStateException ignored) {
                }
                if (TextUtils.isEmpty(data.getDescription())) {
                    //如果连customData都没有传，消息直接丢弃
                } else {
                    // A group call whose member list names this account starts a call screen, but
                    // only when no WebRTC or call screen is already on top.
                    if (data.getDescription().contains("mList") && data.getDescription().contains(String.valueOf(AppConfiguration.get().ACCOUNT_ID))
                            && !"com.garmeren.module.eos.activity.WebRtcRoomActivity".equals(topActivity)
                            && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(topActivity)
                            && !"com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity".equals(topActivity)) {
                        //阿里云，匹配某个字段的值
                        Pattern pattern = Pattern.compile("mList=(.*?)(&|$)");
                        Matcher matcher = pattern.matcher(data.getDescription());
                        // If no mList value is found, the signal is dropped without a
                        // notification.
                        if (matcher.find()) {
                            String mList = matcher.group(1);
                            // The URL prefix picks video (true) or audio (false). The video prefix
                            // must include the question mark, while the audio prefix needs no
                            // query mark.
                            if (data.getDescription().startsWith("aliRTC://video?")) {
                                AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()),
                                        data.getDescription(), true);
                            } else if (data.getDescription().startsWith("aliRTC://audio")) {
                                AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()),
                                        data.getDescription(), false);
                            } else {
                                // Any other scheme opens WebRtcRoomActivity with the parsed member
                                // list and mode 10.
                                com.garmeren.module.eos.activity.WebRtcRoomActivity.start(context, data.getGk(), data.getAccount_id(),
                                        mList, 10, data.getDescription());
                            }
                        }
                    } else if (!data.getDescription().contains("mList") &&
                            !"com.garmeren.module.eos.activity.WebRtcRoomActivity".equals(topActivity)
                            && !"com.garmeren.android.activities.WebRtcVideoActivity".equals(topActivity)
                            && !"com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity".equals(topActivity)) {
                        //p2p 连续拨的情况
                        String users = data.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                        if (data.getDescription().startsWith("aliRTC://video?")) {
                            AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()),
                                    data.getDescription(), true);
                        } else if (data.getDescription().startsWith("aliRTC://audio")) {
                            AliWebRtcChatActivity.call(context, data.getGk(), false, String.valueOf(data.getAccount_id()),
                                    data.getDescription(), false);
                        } else {
                            com.garmeren.module.eos.activity.WebRtcRoomActivity.start(context, data.getGk(), data.getAccount_id(), users,
                                    11, data.getDescription());
                        }
                    } else {
                        if (AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id()) || isMute) {
                            //自己发出的消息通知和禁言消息通知不弹出
                        } else {
                            final NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            final Intent intent1 = new Intent(context, MainActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            final PendingIntent intent = PendingIntent.getActivity(context, 0, intent1,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            final Notification.Builder mBuilder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
                            } else {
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
                            mBuilder.setWhen(System.currentTimeMillis()).
                                    setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(intent);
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
            } else if (data.getType() == 111) {
                final NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel("CALL_NOTIFICATION", 110);
                }
                try {
                    EventBus.getBus().post(new RefreshTimeLineEvent());
                } catch (IllegalStateException ignored) {
                }
                try {
                    EventBus.getBus().post(new GroupCallEvent(data.getGk()));
                } catch (IllegalStateException ignored) {
                }
            }
            // Stores the creation time of every parsed payload, whatever branch ran. apply writes
            // it asynchronously.
            SharedPreferences sharedPreferences = context.getSharedPreferences("pullTimer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("latestTimeStamp", data.getCreate_time());
            editor.apply();
        }
    }

    /**
     * Logs the opened notification and takes no other action.
     */
    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.i(REC_TAG, "onNotificationOpened ： " + " : " + title + " : " + summary + " : " + extraMap);
    }

    /**
     * Logs the removed message id only.
     */
    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.i(REC_TAG, "onNotificationRemoved ： " + messageId);
    }

    /**
     * Logs a click on a notification that has no action, and nothing more.
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.i(REC_TAG, "onNotificationClickedWithNoAction ： " + " : " + title + " : " + summary + " : " + extraMap);
    }

    /**
     * Finds the first running process whose name equals the package name. Any importance other
     * than FOREGROUND, such as visible or service, counts as background and returns true. If there
     * is no activity manager or no matching process, it returns false, which onMessage treats as
     * foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses is called twice, and a null result is replaced by an empty list
        // so the loop below never sees null.
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager != null && activityManager.getRunningAppProcesses() != null ? activityManager.getRunningAppProcesses() : new ArrayList<ActivityManager.RunningAppProcessInfo>();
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
     * Returns the class name of the top activity of the most recent task. getRunningTasks is
     * deprecated, and from Android L on it lists only the caller's own tasks. This returns null if
     * that list is empty.
     */
    public static String getTopActivity(Context mContext) {
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested, because only its top activity is read.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager != null ? mActivityManager.getRunningTasks(1) : null;
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName cn = tasks.get(0).topActivity;
            return cn.getClassName();
        }
        return null;
    }
}
