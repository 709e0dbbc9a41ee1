/*
 * Handles push broadcasts: it reads the push_message extra, parses it into a NotificationItem and
 * routes it by item type. Types 1 and 6 always pop up a notification. Type 3 with mty 22 or 23
 * goes to the RTC paths, either opening RTCActivity or reposting the message as JSON on the app
 * EventBus. Any other type-3 item pops up only when RoomActivity.isSame is false for its item id.
 * popupNotification builds a tap-to-open MainActivity notification and consumes one value of the
 * shared static itemNo counter for each call.
 */
package com.garmeren.android.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.push.NotificationItem;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";
    /**
     * The constructor sets this to the receiver created most recently; nothing here clears it.
     */
    public static PushMessageReceiver instance;
    private Handler mainHandler = new Handler();
    /**
     * Notification id counter starting at 10; each popup gets a fresh id so earlier ones are not
     * replaced. It is shared by all receiver instances, so a new receiver continues the count.
     */
    private static int itemNo = 10;

    public PushMessageReceiver(){
        instance = this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ignore pushes while no GID is set
        if (AppConfiguration.get().GID == null)
            return;

        // Whatever parseItem returns null for is dropped by the null check below.
        String message = intent.getStringExtra("push_message");
        NotificationItem item = NotificationItem.parseItem(message);

        if (item != null) {
            CLog.i(TAG, item.toString());
            // Types other than 1, 3 and 6 fall through and are ignored.
            if (item.getItemType() == 1) {
                popupNotification(context, item);
            } else if (item.getItemType() == 6) {
                popupNotification(context, item);
            } else if (item.getItemType() == 3) {
                // mst selects the action: 1 opens the call screen for the current account, 2 and 3
                // both forward the message on the bus, and any other value is dropped.
                if(item.getMty() == 22
                        || item.getMty() == 23) {
                    if (item.getMst() == 1) {
                        RTCActivity.receive(context, item.getChatid(), item.getEventId(), item.getMty(),
                                item.getItemId(), item.getAccountId(), AppConfiguration.get().ACCOUNT_ID);
                    } else if(item.getMst() == 2) {
                        sendRtcMessage(item.toChat());
                    } else if(item.getMst() == 3) {
                        sendRtcMessage(item.toChat());
                    }
                } else if (!RoomActivity.isSame(item.getItemId())) {
                    popupNotification(context, item);
                }
            }
        }
    }

    /**
     * Serialises the chat with Gson and posts the JSON string as an IMMessageEvent on the app bus.
     */
    private void sendRtcMessage(Chat chat) {
        Gson gson = new Gson();
        String json = gson.toJson(chat);
        EventBus.getBus().post(new IMMessageEvent(json));
    }

    /**
     * Posts a ChatChangedEvent with code 3 and a new empty Chat; the context and item arguments
     * are not read.
     */
    private void notifyApp(Context context, NotificationItem item) {
        EventBus.getBus().post(new ChatChangedEvent(3, new Chat()));
    }

    private void popupNotification(Context context, NotificationItem item) {
        long when = System.currentTimeMillis();

        // The large icon depends on type: 6 gives mode_video, 3 gives chat, and 1 or any other
        // type keeps the launcher icon.
        int image = R.mipmap.ic_launcher;
        if (item.getItemType() == 1)
        {
            image = R.mipmap.ic_launcher;
        } else if (item.getItemType() == 6 ){
            image = R.mipmap.mode_video;
        } else if (item.getItemType() == 3){
            image = R.mipmap.chat;
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("eventId", item.getEventId());
        notificationIntent.putExtra("itemId", item.getItemId());
        notificationIntent.putExtra("itemType", item.getItemType());
        notificationIntent.putExtra("itemAction", item.getItemType());

        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity on top of the task
        // and delivers this intent to it instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code follows the notification id, so each notification keeps its own
        // PendingIntent and extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, itemNo, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), image))
                .setTicker(item.getMessage())
                .setWhen(when)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(item.getMessage())
                .setContentIntent(contentIntent)
                .build();

        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // When the screen is on and the app is in front, the notification only vibrates. Otherwise
        // getSound() == 1 turns on sound, vibration and lights, and any other value gives lights
        // and vibration with no sound.
        if (SystemUtil.isScreenOpen(context) && SystemUtil.isAppOnForeground(context)) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        } else {
            if (item.getSound() == 1) {
                notification.defaults = Notification.DEFAULT_ALL;
            } else {
                notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            }
        }
        notificationManager.notify(itemNo, notification);

        // Type 6 popups do not post the chat-list refresh event.
        if (item.getItemType() != 6) {
            EventBus.getBus().post(new RefreshChatItemListEvent());
        }
        // The increment comes after notify so the id and the request code above stay paired; the
        // first popup uses 10 and the next uses 11.
        itemNo++;
    }
}
