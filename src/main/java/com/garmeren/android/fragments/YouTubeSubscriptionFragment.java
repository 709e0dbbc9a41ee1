/*
 * Shows an event as a header row followed by the chats returned for it, with a bottom bar that has
 * Go Live and Upload actions. onCreateView calls loadEvent. On the UI thread, loadEvent replaces
 * the list with the fetched event, may reveal the bottom bar, and then starts loadItemList, which
 * appends the chats. mEvent is shared with both click listeners, so those actions depend on a
 * successful loadEvent first.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.FMItemViewHolder;
import com.garmeren.android.view.timeline.SubHeadViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.garrifm.UpVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeSubscriptionFragment extends Fragment{
    private static final String TAG = "YouTubeSubscriptionFragment";
    View contentView;
    private RecyclerView recyclerView;
    List<Entry> entryList = new ArrayList<>();
    private Activity mActivity;
    /**
     * Despite its name, it holds the event id passed to newInstance and restored from the
     * "event_id" argument.
     */
    private Long mChannelID;
    private SubAdapter subAdapter;
    private LinearLayout bottom_bar;
    private TextView tvGoLive;
    private TextView tvUpload;
    /**
     * Set only by a successful loadEvent; the Go Live and Upload handlers both read it.
     */
    private Event mEvent;

    /**
     * The event id is stored as a field and in arguments, so it survives when the system recreates
     * the fragment.
     */
    public static YouTubeSubscriptionFragment newInstance(Long eventId) {
        YouTubeSubscriptionFragment fragment = new YouTubeSubscriptionFragment();
        fragment.mChannelID = eventId;
        Bundle args = new Bundle();
        args.putSerializable("event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (getArguments() != null && getArguments().containsKey("event_id"))
            mChannelID = (Long) getArguments().getSerializable("event_id");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_sub_youtube, container, false);
        initView(contentView);
        loadEvent(mChannelID);
        return contentView;
    }

    private void initView(View contentView){

        subAdapter=new SubAdapter();
        recyclerView = (RecyclerView)contentView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(subAdapter);

        // The bar starts in whatever visibility the layout gives it, and only loadEvent switches
        // it to visible.
        bottom_bar = (LinearLayout)contentView.findViewById(R.id.bottom_bar);
        tvGoLive = (TextView)contentView.findViewById(R.id.tv_golive);
        tvGoLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recorder for the loaded event's ID with a fixed mode argument of 8.
                HLSRecorderActivity.goActivity(mActivity,mEvent.ID,null,8);
            }
        });
        tvUpload = (TextView)contentView.findViewById(R.id.tv_upload);
        tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole loaded event and the value 14, the same number the sibling
                // fragment uses as the video Chat type.
                UpVideoActivity.doCommonForm(mActivity, mEvent, 14);
            }
        });

    }

    public void loadEvent(final Long eventID){

        EventProxy.getInstance()
                .getEvent(eventID, true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // Nothing changes unless ret is 1 and the fragment still has an activity.
                        if(ret == 1 && mActivity != null) {
                            mEvent = event;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing before adding means a repeated load replaces the
                                    // header instead of stacking a second one at position 0.
                                    entryList.clear();
                                    entryList.add(mEvent);
                                    // Longs are compared by value, not by reference. The bar is
                                    // shown only for the current account's own events whose
                                    // OriginalID is 0.
                                    if(mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && mEvent.OriginalID == 0) {
                                        bottom_bar.setVisibility(View.VISIBLE);
                                    }

                                    subAdapter.notifyDataSetChanged();
                                    // Starting the chat request from inside this runnable makes
                                    // sure the header is already in the list when the chats are
                                    // appended.
                                    loadItemList(eventID);
                                }
                            });
                        }
                    }
                });
    }


    public void loadItemList(Long eventID){
        // Sends the ":" command for the event; the callback supplies ret and chats.
        EventProxy.getInstance().command(eventID,":",null,null,new CommandCallback(){
            @Override
            public void callback(){
                // A missing chats list or a failed ret leaves just the header in view.
                if (ret == 1 && chats != null && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appends after the header that loadEvent put into the cleared
                            // list.
                            entryList.addAll(chats);
                            subAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

    }



    /**
     * Item layout matches the sibling fragment: position 0 uses the head holder and every other
     * position uses an FMItemViewHolder.
     */
    private class SubAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_ACTION_HEAD = 0;
        private static final int ITEMVIEWTYPE_TYPE_OPTION = 1;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_ACTION_HEAD:
                    holder = new SubHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_sub_head, parent, false));
                    holder.setActivity(mActivity);
                    break;
                case ITEMVIEWTYPE_TYPE_OPTION:
                    holder = new FMItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_fm_show, parent, false));
                    holder.setActivity(mActivity);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

                holder.bindData(entryList.get(position));
                // Each holder also gets the full list along with its own entry.
                holder.bindDates(entryList);
        }

        @Override
        public int getItemCount() {
            return entryList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the event that loadEvent placed first.
            if (position == 0) {
                return ITEMVIEWTYPE_ACTION_HEAD;
            } else {
                return ITEMVIEWTYPE_TYPE_OPTION;
            }
        }
    }

}
