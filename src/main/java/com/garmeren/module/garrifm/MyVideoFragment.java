/*
 * Lists the signed-in user's own YouTube videos in a RecyclerView. setData(credential) starts a
 * MakeRequestTask that builds a YouTube client from the credential. On a worker thread the task
 * searches for the user's videos and turns each result into a Chat. On the UI thread it replaces
 * the shared chatList, refreshes VideoAdapter and then calls the callback. If the request throws,
 * the task cancels itself, and onCancelled either shows the Play Services error dialog or launches
 * the account authorization screen.
 */
package com.garmeren.module.garrifm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.FMItemViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyVideoFragment extends Fragment {

    private Activity mActivity;
    /**
     * Both ids are set only through getInstance and default to 0.
     */
    private  Long mchannelID = 0L,mFromId = 0L;
    private VideoAdapter videoAdapter;
    private View contentView;
    private RecyclerView videoList;
    private TextView tvGoLive,tvUpload;
    /**
     * Shared store for the adapter and the request task. The task builds its results on its
     * worker thread and copies them in on the UI thread, where the adapter reads it.
     */
    private List<Chat> chatList = new ArrayList<>();

    /**
     * Request code passed to the Play Services error dialog, so its result comes back tagged with
     * this value.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * Request code used when launching the authorization intent from a
     * UserRecoverableAuthIOException.
     */
    static final int REQUEST_AUTHORIZATION = 1001;

    public static MyVideoFragment getInstance(Long mchannelID,Long mWallId){
        MyVideoFragment myVideoFragment = new MyVideoFragment();
        myVideoFragment.mchannelID = mchannelID;
        myVideoFragment.mFromId = mWallId;
        return  myVideoFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_myvideo,container,false);
        initView(contentView);
        return contentView;
    }

    private void initView(View view) {
        // The adapter must exist before setData runs, because both the task and its callback call
        // notifyDataSetChanged on it.
        videoAdapter = new VideoAdapter();
        videoList = (RecyclerView) view.findViewById(R.id.recycle_video);
        tvGoLive = (TextView) view.findViewById(R.id.tv_golive);
        tvUpload = (TextView) view.findViewById(R.id.tv_upload);
        videoList.setLayoutManager(new LinearLayoutManager(mActivity));
        videoList.setAdapter(videoAdapter);
    }

    /**
     * Starts a fetch. Call it only after onCreateView, because the callback refreshes
     * videoAdapter. Each call starts a new task, and each task replaces chatList when it finishes.
     */
    public void setData(GoogleAccountCredential credential){

        // backData is called from onPostExecute, which is already on the main thread, so
        // runOnUiThread runs the Runnable at once.
        new MakeRequestTask(credential, new CallBackSub() {
            @Override
            public void backData(List<Chat> list) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).execute();
    }



    /**
     * The task is one-shot, like any AsyncTask. Its constructor runs on the calling thread and
     * reads mActivity for the application name, so the fragment must be attached when it is
     * created.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<Chat>> {
        private YouTube mService = null;
        private Exception mLastError = null;
        private CallBackSub callBackSub;
        MakeRequestTask(GoogleAccountCredential credential, CallBackSub callBackSub) {
            // The Android helper chooses an HTTP transport suited to the device's API level.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.callBackSub = callBackSub;
            mService = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(mActivity.getString(R.string.app_name))
                    .build();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Chat> doInBackground(Void... params) {
            // Every exception is caught here. Calling cancel makes AsyncTask run onCancelled
            // instead of onPostExecute, and the stored exception tells onCancelled why.
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }


        private List<Chat> getDataFromApi() throws IOException {
            // Only the "snippet" part is requested. forMine limits the search to the authorized
            // user's videos, and only the first page is read, so at most 50 items are shown.
            YouTube.Search.List search = mService.search().list("snippet");
            SearchListResponse searchResponse = search.setForMine(true).setMaxResults(50L).setType("video").execute();
            List<Chat> result = new ArrayList<>();
            Chat chat;
            // Each search result is mapped to a Chat, in the order the service returned them.
            for(int i=0;i<searchResponse.getItems().size();i++){
                chat = new Chat();
                // The channel id is stored behind a fixed tag, so channel "UC123" becomes
                // "#youtubeChannelId=UC123".
                chat.ExtraInfo = "#youtubeChannelId="+searchResponse.getItems().get(i).getSnippet().getChannelId();
                chat.Title = searchResponse.getItems().get(i).getSnippet().getTitle();
                // The default-size thumbnail URL is used as the item's file URL.
                chat.FileUrl = searchResponse.getItems().get(i).getSnippet().getThumbnails().getDefault().getUrl();
                chat.PageUrl ="https://www.youtube.com/watch?v="+ searchResponse.getItems().get(i).getId().getVideoId();
                chat.Type = 14;
                chat.Message=searchResponse.getItems().get(i).getSnippet().getChannelTitle();
                result.add(chat);
            }

            // An empty result is turned into null, so onPostExecute handles "nothing found" in a
            // single branch.
            if (result != null && result.size() > 0){
                return result;
            }else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Chat> output) {
            // When nothing is found, the callback is skipped and the list is left cleared.
            chatList.clear();
            if (output != null) chatList.addAll(output);
            videoAdapter.notifyDataSetChanged();
            // A toast reports an empty or null result; otherwise the callback receives the same
            // list that was just copied into chatList.
            if (output == null || output.size() == 0) {
                Toast.makeText(mActivity,"No results returned.",Toast.LENGTH_SHORT).show();
            } else {
                callBackSub.backData(output);
            }
        }


        @Override
        protected void onCancelled() {
            // Only two exception types get a response: a Play Services availability error opens
            // the error dialog, and a recoverable auth error starts its intent. Other exception
            // types show nothing here.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The intent is launched from the fragment, so its result is delivered to this
                    // fragment with REQUEST_AUTHORIZATION.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            MyVideoFragment.REQUEST_AUTHORIZATION);
                }
            } else {
                // Reached only when the task was cancelled without a stored exception.
                Toast.makeText(mActivity,"Request cancelled.",Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog comes from Play Services and is keyed to REQUEST_GOOGLE_PLAY_SERVICES so its
        // result can be told apart from the authorization result.
        Dialog dialog = apiAvailability.getErrorDialog(
                mActivity,
                connectionStatusCode,
                MyVideoFragment.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    /**
     * Receives the non-empty result list on the main thread, after chatList has already been
     * updated.
     */
    public interface CallBackSub{
        public void backData(List<Chat> list);
    }

    /**
     * The adapter has no list of its own; its count and items come straight from the fragment's
     * chatList, so any change to that list needs a notify call.
     */
    private class VideoAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets the activity so it can use it later, since it is created outside
            // the fragment.
            FMItemViewHolder vh = new FMItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_fm_show, parent, false));
            vh.setActivity(mActivity);
            return vh;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(chatList.get(position));
            // The holder also receives the whole shared list, not only the item at this position.
            holder.bindDates(chatList);
        }

        @Override
        public int getItemCount() {
            return chatList.size();
        }
    }

}
