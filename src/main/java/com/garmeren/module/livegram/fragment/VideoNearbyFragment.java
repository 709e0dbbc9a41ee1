/*
 * Shows a map and a horizontal strip of nearby posts for one channel, whose id comes from the
 * fragment arguments. onCreateView builds the views and adapter first, then loads data, then
 * embeds a child map-channel fragment. Loading runs as a chain of callbacks: fetch the channel
 * event, read its contract name, query posts by location, then query promo posts. Each step
 * appends to the single list mchats, which the adapter also holds, so every append is followed by
 * a notify. Tapping a card serializes its Chat to JSON and opens ContainerActivity with it.
 */
package com.garmeren.module.livegram.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.module.adrolling.MapChannelForAdsFragment;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VideoNearbyFragment extends Fragment {
    private static final String TAG = VideoNearbyFragment.class.getSimpleName();
    /**
     * Read from the "SECTION_EVENT_ID" argument in onCreateView; getInstance is the factory that
     * writes it.
     */
    public Long channelId;
    /**
     * Filled in initData before any chain query and passed unchanged to both the location and the
     * promo queries.
     */
    String pvk;
    View contentView;

    private MapController mMapController;
    private ViewGroup mapContainer;
    private MapChannelForAdsFragment mapChannelFragment;
    /**
     * Radius handed to lookAt when the embedded map finishes initializing; it is not used by the
     * post queries, which pass their own values.
     */
    private Double radius = 200d;


    private Event mChannel;
    private String mContractName;
    private LinearLayout button_playall;
    private RecyclerView recyclerView;
    private VIdeoAdapter vIdeoAdapter;

    /**
     * The same list instance is handed to VIdeoAdapter, so rows appended here become visible once
     * the adapter is notified.
     */
    private List<Chat> mchats=new ArrayList<>();;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before initData, because the data callbacks call
        // vIdeoAdapter.notifyDataSetChanged and the adapter is only created in initView.
        contentView = inflater.inflate(R.layout.fragment_videonearby, container, false);
        channelId = getArguments().getLong("SECTION_EVENT_ID");
        initView(contentView, savedInstanceState);
        initData(channelId);
        initFragment();
        return contentView;
    }

    private void initData(Long channelId) {
        // Reads a string from PersistStorage; the storage is named by the md5 of "eos_keys_" plus
        // the app id, and the key is "_user_pvk" plus the account id. It defaults to "" when
        // nothing is stored.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mChannel = event;
                // The getActivity check stops work when the fragment is no longer attached, and
                // the null check on event protects the getTransferInfo call below.
                if (ret == 1 && getActivity() != null && event != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The "onChain" transfer info of the channel names the contract that
                            // both chain queries run against.
                            mContractName = mChannel.getTransferInfo("onChain");
                            // Queries posts around the configured latitude and longitude, with
                            // 15000.0 passed as the distance argument.
                            ChainUtil.getPostsbyLocation(mContractName, "getPostsbyLocation",pvk, true, "60", AppConfiguration.get().lat, AppConfiguration.get().lng, 15000.0, new ChainListCallback() {
                                @Override
                                public void callback(boolean success, List<Chat> result) {
                                    if (success) {
                                        // This list backs the adapter, so the adapter is notified
                                        // right after the rows are added.
                                        mchats.addAll(result);
                                        vIdeoAdapter.notifyDataSetChanged();
                                        // Promo posts are requested only after the location query
                                        // succeeds, so promo rows always come after the location
                                        // rows in the list. If the location query fails, no promo
                                        // query is made.
                                        getPomo(pvk);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Chooses the area code from TransferConfig, "CN" when isInChina is set and "US" otherwise,
     * then appends any promo posts to the shared list.
     */
    private void getPomo(String pvk) {
        String AreaCode="";
        if(TransferConfig.get().isInChina) {
            AreaCode= "CN";
        } else{
            AreaCode= "US";
        }
        ChainUtil.getPromoPosts(mContractName, AreaCode, "123", pvk, true, "60", new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> result) {
                if (success) {
                    // An empty successful result leaves the list alone and skips the notify.
                    if(result.size()>0) {
                        mchats.addAll(result);
                        vIdeoAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void initFragment() {
        // Centres the child fragment on the same configured coordinates as the map view, with 500
        // as its distance argument.
        mapChannelFragment = MapChannelForAdsFragment.newInstance(channelId, AppConfiguration.get().lat, AppConfiguration.get().lng, 500d, 0, "",
                !TextUtils.isEmpty("Search") ? getResources().getString(R.string.search) : "");

        // The child fragment goes into the up_content_view container of the inflated layout, so
        // that view must exist in fragment_videonearby.
        getChildFragmentManager().beginTransaction().add(R.id.up_content_view, mapChannelFragment).commit();
    }

    private void initView(View contentView, Bundle savedInstanceState) {
        button_playall=(LinearLayout)contentView.findViewById(R.id.button_playall);
        button_playall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Cards scroll horizontally; the adapter is bound to mchats, which stays empty until the
        // chain callbacks fill it.
        recyclerView=(RecyclerView)contentView.findViewById(R.id.down_recycle);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        vIdeoAdapter=new VIdeoAdapter(mchats,getActivity());
        recyclerView.setAdapter(vIdeoAdapter);

        mapContainer = (ViewGroup) contentView.findViewById(R.id.map_container);
        mMapController = MapProxy.generateController(getActivity());
        // When MapProxy returns no controller, no map view is added and map_container stays empty.
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onInitComplete() {
                    // The camera is only moved after the map reports that initialization is
                    // complete.
                    mMapController.lookAt(AppConfiguration.get().lat, AppConfiguration.get().lng, radius);

                }


                @Override
                public void callback(MapPoint poiInfo) {


                }

                @Override
                public void callback(List<MapPoint> point) {
                }

                @Override
                public void onLocationChanged(double lat, double lng, double radius, float direction) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> mpList) {
                }

            });
            FrameLayout.LayoutParams matchParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The map view fills the container and is built with the saved state and the theme's
            // tab foreground colour.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(getActivity()), false),
                    matchParam);
        }

    }

    /**
     * Stores the channel id under "SECTION_EVENT_ID", the key onCreateView reads back.
     */
    public static VideoNearbyFragment getInstance(Long channelId) {
        VideoNearbyFragment videoNearbyFragment = new VideoNearbyFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("SECTION_EVENT_ID", channelId);
        videoNearbyFragment.setArguments(bundle);
        return videoNearbyFragment;
    }
    /**
     * Binds one Chat to a card and opens it when the card is tapped.
     */
    public class VIdeoViewHolder extends RecyclerView.ViewHolder{
        private TextView textView;
        private ImageView imageView;
        private Chat data;
        public VIdeoViewHolder(View itemView) {
            super(itemView);

            textView=(TextView)itemView.findViewById(R.id.text_view);
            imageView=(ImageView)itemView.findViewById(R.id.image_view);
            // The listener reads the data field when the tap happens, so after the holder is
            // recycled and rebound it opens the row now shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson gson=new Gson();
                    String chatString=gson.toJson(data);
                    // Passes 48 and the JSON text of the bound Chat to ContainerActivity.go.
                    ContainerActivity.go(VideoNearbyFragment.this.getActivity(),48,chatString);
                }
            });
        }
        public void bindData(Chat chat){
            data=chat;
            textView.setText(chat.Message);
            // An image is loaded only when FileUrl is non-empty; otherwise the ImageView is left
            // as it is.
            if(!TextUtils.isEmpty(chat.FileUrl)) {
                Picasso.with(VideoNearbyFragment.this.getActivity()).load(chat.FileUrl).into(imageView);
            }
        }
    }
    /**
     * Adapter over the fragment's shared mchats list; the row count follows that list's current
     * size.
     */
    private class VIdeoAdapter extends RecyclerView.Adapter<VIdeoViewHolder>{
        private List<Chat> chatList;
        private Activity mActivity;

        public VIdeoAdapter(List<Chat> chatList, Activity mActivity) {
            this.chatList = chatList;
            this.mActivity = mActivity;
        }

        @Override
        public VIdeoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates category_card_slim through the activity captured at construction.
            LayoutInflater layoutInflater=LayoutInflater.from(mActivity);
            View view=layoutInflater.inflate(R.layout.category_card_slim,parent,false);
            return new VIdeoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VIdeoViewHolder holder, int position) {
            Chat chat=chatList.get(position);
            holder.bindData(chat);
        }

        @Override
        public int getItemCount() {
            return chatList.size();
        }
    }
}
