/*
 * Lists the user's breeding items and opens the status of one on tap. onCreateView builds the list
 * with an inline adapter over mothers and starts load, which chains two requests: it fetches the
 * free claim event, then sends its command and keeps the returned chats whose PhotoID is positive.
 * The filtered list is built on the callback thread and swapped into mothers only on the UI
 * thread.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's items that are breeding now (PhotoID set, pointing at the partner), read from the
 * free claim channel like ZodiacBreedIncubator.check. A tap opens the breed status.
 */
public class ZodiacBreedListFragment extends Fragment {
    /**
     * Backs the adapter; it is changed only on the UI thread and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<Chat> mothers = new ArrayList<>();
    private RecyclerView listView;

    public static ZodiacBreedListFragment newInstance() {
        return new ZodiacBreedListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView textView = new TextView(parent.getContext());
                // 16 dp worked out by hand from the density: at density 3.0 the padding is 48 px.
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                return new RecyclerView.ViewHolder(textView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final Chat mother = mothers.get(position);
                ((TextView) holder.itemView).setText(mother.Title + " " + mother.ID);
                // mother is captured per bind, so a recycled row always opens the chat it
                // currently shows.
                holder.itemView.setOnClickListener(v -> ZodiacBreedIncubator.show(getActivity(), mother));
            }

            @Override
            public int getItemCount() {
                return mothers.size();
            }
        });
        load();
        return listView;
    }

    private void load() {
        final Long claimId = AppConfiguration.get().freeClaimId;
        // Without a configured claim channel nothing is requested and the list stays empty.
        if (claimId == null) {
            return;
        }
        EventProxy.getInstance().getEvent(claimId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                // The event's iCMD entry is the command sent; without it the string ":" is sent
                // instead.
                EventProxy.getInstance().command(claimId, event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        final Activity activity = getActivity();
                        // A failed command or a detached fragment keeps the list as it was.
                        if (ret != 1 || activity == null) {
                            return;
                        }
                        final List<Chat> breeding = new ArrayList<>();
                        for (Chat chat : chats) {
                            // A positive PhotoID holds the partner's id; zero marks an unpaired
                            // item.
                            if (chat.PhotoID > 0) {
                                breeding.add(chat);
                            }
                        }
                        // Clearing before adding makes each load replace the rows instead of
                        // appending duplicates.
                        activity.runOnUiThread(() -> {
                            mothers.clear();
                            mothers.addAll(breeding);
                            listView.getAdapter().notifyDataSetChanged();
                        });
                    }
                });
            }
        });
    }
}
