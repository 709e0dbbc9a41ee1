/*
 * Turns the countdown alarm broadcast into a notification whose tap opens MainActivity with the
 * alarm's channelId. A helper also checks whether this app's task is in front.
 */
package com.garmeren.android.broadcastreceiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.module.zorro.fragment.CountdownFragment;

import java.util.List;

/**
 * 定时到达后发出通知，点击打开主界面
 */
public class AlarmReceiver extends BroadcastReceiver{

    private static String TAG = "AlarmReceiver";
    /**
     * Channel id and visible name, shared by the channel created on Android O and later and by the
     * builder that posts to it.
     */
    public static final String id = "channel_1";
    public static final String name = "channel_name_1";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: 定时通知响应");
        // 通过Intent传递的事件
        if (intent.getAction().equals(CountdownFragment.ACTION)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent1 = new Intent();
            // The channel id passes from the alarm intent to MainActivity; a missing extra becomes
            // 0.
            intent1.putExtra("channelId",intent.getLongExtra("channelId",0));
            intent1.setClass(context, MainActivity.class);
            // With request code 0 and FLAG_UPDATE_CURRENT, every alarm reuses one PendingIntent
            // and replaces its extras, so a tap carries the latest channelId.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);


            Notification.Builder builder = null;
            // From Android O a notification needs a channel, so the channel is created before the
            // builder is bound to it; older versions use the builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("ddd");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // Vibration pattern in milliseconds: the first value is the wait before vibrating,
                // then on and off times alternate.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                manager.createNotificationChannel(channel);
                builder = new Notification.Builder(context, id);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.notification))
                    .setContentText(context.getString(R.string.game_is_start))
                    .setContentIntent(pendingIntent);
            // Because the notification id is fixed, a later alarm replaces the earlier
            // notification instead of adding another.
            manager.notify(1024, builder.build());
        }
    }


    /**
     * 判断APP是否是当前Top类型(前台显示)
     */
    protected static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the most recent task and compares its top activity's package with this
        // app's; an empty list yields false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.size() > 0) {
            Log.d("test", "---------------包名-----------" + tasks.get(0).topActivity.getPackageName());
            if (packageName.equals(tasks.get(0).topActivity.getPackageName()))
                return true;
        }
        return false;
    }


}
