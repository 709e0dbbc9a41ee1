/*
 * Lists the YouTube channels the signed-in user subscribes to, and lets a tapped row open that
 * channel in ContainerActivity with code 56. satData(credential) starts a MakeRequestTask. On a
 * worker thread it requests the user's subscriptions, then posts a clear of subscriptionList to
 * the UI thread. When the task succeeds, onPostExecute passes the returned items to the callback,
 * which appends them to that same list and refreshes SubscriptionAdapter. Failures go to
 * onCancelled, which shows a Play Services dialog, starts the authorization intent or shows the
 * error message. A capture menu item appears only when mEvent holds an "adId" transfer value, and
 * it opens a bottom dialog that can start HLSRecorderActivity.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.model.Event;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyYoutubeFragment extends Fragment {


    private Activity mActivity;
    /**
     * Set by the factory and kept in the arguments, so it is restored if the system recreates the fragment.
     */
    private boolean isShowYOuTube = false;
    View contentView;

    private RecyclerView subscriptionRecyclerView;
    private SubscriptionAdapter subscriptionAdapter;
    private Event mEvent;
    /**
     * The adapter keeps this same list instance, so changes must be made in place with clear and
     * addAll. Assigning a new list to this field would leave the adapter showing the old one.
     */
    List<Subscription> subscriptionList = new ArrayList<>();

    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_AUTHORIZATION = 1001;

    public static MyYoutubeFragment getInstance(boolean isShowYOuTube){
        MyYoutubeFragment myYoutubeFragment = new MyYoutubeFragment();
        myYoutubeFragment.isShowYOuTube = isShowYOuTube;
        Bundle args = new Bundle();
        args.putBoolean("isShowYOuTube", isShowYOuTube);
        myYoutubeFragment.setArguments(args);
        return  myYoutubeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isShowYOuTube = args.getBoolean("isShowYOuTube");
        }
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
        contentView = inflater.inflate(R.layout.fragment_myyoutube,container,false);
        initView(contentView);
        return contentView;
    }

    private void initView(View view) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        subscriptionRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_youtube_subscription);
        subscriptionRecyclerView.setLayoutManager(layoutManager);
        // The adapter is handed this fragment's list by reference, not a copy.
        subscriptionAdapter = new SubscriptionAdapter(subscriptionList);
        subscriptionRecyclerView.setAdapter(subscriptionAdapter);
    }


    /**
     * The adapter wraps the list given to its constructor, and it also uses the fragment's
     * activity to inflate rows.
     */
    public class SubscriptionAdapter extends  RecyclerView.Adapter<SubscriptionItemVIewHolder> {

        private List<Subscription> data;

        public SubscriptionAdapter(List<Subscription> data){
            this.data = data;
        }

        @Override
        public SubscriptionItemVIewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubscriptionItemVIewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_fm_show, parent, false));
        }

        @Override
        public void onBindViewHolder(SubscriptionItemVIewHolder holder, int position) {
            holder.bindData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }



    /**
     * Each holder remembers the Subscription it last bound. Its click listener reads that field
     * when tapped, so a recycled row opens the channel it shows now.
     */
    public class SubscriptionItemVIewHolder extends RecyclerView.ViewHolder{
        private TextView title, content;
        private ImageView imageView;
        private Subscription msubscription;

        public SubscriptionItemVIewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text_title);
            content = (TextView) itemView.findViewById(R.id.text_content);
            imageView = (ImageView) itemView.findViewById(R.id.image_fm);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The channel id comes from the snippet's resourceId, which in the YouTube
                    // Data API is the channel being subscribed to, not the subscriber.
                    ContainerActivity.go(mActivity,56,msubscription.getSnippet().getResourceId().getChannelId(),0L,true);
                }
            });
        }

        public void bindData(Subscription subscription){
            msubscription = subscription;
            title.setText(subscription.getSnippet().getTitle());
            content.setText(subscription.getSnippet().getDescription());
            // Picasso is asked to load only when the default thumbnail URL is non-empty; otherwise
            // the image view is left as it was.
            if (!TextUtils.isEmpty(subscription.getSnippet().getThumbnails().getDefault().getUrl())){
                Picasso.with(mActivity).load(subscription.getSnippet().getThumbnails().getDefault().getUrl()).into(imageView);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu depends on mEvent. When it is null or has no "adId" value, no capture item is
        // inflated and onOptionsItemSelected never sees that action.
        if (mEvent != null && mEvent.hasTransferInfo("adId")){
            inflater.inflate(R.menu.menu_action_addcapture, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_addcapture){
            // The adId value is parsed as a long, so a non-numeric value throws
            // NumberFormatException here.
            showDialog(Long.parseLong(mEvent.getTransferInfo("adId")));
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDialog(final Long postID) {
        final Dialog dialog = new Dialog(mActivity);
        // A window feature must be requested before setContentView, which is why this call comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_select_option,null);
        TextView live = (TextView) view.findViewById(R.id.text_live);
        TextView video = (TextView) view.findViewById(R.id.text_video);
        TextView cancel = (TextView) view.findViewById(R.id.text_cancel);
        live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live option passes the parsed ad id as postID with null and 0 for the
                // remaining arguments, then closes the dialog.
                HLSRecorderActivity.goActivity(mActivity,postID,null,0);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // The dialog is pinned to the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
        // The current window attributes are copied first, so only width and height change when
        // params are applied.
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // The full-width, wrap-content size is applied after show.
        window.setAttributes(params);
    }

    /**
     * Starts a subscription fetch. Call it only after onCreateView. The task clears
     * subscriptionList on the UI thread once a response arrives, and the callback appends the new page.
     */
    public void satData(GoogleAccountCredential credential){

        // backData is called from onPostExecute on the main thread. That is after the task's
        // posted clear has run, so addAll appends to an emptied list.
        new MakeRequestTask(credential, new CallBackSub() {
            @Override
            public void backData(final List<Subscription> list) {
                subscriptionList.addAll(list);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        subscriptionAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).execute();
    }



    /**
     * The task is one-shot and built on the calling thread. Its constructor reads mActivity for
     * the application name, so the fragment must be attached when it is created.
     */
    public class MakeRequestTask extends AsyncTask<Void, Void, List<Subscription>> {
        private YouTube mService = null;
        private Exception mLastError = null;
        private CallBackSub callBackSub;
        MakeRequestTask(GoogleAccountCredential credential, CallBackSub callBackSub) {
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
        protected List<Subscription> doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        private List<Subscription> getDataFromApi() throws IOException {
            List<Subscription> list = new ArrayList<>();
            // The request asks for the snippet and contentDetails parts of the authorized user's
            // subscriptions. No page size or page token is set, so only the service's first page
            // is loaded.
            YouTube.Subscriptions.List search = mService.subscriptions().list("snippet,contentDetails");
            SubscriptionListResponse searchResponse = search.setMine(true).execute();
            // The clear is posted only after the request has succeeded, so a failed request leaves
            // the old rows in place. It is posted before doInBackground returns, so it reaches the
            // main thread ahead of onPostExecute.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    subscriptionList.clear();
                    subscriptionAdapter.notifyDataSetChanged();
                }
            });
            // The response's item list takes the place of the empty list created above; a null or
            // empty result becomes null below.
            list = searchResponse.getItems();
            if (list != null && list.size() > 0){
                return list;
            }else {
                return null;
            }
        }

         @Override
        protected void onPostExecute(List<Subscription> output) {
            // An empty result only shows a toast. Because the clear has already run, the list is
            // left empty.
            if (output == null || output.size() == 0) {
                Toast.makeText(mActivity,"No results returned.",Toast.LENGTH_SHORT).show();
            } else {
                callBackSub.backData(output);
            }
        }

        @Override
        protected void onCancelled() {
            // Like the video task, a Play Services error opens the dialog and a recoverable auth
            // error starts its intent; every other exception shows its message in a toast.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The authorization intent is launched from this fragment with
                    // MyVideoFragment's request code, which has the same value as this class's
                    // REQUEST_AUTHORIZATION.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            MyVideoFragment.REQUEST_AUTHORIZATION);
                } else {
                    Toast.makeText(mActivity,
                            "The following error occurred:\n"
                                    + mLastError.getMessage(),Toast.LENGTH_SHORT).show();
                }
            } else {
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
        // The error dialog is created for the given status code and tagged with this class's
        // REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = apiAvailability.getErrorDialog(
                mActivity,
                connectionStatusCode,
                MyYoutubeFragment.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }




    /**
     * Receives a non-empty list of subscriptions on the main thread; the implementation in satData
     * appends them to subscriptionList.
     */
    public interface CallBackSub{
        public void backData(List<Subscription> list);
    }


}
