/*
 * Polls the server for new messages every 30 seconds while the app is not in the foreground and
 * turns the newest one into a system notification. The TimerTask built in onCreate calls
 * EventProxy.pullMessage for the configured account. For the first returned entry it asks
 * needToPop, which compares the entry's creation time with a timestamp kept in shared preferences.
 * If that time is newer, the entry's JSON is parsed into EosHotNewsBean and passed to
 * popNotification. Any image is loaded first through Picasso, so posting may wait for the load.
 * The timer is scheduled once per service instance and cancelled in onDestroy.
 */
package com.garmeren.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MessagePullService extends Service {

    public static final String TAG = "MessagePullService";
    /**
     * Created in the constructor, scheduled in onCreate and cancelled in onDestroy, so each
     * service instance owns exactly one polling schedule.
     */
    private Timer timer;

    /**
     * Scheduling happens only in onCreate, so calling this while the service already runs only
     * triggers onStartCommand and adds no second timer.
     */
    public static void init(Context c) {
        Intent intent = new Intent(c, MessagePullService.class);
        c.startService(intent);
    }

    public MessagePullService() {
        timer = new Timer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Polls for new messages every 30 seconds while the app is in the background
        TimerTask timeTask = new TimerTask() {
            @Override
            public void run() {
                final Context context = getApplicationContext();
                // Nothing is fetched while the user has the app open.
                if (!SystemUtil.isAppOnForeground(context)) {
                    CLog.i(TAG, "Pulling new Messages");
                    EventProxy.getInstance().pullMessage(String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                            (b, list) -> {
                                // Only the first entry of the list is checked and shown; the rest
                                // are ignored.
                                if (list != null && list.size() > 0) {
                                    if (needToPop(context, list.get(0).CreateTime)) {
                                        // The entry's Message field holds JSON text for the bean.
                                        EosHotNewsBean data = new Gson().fromJson(list.get(0).Message, EosHotNewsBean.class);
                                        popNotification(context, data);
                                    }
                                }
                            });
                }
            }
        };
        // A delay of 0 runs the first poll at once, then every 30000 ms on the Timer's own
        // background thread.
        timer.schedule(timeTask, 0, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Returns true only when lastRead is strictly newer than the stored value, but always stores
     * lastRead, even when it is older. Example: stored 1000, CreateTime 1500 gives true and stores
     * 1500; the next poll with 1500 again gives false. On first run the default 0 makes any
     * positive time pop.
     */
    private boolean needToPop(Context context, long lastRead) {
        boolean ret = false;
        SharedPreferences preferences = context.getSharedPreferences("pullTimer", Context.MODE_PRIVATE);
        long latestTimeStamp = preferences.getLong("latestTimeStamp", 0);
        if (lastRead > latestTimeStamp) {
            ret = true;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("latestTimeStamp", lastRead);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next poll sees the new value.
        editor.apply();
        return ret;
    }

    private void popNotification(Context context, EosHotNewsBean data) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // that opens MainActivity.
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Builder mBuilder;
        // From API 26 a builder needs a channel id; the configured APP value serves as that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(context, AppConfiguration.get().APP);
        } else {
            mBuilder = new Notification.Builder(context);
        }
        mBuilder.setAutoCancel(true);
        // Type 51 gets the sender name as title and a fixed resource text; other types use title
        // and description only when non-empty.
        if (data.getType() == 51) {
            mBuilder.setContentTitle(data.getName());
            mBuilder.setContentText(context.getText(R.string.tip_invite_message));
        } else {
            if (!TextUtils.isEmpty(data.getTitle())) {
                mBuilder.setContentTitle(data.getTitle());
            }
            if (!TextUtils.isEmpty(data.getDescription())) {
                String contentText = data.getDescription();
                // Restore angle brackets that arrive as escaped sequences
                if (contentText.contains("\\u003c")) {
                    // Matches the literal six-character escape text, not an already decoded
                    // character.
                    contentText = contentText.replace("\\u003c", "<");
                }
                if (contentText.contains("\\u003e")) {
                    contentText = contentText.replace("\\u003e", ">");
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(contentText);
                // The builder returned by analyseData, not the original, becomes the content text.
                builder = ChainCommonUtil.analyseData(builder, context);
                mBuilder.setContentText(builder);
            }
        }
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        if (!TextUtils.isEmpty(data.getImage_url())) {
            String imageUrl = data.getImage_url();
            // Several URLs may arrive comma-separated; only the first is used, e.g. "a.png,b.png"
            // loads "a.png".
            if (data.getImage_url().contains(",")) {
                imageUrl = data.getImage_url().split(",")[0];
            }
            // The notification is posted from the Picasso callback, so it appears only after the
            // load succeeds or fails. Picasso keeps a Target only weakly, so HeldTarget holds it
            // until either callback fires.
            Picasso.with(context).load(imageUrl).into(HeldTarget.hold(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // A null bitmap posts nothing on this path.
                    if (bitmap != null) {
                        mBuilder.setLargeIcon(bitmap)
                                .setWhen(System.currentTimeMillis())
                                .setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(contentIntent);
                        if (notificationManager != null) {
                            // A positive account id serves as the notification id, so a newer
                            // message for the same account replaces the older one; otherwise the
                            // shared id 10 is used.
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
                    // A failed image load still posts the notification, just without a large icon.
                    mBuilder.setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentIntent(contentIntent);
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
            // Without an image the notification is posted at once, with the same settings and id
            // rule as the image paths.
            mBuilder.setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(contentIntent);
            if (notificationManager != null) {
                if (data.getAccount_id() > 0) {
                    notificationManager.notify(Integer.valueOf("" + data.getAccount_id()), mBuilder.build());
                } else {
                    notificationManager.notify(10, mBuilder.build());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The Handler overrides nothing, so messages sent through this Messenger are received but
        // not acted on.
        Messenger messenger = new Messenger(new Handler());
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; onCreate then
        // schedules polling again.
        return START_STICKY;
    }
}
