/*
 * Turns an event's nag setting into a list of channel items still to be played. loadData first
 * fetches the channel event, then asks for up to 50 of its items. It keeps two sets per channel in
 * private preferences: every item id ever seen, and the ids still queued. removeCacheItem takes
 * played ids out of the queue, and clear forgets all channels. Every read-modify-write of these
 * sets holds the NagDao class lock, so updates from these methods do not interleave.
 */
package com.garmeren.android.view.nag;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the nag channel named by an event's "nagList" transfer info, given as "channelId" or
 * "channelId,command". Items the channel returns for the first time are queued in a local cache;
 * the nag offers the queued items, and each item leaves the queue once it has been played.
 */
public class NagDao {
    private static final String PREFS = "nag_cache";
    private static final int MAX_COUNT = 50;

    public static void loadData(final Activity activity, String nagList, final NagCallback callback) {
        // Splits on the first comma only: "42,play" gives channel 42 and command "play", and
        // "42,a,b" gives command "a,b". A null setting yields no parts, so parts[0] throws and the
        // catch reports failure.
        final String[] parts = nagList == null ? new String[0] : nagList.split(",", 2);
        final Long channelId;
        // A missing or non-numeric channel id throws here, so the load ends with ret 0 and makes
        // no proxy call.
        try {
            channelId = Long.parseLong(parts[0].trim());
        } catch (RuntimeException e) {
            callback.callback(0, null);
            return;
        }
        // When there is no command, or only blanks after the comma, ":" is sent.
        final String command = parts.length > 1 && !TextUtils.isEmpty(parts[1].trim()) ? parts[1].trim() : ":";
        EventProxy.getInstance().getEvent(channelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // A ret other than 1, or no event, ends the chain with 0 and null. Items are
                // requested only after the event is found, so its title can be used.
                if (ret != 1 || event == null) {
                    callback.callback(0, null);
                    return;
                }
                EventProxy.getInstance().nagCommand(channelId, command, null, MAX_COUNT, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret != 1) {
                            callback.callback(0, null);
                            return;
                        }
                        NagChannel nag = new NagChannel();
                        nag.id = channelId;
                        nag.title = event.getTitle();
                        // Uses the same lock as removeCacheItem and clear, which are static
                        // synchronized, so a queue update cannot be lost between its read and its
                        // write.
                        synchronized (NagDao.class) {
                            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                            // Sets returned by getStringSet must not be modified, so both are
                            // copied before editing.
                            Set<String> known = new HashSet<>(prefs.getStringSet(knownKey(channelId), new HashSet<String>()));
                            Set<String> queued = new HashSet<>(prefs.getStringSet(queueKey(channelId), new HashSet<String>()));
                            for (Chat chat : chats) {
                                String itemId = String.valueOf(chat.ID);
                                // add returns true only for an id never seen before, so each new
                                // id is queued once. A known id is offered again only while it is
                                // still queued. Example: known {1,2}, queued {2} and items 1,2,3
                                // give itemIds [2,3], known {1,2,3} and queued {2,3}.
                                if (known.add(itemId)) {
                                    queued.add(itemId);
                                }
                                if (queued.contains(itemId)) {
                                    nag.itemIds.add(itemId);
                                }
                            }
                            prefs.edit().putStringSet(knownKey(channelId), known).putStringSet(queueKey(channelId), queued).apply();
                        }
                        // When no item is queued the caller gets 0 and null, even though the
                        // request itself succeeded.
                        callback.callback(nag.itemIds.isEmpty() ? 0 : 1, nag.itemIds.isEmpty() ? null : nag);
                    }
                });
            }
        });
    }

    /**
     * Takes a played item out of the nag's queue.
     */
    public static synchronized void removeCacheItem(Context context, Long nagId, Long itemId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> queued = new HashSet<>(prefs.getStringSet(queueKey(nagId), new HashSet<String>()));
        // The write happens only when the id was queued; removing an id that is not queued changes
        // nothing.
        if (queued.remove(String.valueOf(itemId))) {
            prefs.edit().putStringSet(queueKey(nagId), queued).apply();
        }
    }

    public static synchronized void clear(Activity activity) {
        // Drops the seen and queued sets of every channel, so all items count as new on the next
        // load.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static String queueKey(Long nagId) {
        return "queue_" + nagId;
    }

    private static String knownKey(Long nagId) {
        return "known_" + nagId;
    }
}
