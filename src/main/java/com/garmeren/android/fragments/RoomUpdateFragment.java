/*
 * Edits one room in two steps. First, onCreateView builds the title and content boxes and asks
 * LikeProxy for the room whose id is in the arguments. When the reply has ret 1, it fills the
 * boxes and stores the Like in room. Then the Done action sends the trimmed title and content
 * through likeApi, using the room's FollowingID and ID, and either finishes the activity or shows
 * the error as a toast. Until the first reply has landed, room is null and Done falls through to
 * the default handling.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;

import java.util.List;

/**
 * Edits the title and description of a room.
 */
public class RoomUpdateFragment extends Fragment {
    private EditText titleBox;
    private EditText contentBox;
    /**
     * The loaded room. It stays null until getLike succeeds, and its FollowingID and ID address
     * the update.
     */
    private Like room;

    /**
     * Only the id travels in the arguments, so the room is fetched again each time the view is
     * created.
     */
    public static RoomUpdateFragment newInstance(long roomId) {
        RoomUpdateFragment fragment = new RoomUpdateFragment();
        Bundle args = new Bundle();
        args.putLong("roomId", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the Done item from onCreateOptionsMenu to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        titleBox = new EditText(getActivity());
        titleBox.setHint("Title");
        form.addView(titleBox);
        contentBox = new EditText(getActivity());
        form.addView(contentBox);
        LikeProxy.getInstance().getLike(getArguments().getLong("roomId"), new LikeCallback() {
            @Override
            public void callback(final Like like) {
                // A failed lookup, a missing room or a detached fragment leaves the boxes empty
                // and room null, so Done stays inactive.
                if (ret != 1 || like == null || getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // room is set on the UI thread together with the text, so Done can act
                        // only once the boxes have been filled.
                        room = like;
                        titleBox.setText(like.Title);
                        contentBox.setText(like.Content);
                    }
                });
            }
        });
        return form;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, or Done before the room has loaded, goes to the default handling and
        // sends nothing.
        if (item.getItemId() != R.id.action_done || room == null)
            return super.onOptionsItemSelected(item);
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("title", titleBox.getText().toString().trim()));
        values.add(new NameValue("content", contentBox.getText().toString().trim()));
        LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, values, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1)
                            getActivity().finish();
                        else
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Done is consumed as soon as the request starts, and the outcome is handled in the
        // callback.
        return true;
    }
}
