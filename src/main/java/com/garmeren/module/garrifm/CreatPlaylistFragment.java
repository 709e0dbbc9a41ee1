/*
 * Reads a title from a single text box and, when the next action is chosen, sends it to the event
 * api with the fixed field startup 15 and the configured playlistId as fromid. The channel id
 * reaches the request only through the fragment arguments: onCreate copies it back from them, and
 * create() adds originalid 1 and transferinfo when it is non-empty, otherwise originalid 0. On
 * success a ChatChangedEvent with an empty Chat is posted, a toast is shown and the hosting
 * activity finishes. On failure only an error toast appears.
 */
package com.garmeren.module.garrifm;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Names and creates a playlist under the configured playlistId: a custom one (OriginalID 0), or
 * one following a YouTube channel (OriginalID 1, channel in "youtubeChannelId"), the two forms
 * EventSubListViewHolder opens.
 */
public class CreatPlaylistFragment extends Fragment {
    private Long number = 0L, eventId = 0L;
    private String youtubeChannelId;
    private EditText titleEditBox;

    public static CreatPlaylistFragment getInstance(Long number, Long eventId) {
        CreatPlaylistFragment fragment = new CreatPlaylistFragment();
        fragment.number = number;
        fragment.eventId = eventId;
        return fragment;
    }

    /**
     * When fromYoutube is false the field stays null, so a null is stored in the arguments and a
     * custom playlist is created.
     */
    public static CreatPlaylistFragment getInstance(String youtubeChannelId, boolean fromYoutube) {
        CreatPlaylistFragment fragment = new CreatPlaylistFragment();
        if (fromYoutube) {
            fragment.youtubeChannelId = youtubeChannelId;
        }
        // Kept in the arguments and not only in the field, so that onCreate can restore it when
        // the system recreates the fragment through its no-argument constructor.
        Bundle args = new Bundle();
        args.putString("youtubeChannelId", fragment.youtubeChannelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            youtubeChannelId = args.getString("youtubeChannelId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the next action appears.
        setHasOptionsMenu(true);
        titleEditBox = new EditText(getContext());
        titleEditBox.setHint(R.string.enter_title);
        return titleEditBox;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // Trimmed, so a title made only of spaces counts as empty and just shows the snackbar.
            String title = titleEditBox.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                Snackbar.make(titleEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
            } else {
                create(title);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void create(String title) {
        // Captured now so the callback can use it after the round trip; if the fragment has no
        // activity at this point, the callback does nothing.
        final Activity activity = getActivity();
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("startup", 15));
        values.add(new NameValue("title", title));
        values.add(new NameValue("fromid", AppConfiguration.get().playlistId));
        // TextUtils.isEmpty treats null and "" alike, so both give originalid 0. For a channel X
        // the extra field reads "#youtubeChannelId=X".
        if (!TextUtils.isEmpty(youtubeChannelId)) {
            values.add(new NameValue("originalid", 1));
            values.add(new NameValue("transferinfo", "#youtubeChannelId=" + youtubeChannelId));
        } else {
            values.add(new NameValue("originalid", 0));
        }
        EventProxy.getInstance().eventApi(null, values, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (activity == null) {
                    return;
                }
                // Toasts and finish() have to run on the main thread, so the result is handled
                // there.
                activity.runOnUiThread(() -> {
                    if (ret == 1) {
                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                        Toast.makeText(activity, R.string.add_success, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    } else {
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
