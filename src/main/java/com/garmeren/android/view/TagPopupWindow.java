/*
 * Sends the ":" command for the tags channel through EventProxy. When ret is 1, the non-empty
 * titles of the returned events and chats are gathered into an AlertDialog list. Tapping a row
 * passes its title to the callback.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the tags kept as items of the tags channel; picking one returns its title.
 */
public class TagPopupWindow {

    public static void show(final Activity activity, Long tagsId, final Callback callback) {
        // Without a channel id nothing is requested and the callback is never called.
        if (tagsId == null) {
            return;
        }
        EventProxy.getInstance().command(tagsId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // Any other ret, or a finishing activity, ends here without a dialog. The dialog
                // needs a live activity window.
                if (ret != 1 || activity.isFinishing()) {
                    return;
                }
                final List<String> tags = new ArrayList<>();
                List<Entry> entries = new ArrayList<>();
                entries.addAll(events);
                // Events come before chats, so event titles head the list. Duplicate titles are
                // kept.
                entries.addAll(chats);
                for (Entry entry : entries) {
                    if (entry.getTitle() != null && !entry.getTitle().isEmpty()) {
                        tags.add(entry.getTitle());
                    }
                }
                // runOnUiThread builds the dialog on the UI thread, as dialogs require. If this
                // code is already on that thread, it runs at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                .setTitle(R.string.select)
                                .setItems(tags.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes tags because the dialog items were built
                                        // from that list in the same order.
                                        callback.callback(tags.get(which));
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    public interface Callback {
        void callback(String name);
    }
}
