/*
 * Shows a YouTube channel as a header row followed by up to 50 of its videos in a RecyclerView.
 * There are two load paths, chosen by isYoutube. One is a background thread that asks the YouTube
 * Data API for the channel in mChannelID and turns the first result into an Event header. The
 * other fetches an Event through EventProxy and reads its "youtubeChannelId" transfer info. Both
 * paths end in loadItemList, which searches that channel's videos and appends them as Chat
 * entries. entryList and subAdapter are shared by all loaders and are changed only inside
 * runOnUiThread. The header has to land before the videos, because the adapter always draws
 * position 0 as the head.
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

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.FMItemViewHolder;
import com.garmeren.android.view.timeline.SubHeadViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class YouTubeSubPageFragment extends Fragment{
    private static final String TAG = "YouTubeSubPageFragment";
    View contentView;
    private RecyclerView recyclerView;
    /**
     * Backing list for subAdapter: index 0 is the channel or event header and every later index is
     * a video entry.
     */
    List<Entry> entryList = new ArrayList<>();
    /**
     * Set in onCreate and again in onAttach; the loaders post UI work through it and read the API
     * key metadata from it.
     */
    private Activity mActivity;
    private Long mEventID;
    private String mChannelID;
    /**
     * True loads the channel straight from the YouTube API by mChannelID; false loads the event by
     * mEventID and takes the channel id from it.
     */
    private boolean isYoutube;
    private SubAdapter subAdapter;

    /**
     * Arguments are also kept in a Bundle, so they are restored if the system recreates the
     * fragment; isYoutube picks which of the two ids is used.
     */
    public static YouTubeSubPageFragment newInstance(Long eventId,String channelId,boolean isYoutube) {
        YouTubeSubPageFragment fragment = new YouTubeSubPageFragment();
        fragment.mEventID = eventId;
        fragment.mChannelID = channelId;
        fragment.isYoutube=isYoutube;
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        args.putString("channelId", channelId);
        args.putBoolean("isYoutube", isYoutube);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            mEventID = (Long) args.getSerializable("eventId");
            mChannelID = args.getString("channelId");
            isYoutube = args.getBoolean("isYoutube");
        }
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
        // Exactly one loader runs per view creation; entryList is cleared first, so a second
        // onCreateView does not add the header and items again.
        entryList.clear();
        if(isYoutube){
            loadYoutubeChannel(mChannelID);
        }else {
            loadEvent(mEventID);
        }
        return contentView;
    }

    private void initView(View contentView){

        subAdapter=new SubAdapter();
        recyclerView = (RecyclerView)contentView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(subAdapter);

    }

    public void loadEvent(Long eventID){

        EventProxy.getInstance()
                .getEvent(eventID, true, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // The body runs only when ret is 1 and the fragment still has an activity,
                        // so a failed lookup adds nothing to the list.
                        if(ret == 1 && mActivity != null) {
                            YouTube youTubeService = null;
                            try {
                                youTubeService = getService();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                            entryList.add(event);
                                            subAdapter.notifyDataSetChanged();
                                    }
                                });
                                // The search runs on whatever thread delivers this callback, after
                                // the header post has been queued, so the header is appended
                                // first.
                                loadItemList(event.getTransferInfo("youtubeChannelId"),youTubeService);
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    /**
     * Network calls cannot run on Android's main thread, so the channel lookup and the video
     * search both run on this new thread.
     */
    public void loadYoutubeChannel(String Id){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    YouTube youTubeService = getService();
                    YouTube.Channels.List search =   youTubeService.channels()
                            .list("snippet,contentDetails,statistics");
                    // The client from getService has no request initializer, so every request
                    // carries the API key read from the app's manifest metadata.
                    search.setKey(SystemUtil.getApplicationMetaData(mActivity,"YOUTUBEDATAAPI_KEY"));
                    search.setId(Id);
                    ChannelListResponse searchResponse = search.execute();
                    final Event event=new Event();
                    // Only the first returned channel is read; an empty item list ends the load.
                    if (searchResponse.getItems() == null || searchResponse.getItems().isEmpty()) return;
                    // Only the first channel's snippet is used: its title becomes DeviceName and
                    // its medium thumbnail becomes CoverUrl.
                    event.DeviceName=searchResponse.getItems().get(0).getSnippet().getTitle();
                    // VoteNumber holds the total count of matched channels reported by the page
                    // info, e.g. 1 when a single valid id is asked for.
                    event.VoteNumber= searchResponse.getPageInfo().getTotalResults();
                    event.CoverUrl=searchResponse.getItems().get(0).getSnippet().getThumbnails().getMedium().getUrl();
                    // Stores the channel id in the same "#youtubeChannelId=" form that
                    // loadItemList writes into each Chat's ExtraInfo.
                    event.TransferInfo="#youtubeChannelId="+Id;
                    event.Address=Id;
                    // The list is mutated on the UI thread, before the videos are appended.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            entryList.add(event);
                            subAdapter.notifyDataSetChanged();
                        }
                    });
                    // Runs on this worker thread, so the blocking search does not wait for the
                    // header post above to finish.
                    loadItemList(Id,youTubeService);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * A new client is built on every load, with the application name from AppConfiguration and no
     * credentials or request initializer; authorisation comes from the per-request API key.
     */
    public YouTube getService() throws GeneralSecurityException, IOException {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        return new YouTube.Builder(transport, jsonFactory, null)
                .setApplicationName(AppConfiguration.get().APP)
                .build();
    }


    /**
     * Blocks on search.execute(), so callers must be off the main thread. It requests only videos
     * of the given channel, at most 50, in one page. Only IOException is caught, and then nothing
     * is appended.
     */
    public void loadItemList(String channelId,YouTube youTubeService){
        YouTube.Search.List search = null;
        try {
            search = youTubeService.search().list("snippet,id");
            search.setKey(SystemUtil.getApplicationMetaData(mActivity,"YOUTUBEDATAAPI_KEY"));
            search.setChannelId(channelId);
            search.setMaxResults(50L);
            search.setType("video");
            SearchListResponse searchResponse = search.execute();
            final List<Entry> items = new ArrayList<>();
            // Each search result becomes one Chat. Its title and channel title come from the
            // snippet and its thumbnail is the default size.
            for(int i=0;i<searchResponse.getItems().size();i++){
                Chat chat=new Chat();
                chat.ExtraInfo="#youtubeChannelId="+ channelId;
                chat.Title=searchResponse.getItems().get(i).getSnippet().getTitle();
                chat.FileUrl=searchResponse.getItems().get(i).getSnippet().getThumbnails().getDefault().getUrl();
                // The watch page URL is the fixed prefix plus the result's video id; results
                // without a video id are not expected, because the type is "video".
                chat.PageUrl="https://www.youtube.com/watch?v="+searchResponse.getItems().get(i).getId().getVideoId();
                // Type 14 and the channel id in Address are the same for every video row.
                chat.Type=14;
                chat.Address=channelId;
                chat.Message=searchResponse.getItems().get(i).getSnippet().getChannelTitle();
                items.add(chat);
            }
            // All videos are appended and notified together; list and adapter changes must happen
            // on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    entryList.addAll(items);
                    subAdapter.notifyDataSetChanged();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Two view types are used: position 0 gets a SubHeadViewHolder inflated from item_sub_head,
     * and every other position gets an FMItemViewHolder from item_fm_show.
     */
    private class SubAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_ACTION_HEAD = 0;
        private static final int ITEMVIEWTYPE_TYPE_OPTION = 1;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            // getItemViewType only returns the two constants, so one of the two cases always runs
            // and the holder is not left null.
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
            // Each holder also receives the whole list, not just its own entry.
            holder.bindDates(entryList);
        }

        @Override
        public int getItemCount() {
            return entryList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // This relies on the header being added before any video, which both load paths keep
            // by posting the header first.
            if (position == 0) {
                return ITEMVIEWTYPE_ACTION_HEAD;
            } else {
                return ITEMVIEWTYPE_TYPE_OPTION;
            }
        }
    }

}
