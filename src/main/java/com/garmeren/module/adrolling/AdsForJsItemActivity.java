/*
 * Shows the detail screen for one ad item, which arrives as a JSON-serialized Chat in the
 * "chatJson" intent extra that go() sets and onCreate reads. onCreate parses the chat and reads
 * its "onChain" and "extraImages" extras. It then wires the favorite, link and phone views, adds
 * an image pager when there are images, and adds a map when a map controller exists. Last,
 * initData fills the text views. Tapping favorite sends the chat's on-chain value and a locally
 * stored key through ChainUtil.favoriteAds and reports the outcome in a toast. The map is centered
 * on the chat's coordinates once it reports that initialization is done.
 */
package com.garmeren.module.adrolling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.forum.TopForumViewPager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsForJsItemActivity extends DefaultActivity {

    private static final String TAG = "AdsForJsItemFragment";
    private ImageView image_favorite;

    /**
     * Holds the entries split from the comma-separated "extraImages" extra, each of which is
     * handed to the image pager; when it stays empty the image container is hidden.
     */
    private List<String> list = new ArrayList<>();
    private TextView text_award_value;
    private TextView text_phonenum;
    private TextView text_url;
    private TextView text_address;
    private FrameLayout mapContainer;
    private MapController mMapController;
    private RelativeLayout imageContainerView;
    private FontTextView msg_title_view;

    /**
     * Set from the chat's "onChain" extra; while it is null or empty, tapping favorite does
     * nothing.
     */
    private String onChainString;
    private String chatString = "";
    private Chat mChat;

    /**
     * The extra key "chatJson" must match the one onCreate reads, and the string must be Gson JSON
     * for a Chat.
     */
    public static void go(Activity activity,String chatJson) {
        Intent intent = new Intent(activity, AdsForJsItemActivity.class);
        intent.putExtra("chatJson",chatJson);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_item_adsforjs);

        if(getIntent() != null){
            chatString = getIntent().getStringExtra("chatJson");
            mChat = new Gson().fromJson(chatString, Chat.class);
            onChainString = mChat.getExtraInfo("onChain");
            if(mChat.hasExtraInfo("extraImages")){
                // For example, "a.jpg,b.jpg" becomes two entries; the items are not trimmed, so
                // "a.jpg, b.jpg" keeps the leading space on the second.
                list.addAll(Arrays.asList(mChat.getExtraInfo("extraImages").split(",")));
            }
        }

        msg_title_view = findViewById(R.id.msg_title_view);
        text_award_value = findViewById(R.id.text_award_value);
        image_favorite = findViewById(R.id.image_favorite);
        image_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(onChainString)){
                    // The storage name is the MD5 of "eos_keys_" plus the configured APP, so each
                    // app configuration reads its own storage.
                    String keySystemKey = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                    PersistStorage keyStorage = PersistStorage.getStorage(keySystemKey);
                    // The value is kept per account by appending ACCOUNT_ID to the key, and it
                    // falls back to "" when nothing has been stored.
                    String user_pvk = keyStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID,"");
                    // The callback's boolean alone picks the success or failure toast.
                    ChainUtil.favoriteAds(onChainString, user_pvk, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.EOS_ADROLLING_CHAIN_ITEM_ID,new StateCallback() {
                        @Override
                        public void callback(boolean b) {
                            if (b) {
                                Toast.makeText(AdsForJsItemActivity.this, getString(R.string.tip_operation_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AdsForJsItemActivity.this, getString(R.string.tip_operation_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        text_url = findViewById(R.id.text_url);
        text_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link text comes from PageUrl in initData; if it is blank after trimming, the
                // tap opens nothing.
                if(!TextUtils.isEmpty(text_url.getText().toString().trim())){
                    BrowserActivity.goActivity(AdsForJsItemActivity.this,null,text_url.getText().toString().trim());
                }

            }
        });
        text_phonenum = findViewById(R.id.text_phonenum);
        text_phonenum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty phone text means initData found no "phone" extra, so the user gets a
                // toast instead of the dialer.
                if(!TextUtils.isEmpty(text_phonenum.getText().toString().trim())){
                    diallPhone(text_phonenum.getText().toString().trim());
                }else{
                    Toast.makeText(AdsForJsItemActivity.this, "The store didn't provide a phone", Toast.LENGTH_SHORT).show();
                }

            }
        });
        text_address = findViewById(R.id.text_address);
        mapContainer = findViewById(R.id.item_map_container);
        imageContainerView = findViewById(R.id.image_container_view);

        if(list.size() > 0){
            imageContainerView.setVisibility(View.VISIBLE);
            // The pager size is the shorter screen side, so a 1080x1920 screen gives 1080 in
            // either orientation.
            TopForumViewPager topForumViewPager = new TopForumViewPager(this,Math.min(SystemUtil.getScreenWidth(AdsForJsItemActivity.this),SystemUtil.getScreenHeight(AdsForJsItemActivity.this)));
            topForumViewPager.getContentView();
            View view = topForumViewPager.getContentView();
            topForumViewPager.setData(list);
            imageContainerView.addView(view);
        }else{
            imageContainerView.setVisibility(View.GONE);
        }
        // The map is built with the application context, not this activity. Without a map plugin
        // there is no controller, and the map container stays empty.
        mMapController = MapProxy.generateController(Cache.getContext());
        // Everything map-related, including the visibility check below, happens only when a
        // controller exists and only after its init callback fires.
        if (mMapController != null) {
            mapContainer.addView(mMapController.getMapView(Cache.getContext(),
                    savedInstanceState, ThemeUtils.getColortabForeValue(this),
                    false));
            mMapController.setMapEventCallback(new MapEventCallback() {

                @Override
                public void callback(MapPoint location) {

                }
                @Override
                public void callback(List<MapPoint> markers) {
                }
                @Override
                public void onInitComplete() {
                    if (mChat != null) {
                        MapPoint mapPoint = getMapPoint();

                        // The map is hidden when either coordinate is exactly zero, so lat 0, lng
                        // 30 hides it; the camera and marker are still set either way.
                        if(mapPoint.lat != 0 && mapPoint.lng != 0){
                            mapContainer.setVisibility(View.VISIBLE);
                        }else{
                            mapContainer.setVisibility(View.GONE);
                        }

                        // Centers on the item at zoom level 20 before placing its marker.
                        mMapController.lookAt(mapPoint.lat, mapPoint.lng, 20d);
                        mMapController.setInitialRange(10);
                        mMapController.setPoint(mapPoint);
                        mMapController.setUntouchable(false);
                    }
                }

                @Override
                public void onLocationChanged(double latitude, double longitude,
                                              double altitude, float bearing) {
                }

                @Override
                public void onLocationChanged(List<MapPoint> markers) {
                }
            });
        }

        initData();
    }

    /**
     * Runs at the end of onCreate, after every view is found. Any view whose value is missing
     * keeps its layout default rather than being cleared.
     */
    private void initData() {
        // The award text is always set with a fixed "0" after the label.
        text_award_value.setText("\u5269\u4f59\u5956\u52b1:"+"0");

        if (!TextUtils.isEmpty(mChat.Title)) {
            msg_title_view.setText(mChat.Title);
        }

        if (mChat.hasExtraInfo("phone") && !TextUtils.isEmpty(mChat.getExtraInfo("phone"))) {
            text_phonenum.setText(mChat.getExtraInfo("phone"));
        }

        if (!TextUtils.isEmpty(mChat.PageUrl)) {
            text_url.setText(mChat.PageUrl);
        }
        
        if (mChat.hasExtraInfo("addr") && !TextUtils.isEmpty(mChat.getExtraInfo("addr"))) {
            text_address.setText(mChat.getExtraInfo("addr"));
        }
    }

    /**
     * Copies the chat's id, coordinates, title, content and item type into a new MapPoint with
     * radius 0, which onInitComplete uses both for the visibility check and for the marker.
     */
    private MapPoint getMapPoint() {
        MapPoint mapPoint = new MapPoint();
        mapPoint.id = mChat.getId();
        mapPoint.lat = mChat.getLat();
        mapPoint.lng = mChat.getLng();
        mapPoint.radius = 0.0;
        mapPoint.title = mChat.getTitle();
        mapPoint.descripteion = mChat.getContent();
        mapPoint.type = mChat.getItemType();
        return mapPoint;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; for
     * example, "12345" becomes the URI "tel:12345".
     */
    public void diallPhone(String phoneNum){
        // open system dialer
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        startActivity(intent);


    }
}
