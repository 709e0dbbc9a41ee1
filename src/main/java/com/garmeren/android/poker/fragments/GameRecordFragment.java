/*
 * Lists a room's recorded games and reports the one the user taps. Once the view exists, it asks
 * the server for the room's chats with subtype 101. When a non-empty reply arrives, it swaps the
 * list on the UI thread and refreshes the adapter. Each row binds one Chat, and a tap passes that
 * row's chat to the listener. In rooms with SubType 99 or more, a reply holding exactly one record
 * selects it at once with no tap.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.view.GameRecordTile;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GameRecordFragment extends Fragment {

    public interface OnRecordSelectedListener {
        void onSelected(Chat chat);
    }

    /**
     * Only newInstance sets this, so it is null in a fragment the system recreates; row taps check
     * for that.
     */
    private OnRecordSelectedListener mListener;
    private Like room;
    private View closeBtn;
    private RecyclerView listView;
    /**
     * Starts empty, so the adapter shows no rows until the server reply replaces this list.
     */
    private List<Chat> records = new ArrayList<>();

    public GameRecordFragment() {
        // Required empty public constructor
    }

    public static GameRecordFragment newInstance(Like room, OnRecordSelectedListener listener) {
        GameRecordFragment fragment = new GameRecordFragment();
        fragment.room = room;
        fragment.mListener = listener;
        Bundle args = new Bundle();
        args.putString("room", new Gson().toJson(room));
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (room == null)
                room = new Gson().fromJson(args.getString("room"), Like.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_record, container, false);

        closeBtn = view.findViewById(R.id.out_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        listView = view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<GameRecordTile>() {
            @Override
            public GameRecordTile onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.game_record_tile, listView, false);
                GameRecordTile tile = new GameRecordTile(view);
                // Every row gets the same pair, the room's own account and the opponent from the
                // room's extra info; Long.parseLong throws if opponentAccountId is absent or not a
                // number.
                tile.setIdName(room.AccountID, room.getAccountName(),
                        Long.parseLong(room.getExtraInfo("opponentAccountId")),
                        room.getExtraInfo("opponentUserName"));
                // The tile's chat is read at click time, so a recycled row reports whatever chat
                // was bound to it last.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onSelected(tile.chat);
                        }
                    }
                });

                return tile;
            }

            @Override
            public void onBindViewHolder(GameRecordTile holder, int position) {
                holder.bindData(records.get(position));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        };
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetches chats for this room's FollowingID and ID, filtered by subtype 101.
        LikeProxy.getInstance().getChatsFromServerBySubtype(room.FollowingID, room.ID, 101, null, 1, new ChatListCallback() {
            @Override
            public void callback(final List<Chat> chats) {
                // Only a reply with ret 1 and a non-empty list changes anything; an empty or
                // failed reply leaves the rows as they were.
                if (ret == 1 && chats != null && chats.size() > 0) {
                    // With no activity the fragment is detached, and the reply is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The field now points at the reply's list itself, so getRecords
                                // returns that list from here on.
                                records = chats;
                                listView.getAdapter().notifyDataSetChanged();

                                // With SubType 99 or more and exactly one record, that record is
                                // chosen at once without waiting for a tap.
                                if (room.SubType >= 99 && records.size() == 1) {
                                    mListener.onSelected(records.get(0));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns the list the adapter reads, which stays empty until the server reply arrives.
     */
    public List<Chat> getRecords(){
        return records;
    }
}
