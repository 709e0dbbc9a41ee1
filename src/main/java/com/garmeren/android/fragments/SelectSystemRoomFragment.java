/*
 * Lists the rooms of the source event that the target event has not subscribed yet, and subscribes
 * the one that is tapped. onCreateView fills the list from an EventProxy command on sourceId,
 * skipping any room whose ID, as text, is already in subscribed. rooms and the adapter grow
 * together so their rows line up, apart from the optional first row. Tapping a room sends a
 * likeApi request under targetId with the room's title and ID, and success closes the activity.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rooms of the source event that the target event has not subscribed yet; a tapped room
 * is subscribed in the target event. With isShow the first row opens the YouTube subscriptions.
 */
public class SelectSystemRoomFragment extends Fragment {
    private long sourceId;
    private long targetId;
    /**
     * Room IDs as strings, compared with String.valueOf(room.ID). It is never null after onCreate.
     */
    private List<String> subscribed;
    private boolean isShow;
    /**
     * Rooms in the same order as their adapter rows, shifted by one when the extra first row is
     * shown.
     */
    private final List<Like> rooms = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static SelectSystemRoomFragment getInstance(long sourceId, long targetId, List<String> subscribed, boolean isShow) {
        SelectSystemRoomFragment fragment = new SelectSystemRoomFragment();
        Bundle args = new Bundle();
        args.putLong("sourceId", sourceId);
        args.putLong("targetId", targetId);
        // A new list is stored, so later changes to the caller's list do not reach the fragment. A
        // null list becomes an empty one.
        args.putStringArrayList("subscribed", subscribed != null ? new ArrayList<>(subscribed) : new ArrayList<String>());
        args.putBoolean("isShow", isShow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sourceId = args.getLong("sourceId");
            targetId = args.getLong("targetId");
            subscribed = args.getStringArrayList("subscribed");
            isShow = args.getBoolean("isShow");
        }
        // Covers a missing arguments bundle, so the contains check never sees null.
        if (subscribed == null)
            subscribed = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // Added before the rooms load, so it always stays above them.
        if (isShow)
            adapter.add("YouTube");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to rooms after removing the extra row: with isShow, position 3
                // picks rooms.get(2), and without it, rooms.get(3).
                if (isShow && position == 0)
                    ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_SUB_YOUTUBE, targetId);
                else
                    subscribe(rooms.get(position - (isShow ? 1 : 0)));
            }
        });
        EventProxy.getInstance().command(sourceId, "", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // A failed command or a detached fragment leaves the list holding only the
                // optional first row.
                if (ret != 1 || getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // likes is read from the CommandCallback itself. Only rooms that are not
                        // already subscribed are added, to both lists together.
                        for (Like room : likes) {
                            if (!subscribed.contains(String.valueOf(room.ID))) {
                                rooms.add(room);
                                adapter.add(room.Title);
                            }
                        }
                    }
                });
            }
        });
        return listView;
    }

    private void subscribe(Like room) {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("title", room.Title));
        values.add(new NameValue("referenceid", room.ID));
        // The room ID is sent both as referenceid and inside extrainfo: for room 42 this gives
        // #subscribedChannelId=42.
        values.add(new NameValue("extrainfo", "#subscribedChannelId=" + room.ID));
        LikeProxy.getInstance().likeApi(targetId, null, values, new LikeCallback() {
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
    }
}
