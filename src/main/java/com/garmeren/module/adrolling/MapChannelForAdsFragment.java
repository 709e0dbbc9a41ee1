/*
 * Shows a map channel whose markers come from a location-based ads query on a chain source, and
 * sends taps on markers, clusters or popups to item, event, profile or story screens. newInstance
 * packs the arguments, onCreate reads them and falls back to the app's configured location, and
 * onCreateView wires the map controller callbacks, loads the channel event and sets up
 * speech-driven geocoded navigation. Once the event has arrived, loadData queries ads for a center
 * and radius, rebuilds entryMap, and hands MapPoints to the controller, whose callbacks look
 * entries back up in entryMap. Visible entries go out over the EventBus as SetListDataEvent, and
 * the fragment listens on the same bus for LocationInitialEvent.
 */
package com.garmeren.module.adrolling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.fragments.ADSViewController;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Implements ADSViewController so a host can switch the top and bottom ad containers through
 * setAdsVisible; the flag is only read when the channel event arrives in loadEvent, so it must be
 * set before then to take effect.
 */
public class MapChannelForAdsFragment extends Fragment implements ADSViewController {
    private static final String TAG = "MapChannelFragment";
    /**
     * Channel event id from the EVENT_ID argument; every getEvent call for the channel uses it,
     * and it is attached to each SetListDataEvent this fragment posts.
     */
    private Long id_2;
    private Double lat;
    private Double lng;
    /**
     * Radius handed to both lookAt and the ads query; a null argument becomes 1000 in newInstance
     * and a stored 0 becomes 1000 in onCreate.
     */
    private Double radius;
    private int style;
    private String search;
    /**
     * Keys are item type, an underscore and an id, except that Chat entries use
     * EOS_ADROLLING_CHAIN_ITEM_ID instead of getId; a Chat of item type 2 with chain item id 17 is
     * stored as "2_17". Every lookup for a type-2 point must therefore use the chain item id. Each
     * successful loadData clears and refills the map, while getDisCoverList adds one event without
     * clearing.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    final List<Entry> entryLists = new ArrayList<>();
    private Activity activity;
    private MapController mMapController;
    private PopupViewHolder mHolder;
    /**
     * Starts true; loadData sets it false once it gets past the missing-event check, and nothing
     * in this class sets it back to true.
     */
    private boolean isLoadData = true;
    /**
     * True only when the SEARCH argument equals the localized search string; configSearch uses it
     * to decide whether the search bar is shown.
     */
    private boolean isSearchTextShow = false;

    /**
     * Result of the last successful ads query; the list button and the search callback filter it
     * before opening SearchActivity.
     */
    private List<Entry> allList = new ArrayList<>();

    private LoginProxy loginProxy;
    /**
     * A value of 0 means the kMenu category has not been read yet; loadKmenu only acts while it is
     * still 0, so the menu is configured once.
     */
    long categoryId = 0;
    private int column = 1;

    /**
     * The id, lat and lng must be non-null because they are unboxed into the Bundle; only radius
     * has a null fallback, 1000.
     */
    public static MapChannelForAdsFragment newInstance(Long id, Double lat, Double lng, Double radius, int style, String command, String search) {
        MapChannelForAdsFragment fragment = new MapChannelForAdsFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", id);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        args.putDouble("RADIUS", radius == null ? 1000 : radius);
        args.putInt("STYLE", style);
        args.putString("COMMAND", command);
        args.putString("SEARCH", search);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set to 1 in landscape and 0 otherwise, based on the configuration seen in onCreate.
     */
    private int orientWeight = 0;

    private Event event;
    /**
     * Created in onCreate; configAds uses it to insert ads into the top and bottom containers.
     */
    private AdsProxy adsProxy;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host activity as soon as the fragment is attached; onCreate overwrites it with
        // getActivity().
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Arguments are read without a null check, so the fragment must be built through
        // newInstance; SEARCH must also be non-null for the equals call below.
        Bundle args = getArguments();
        id_2 = args.getLong("EVENT_ID");
        lat = args.getDouble("LAT");
        lng = args.getDouble("LNG");
        radius = args.getDouble("RADIUS");
        style = args.getInt("STYLE");
        search = args.getString("SEARCH");

        // An invalid argument location is replaced with the app's configured coordinates.
        if(!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }

        // newInstance always writes COMMAND, possibly as null; loadEvent later replaces an empty
        // command with the event's "iCMD" transfer info or ":".
        if (args.containsKey("COMMAND")) {
            this.command = args.getString("COMMAND");
        } else {
            this.command = ":";
        }

        // A stored radius of 0 is treated as unset and becomes 1000.
        if (radius == 0)
            radius = 1000d;

        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }
        // Registering lets whenLocationCurrectly receive LocationInitialEvent; onDestroy
        // unregisters.
        EventBus.getBus().register(this);

        adsProxy = new AdsProxy();

    }

    private String command;

    private AdsBanner adsBanner;
    private CardView cardTopButtons;
    private TextView tvList;
    private TextView tvMap;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private RoundedImageView roundedImageMonsterAdd, roundedImageADSAdd;
    private ImageView locationBtn;
    private ImageView speechBtn;
    private ToggleButton toggle3dBtn;
    private LinearLayout searchContainer;
    private SlideDrawerLayout mlayoutView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the channel layout and caches every view that later callbacks touch, so those
        // fields are only valid after this method has run.
        View view = inflater.inflate(R.layout.fragment_map_channel, container, false);
        topAdsContainer = (LinearLayout) view.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) view.findViewById(R.id.bottom_ads_container);
        locationBtn = (ImageView) view.findViewById(R.id.location_btn);
        speechBtn = view.findViewById(R.id.speech_btn);
        toggle3dBtn = view.findViewById(R.id.toggle_3d_btn);
        mlayoutView = (SlideDrawerLayout) view.findViewById(R.id.slide_layout);
        searchContainer = view.findViewById(R.id.search_container);
        cardTopButtons = view.findViewById(R.id.card_top_buttons);
        tvList = view.findViewById(R.id.tv_list);
        tvMap = view.findViewById(R.id.tv_map);
        adsBanner = (AdsBanner) view.findViewById(R.id.ads_banner);
        roundedImageMonsterAdd = (RoundedImageView) view.findViewById(R.id.image_monster_add);
        roundedImageADSAdd = (RoundedImageView) view.findViewById(R.id.image_ads_add);
        // The add-ad image starts addADS; onLocationChanged shows it only when the event's StartUp
        // is 55.
        roundedImageADSAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addADS();
            }
        });
        footView = new FootView(getContext());
        footView.getContentView();

        mapContainer = view.findViewById(R.id.map_container);

        // The controller may be null; the callback wiring and map view below are then skipped
        // entirely.
        mMapController = MapProxy.generateController(activity);

        // Starts a separate event request that configures the kMenu strip independently of
        // loadEvent.
        loadKmenu();

        // The banner loads right away, but loadData later shows it only when the event's StartUp
        // is 55 and hides it otherwise.
        adsBanner.loadAds();
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {

                // Handles a tap on a single marker. Type-2 chats are routed in this order: a story
                // event auto-plays the chat, chat Type 28 or 81 opens ItemActivity, an event
                // StartUp of 55 opens AdsForJsItemActivity with the chat as JSON, and anything
                // else opens ItemActivity. These branches read the event field, so they need the
                // channel event to be loaded.
                @Override
                public void callback(MapPoint point) {
                    Entry entry;
                    if (point.type==2){
                        entry = entryMap.get(point.type + "_" + point.EOS_ADROLLING_CHAIN_ITEM_ID);
                        Chat chat1;
                        chat1 = (Chat) entry;
                        // if it is event story, auto play into story
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(getContext(), new long[]{chat1.ID});
                        } else if(chat1.Type==28){
                            ItemActivity.goActivity(activity, chat1.getFollowingId(), chat1.getId());
                        }  else if(chat1.Type==81){
                            ItemActivity.goActivity(activity, chat1.getFollowingId(), chat1.getId());
                        } else if(event.StartUp == 55) {
                            // Gson serializes the whole Chat so the receiving activity gets it as
                            // a single JSON string.
                            Gson g = new Gson();
                            String str = g.toJson(chat1);
                            AdsForJsItemActivity.go(activity, str);
                        }else {
                            ItemActivity.goActivity(activity, chat1.getFollowingId(), chat1.getId());
                        }
                        // Returning here keeps a type-2 point out of the type-0, type-1 and type-3
                        // branches below.
                        return;
                    }
                    // Type-0 points are events; user-profile events open the profile of the
                    // absolute AccountID, others open the event page.
                    if (point.type == 0) {
                        Event event = (Event) entryMap.get(point.type + "_" + point.id);

                        if (event.isUserProfile()) {
                            ActivityHelper.goProfile(activity, Math.abs(event.AccountID));
                        } else {
                            ActivityHelper.goEvent(activity, event);
                        }
                    } else if (point.type == 1) {
                        // A photo or geo point only navigates when FromID is negative; its
                        // absolute value is the event id fetched here, and the navigation is
                        // posted to the UI thread via runOnUiThread. A non-negative FromID does
                        // nothing.
                        Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                        if (photo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                                @Override
                                public void callback(final Event etmp) {
                                    if (this.ret == 1) {
                                        activity.runOnUiThread(()->{
                                            ActivityHelper.goEvent(activity, etmp);
                                        });

                                    }
                                }
                            });
                        }
                    } else if (point.type == 3) {
                        Geo geo = (Geo) entryMap.get(point.type + "_" + point.id);
                        if (geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event etmp) {
                                    if (this.ret == 1) {
                                        activity.runOnUiThread(()->{
                                            ActivityHelper.goEvent(activity, etmp);
                                        });

                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onInitComplete() {
                    if (isUserVisible) {
                        mMapController.onResume();
                    }
                    final View view = activity.getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    if (mHolder == null) {
                        mHolder = new PopupViewHolder(view);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    mMapController.lookAt(lat, lng, radius);
                }

                @Override
                public void onLocationChanged(double lat, double lng, double distance, float radius) {
                    CLog.i(TAG, "location changed : " + lat + " , " + lng + " , " + distance);
                    roundedImageMonsterAdd.setVisibility(View.GONE);
                    roundedImageADSAdd.setVisibility(View.GONE);
                    if (event != null){
                        if (event.StartUp == 81) {
                            roundedImageMonsterAdd.setVisibility(View.VISIBLE);
                            monsterDownlat = lat;
                            lnmonsterDownlng = lng;
                        }
                        if (event.StartUp == 55){
                            roundedImageADSAdd.setVisibility(View.VISIBLE);
                            monsterDownlat = lat;
                            lnmonsterDownlng = lng;
                        }

                    }
                    loadData(lat, lng, distance, 0);
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                    if (isLoadData) {
                        loadData(lat, lng, distance, 0);
                    }
                }

                @Override
                public void onLocationChanged(List<MapPoint> points) {
                    entries1 = new ArrayList<>();
                    for (MapPoint point : points) {
                        Entry entry;
                        Chat chat;
                        Photo photo;
                        if (point.type==2){
                            entry = entryMap.get(point.type + "_" + point.EOS_ADROLLING_CHAIN_ITEM_ID);
                            chat = (Chat) entry;
                            entries1.add(chat);
                        }else if (point.type == 0) {
                                entry = entryMap.get(point.type + "_" + point.id);
                                Event pointEvent = (Event) entry;
                                entries1.add(pointEvent);
                        } else if (point.type == 1) {
                            photo = (Photo) entryMap.get(point.type + "_" + point.id);
                            entries1.add(photo);
                        }
                    }
                    EventBus.getBus().post(new SetListDataEvent(id_2, entries1));

                    // When nothing is on screen, the nearest discovery event is fetched once;
                    // noPlace then stays false until the style-6 location button sets it back to
                    // true.
                    if (entries1 != null && entries1.size() == 0 && noPlace) {
                        getDisCoverList();
                        noPlace = false;
                    }
                }

                @Override
                public void callback(List<MapPoint> points) {
                    if (points != null && points.size() > 0) {
                        // if it is event story, auto play into story
                        if (event.isStory()) {
                            long[] chatIds = new long[points.size()];
                            for (int i = 0; i < points.size(); i++) {
                                chatIds[i] = points.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), chatIds);
                        } else {
                            if (style != 6) {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                            }
                            List<Entry> entries = new ArrayList<>();
                            for (MapPoint point : points) {
                                Entry entry;
                                Chat chat;
                                Photo photo;
                                if (point.type==2){
                                    entry = entryMap.get(point.type + "_" + point.EOS_ADROLLING_CHAIN_ITEM_ID);
                                    chat = (Chat) entry;
                                    entries.add(chat);
                                }else if (point.type == 0) {
                                    entry = entryMap.get(point.type + "_" + point.id);
                                    Event pointEvent = (Event) entry;
                                    entries.add(pointEvent);
                                } else if (point.type == 1) {
                                    photo = (Photo) entryMap.get(point.type + "_" + point.id);

                                    entries.add(photo);
                                }
                            }
                            EventBus.getBus().post(new SetListDataEvent(id_2, entries));
                        }
                    }
                }
            });
            // The map view fills the container and is themed with the tab foreground colour;
            // savedInstanceState is passed on so the map can restore its own state.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(getActivity()), false), params);
        }

        // Style 6 loads data as soon as the event is there (loadEvent) and binds the location
        // button to reloading the current spot. Other styles only move the camera back to lat and lng.
        if (style == 6) {


            // The blue tint marks the style-6 button; pressing it reloads at the stored center
            // with initial 1, which also resets the initial range to 19.
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(v -> {
                loadData(lat, lng, radius, 1);
                noPlace = true;
            });
        } else {
            locationBtn.setOnClickListener(v -> {
                if (mMapController != null && mMapController.isMapReady()) {
                    mMapController.lookAt(lat, lng, radius);
                }
            });
        }

        // Created with a no-op click listener; it must exist before loadEvent's UI callback calls
        // setEvent on it.
        bottomBarHelper = new TimelineBottomBarHelper((FragmentActivity) activity,
                view.findViewById(R.id.timeline_bottom_layout),null,null,
                new TimelineBottomBarHelper.OnBottomClickListener() {});
        // A valid configured location overrides lat and lng, even when the arguments held a valid
        // one, and loadEvent(true) then triggers loadData; without one, only style 6 loads data
        // once the event arrives.
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadEvent(true);
        } else {
            loadEvent(false);
        }
        speechBtn.setOnClickListener(v -> {
            // The event's "MST" transfer info overrides the default prompt title. Until event
            // has loaded, the default title is used.
            String title = event != null && event.hasTransferInfo("MST") ? event.getTransferInfo("MST") : getResources().getString(R.string.start_speech_recognition);
            // The helper is kept in a field because its result comes back through
            // onActivityResult. A trailing ASCII or full-width comma is stripped, so "market," is
            // looked up as "market", and only the first geocoder hit moves the camera, keeping the
            // current radius.
            mSpeechRecognizeHelper = new SpeechRecognizeHelper(activity, title, 1, result -> {
                if (!TextUtils.isEmpty(result)) {
                    String key;
                    if(result.endsWith(",") || result.endsWith("，")){
                        key = result.substring(0 , result.length() - 1);
                    } else {
                        key = result;
                    }
                    new GeocoderProxy(activity).searchGeoByAddress(key, (succeed, gpsLocations) -> {
                        if (succeed && activity != null) {
                            activity.runOnUiThread(() -> {
                                if (mMapController != null && mMapController.isMapReady()) {
                                    if(gpsLocations.size()>0) {
                                        mMapController.lookAt(gpsLocations.get(0).lat, gpsLocations.get(0).lng, radius);
                                    }
                                }
                            });
                        }
                    });
                }
            });
            mSpeechRecognizeHelper.recognize();
        });
        return view;
    }

    /**
     * init list view data.
     */
    public void initList() {
        List<MapPoint> points = mMapController.getList();
        List<Entry> list = new ArrayList<>();
        for (MapPoint point : points) {
            Entry entry;
            Chat chat;
            Photo photo;
            if (point.type==2){
                entry = entryMap.get(point.type + "_" + point.EOS_ADROLLING_CHAIN_ITEM_ID);
                chat = (Chat) entry;
                list.add(chat);
            }else if (point.type == 0) {
                entry = entryMap.get(point.type + "_" + point.id);
                Event pointEvent = (Event) entry;
                list.add(pointEvent);
            } else if (point.type == 1) {
                photo = (Photo) entryMap.get(point.type + "_" + point.id);
                list.add(photo);
            }
        }
        EventBus.getBus().post(new SetListDataEvent(id_2, list));
    }

    /**
     * Reads the "kMenu" transfer info as a long category id; a missing or non-numeric value leaves
     * categoryId at 0 and no menu is built.
     */
    private void loadKmenu() {

        EventProxy.getInstance().getEvent(id_2, new EventCallback() {
            @Override
            public void callback(Event evt) {
                if (ret == 1 && evt != null) {
                    if (categoryId == 0) {
                        String cid = evt.getTransferInfo("kMenu");
                        if (cid != null && Util.isLong(cid)) {
                            categoryId = Long.parseLong(cid);
                            configMapKmenu(evt, categoryId, true);
                        }
                    }

                }
            }
        });
    }

    /**
     * Picks the event's own location first, then the configured app location, and otherwise keeps
     * the current center; the camera only moves if the map is ready.
     */
    public void refreshPoint() {
        if (event != null && Util.validateLocation(event.Lat, event.Log)) {
            lat = event.Lat;
            lng = event.Log;
        } else if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        if (mMapController.isMapReady()) {
            mMapController.lookAt(lat, lng, radius);
        }
    }

    /**
     * Stores the channel event, fills in the command, configures ads and the top buttons, and
     * loads data when goLoc is true or style is 6. The callback parameter shadows the event field,
     * so the field is always written and read through MapChannelForAdsFragment.this.
     */
    private void loadEvent(final boolean goLoc) {
        EventProxy.getInstance().getEvent(id_2, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (this.ret == 1 && event != null) {
                    // check column size of the map channel
                    String strColumn = event.getTransferInfo("Column");
                    // Column only changes when the "Column" transfer info is a valid integer
                    // string; otherwise it keeps its default of 1.
                    if (!TextUtils.isEmpty(strColumn) && Util.isInteger(strColumn)) {
                        column = Integer.parseInt(strColumn);
                    }
                    MapChannelForAdsFragment.this.event = event;
                    if (TextUtils.isEmpty(command)) {
                        if (MapChannelForAdsFragment.this.event.hasTransferInfo("iCMD")) {
                            command = MapChannelForAdsFragment.this.event.getTransferInfo("iCMD");
                        } else {
                            command = ":";
                        }
                    }
                    // configAds reads the event field, so the field has to be assigned before this
                    // call.
                    configAds();

                    final AtomicBoolean updated = new AtomicBoolean(false);
                    if (MapChannelForAdsFragment.this.event == null) {
                        updated.set(true);
                    }
                    activity.runOnUiThread(() -> {
                        // Only the exact value "1" for "listToggle" shows the list and map
                        // buttons; a missing or different value hides them.
                        isTabButtonsShow = "1".equals(MapChannelForAdsFragment.this.event.getTransferInfo("listToggle"));
                        configTabSearchButtons();
                        bottomBarHelper.setEvent(MapChannelForAdsFragment.this.event);
                        if (updated.get()) {
                            if (activity != null && activity instanceof MainActivity) {
                                refreshPoint();
                            }
                        }
                        // For scrollStyle "1" the 3D toggle appears already checked; the listener
                        // is attached after setChecked, so that initial check does not call
                        // show3D.
                        if ("1".equals(MapChannelForAdsFragment.this.event.getTransferInfo("scrollStyle"))) {
                            toggle3dBtn.setVisibility(View.VISIBLE);
                            toggle3dBtn.setChecked(true);
                            toggle3dBtn.setOnCheckedChangeListener((view, checked) -> {
                                mMapController.show3D(checked);
                            });
                        }
                    });
                    if (goLoc || style == 6) {
                        loadData(lat, lng, radius, 1);
                    }
                }
            }
        });
    }

    /**
     * Does nothing until the channel event has loaded, because the chain query needs the event's
     * "onChain" transfer info.
     */
    private void loadData(final double lat, final double lng, double radius, final int initial) {
        if (event == null) {
            return;
        }
        isLoadData = false;
        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        // Coordinates are formatted to at most six decimals and the radius truncated; lat
        // 31.2304167, lng 121.4737 and radius 1000.7 give "31.230417,121.4737,1000".
        String current = decimalFormat.format(lat) + "," + decimalFormat.format(lng) + "," + new Double(radius).intValue();
        NameValue.list().add(new NameValue("type", "1"));
        // The storage name is the md5 of "eos_keys_" plus the app id, and the key is read under
        // "_user_pvk" plus the account id, defaulting to an empty string when none is stored.
        String from = AppConfiguration.get().APP;
        from = Util.md5("eos_keys_" + from);
        PersistStorage storage = PersistStorage.getStorage(from);
        String pvkey = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getAdsbyLocation(event.getTransferInfo("onChain"), "getAdsbyLocation", pvkey, true, "60", lat, lng, radius, new ChainListCallback() {
            @Override
            public void callback(boolean succeed, List<Chat> chats) {
                // On failure or a detached activity, the previous points, list and entryMap stay
                // as they were; on success both allList and entryMap are replaced.
                if (succeed && activity != null) {
                    allList.clear();
                    allList.addAll(chats);
                    entryMap.clear();
                    if (allList != null && allList.size() > 0) {
                        final List<MapPoint> points = new ArrayList<>();
                        for (Entry entry : allList) {
                            // Only Chat, Event and Photo entries become markers; other entry types
                            // are skipped and are not stored in entryMap.
                            if (entry instanceof Chat || entry instanceof Event || entry instanceof Photo) {
                                MapPoint mapPoint = new MapPoint();
                                mapPoint.id = entry.getId();
                                if(entry instanceof Chat){
                                    mapPoint.EOS_ADROLLING_CHAIN_ITEM_ID = ((Chat)entry).EOS_ADROLLING_CHAIN_ITEM_ID;
                                }
                                mapPoint.title = entry.getTitle();
                                mapPoint.descripteion = entry.getContent();
                                mapPoint.lat = entry.getLat();
                                mapPoint.lng = entry.getLng();
                                // The marker type is the same item type used in the entryMap key,
                                // so callbacks can rebuild the key from the point alone.
                                mapPoint.type = entry.getItemType();
                                if(entry instanceof Chat){
                                    Chat chat = (Chat)entry;
                                    mapPoint.memo = chat.ExtraInfo;
                                    mapPoint.radius = chat.Radius;
                                    mapPoint.ectryType = chat.Type;
                                    mapPoint.ectrySubType = chat.SubType;
                                    mapPoint.fileUrl = chat.FileUrl;
                                } else if(entry instanceof Event){
                                    Event event = (Event)entry;
                                    mapPoint.ectryType = event.Type;
                                    mapPoint.fileUrl = event.HostPhotoUrl;
                                }
                                mapPoint.style = style;
                                points.add(mapPoint);
                                // Chats are keyed by chain item id to match the type-2 lookups in
                                // the callbacks and the popup holder.
                                if(entry instanceof Chat) {
                                    entryMap.put(entry.getItemType() + "_" + ((Chat)entry).EOS_ADROLLING_CHAIN_ITEM_ID, entry);
                                } else {
                                    entryMap.put(entry.getItemType() + "_" + entry.getId(), entry);
                                }
                            }
                        }
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                // Only a style-6 load started with initial 1 forces an initial
                                // range of 19; camera-driven reloads pass 0 and keep the user's
                                // view.
                                if (style == 6 && initial == 1) {
                                    mMapController.setInitialRange(19);
                                }
                                if(event.StartUp == 55){
                                    adsBanner.setVisibility(View.VISIBLE);
                                }else
                                    adsBanner.setVisibility(View.GONE);
                                // Markers are replaced before initList runs, so the posted list
                                // reflects the new points.
                                mMapController.setPoints(1, points);
                                initList();
                            });
                        }
                    }
                }
                isLoadData = false;
            }
        });
    }

    /**
     * Passed to CategoryView.setCount when the kMenu strip is built.
     */
    private int count = 2;
    private CategoryView kMenuView;
    private TimelineBottomBarHelper bottomBarHelper;

    /**
     * Runs once, when the event loads; a later setAdsVisible call does not show or hide the
     * containers again. Each visible container gets insertAds with the argument 2.
     */
    private void configAds() {
        if (isADSVisible) {
            activity.runOnUiThread(() -> {
                if (event.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(activity, topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }

                if (event.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(activity, bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The list button opens SearchActivity with the current allList filtered to events, chats,
     * photos, comments, likes and quizzes, plus the event's "itext" transfer info.
     */
    private void configTabSearchButtons() {
        if (isTabButtonsShow) {
            cardTopButtons.setVisibility(View.VISIBLE);
            tvList.setOnClickListener(v -> {
                List<Entry> list = new ArrayList<>();
                for (Entry entry : allList) {
                    if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo
                            || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                        list.add(entry);
                    }
                }
                SearchActivity.search(activity, getResources().getString(R.string.search), event.getTransferInfo("itext"), id_2, list, false);
            });
        } else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Allows a single discovery lookup when the screen shows no points; the style-6 location
     * button sets it back to true.
     */
    private boolean noPlace = true;

    /**
     * find distance near discovery .
     */
    private void getDisCoverList() {
        String str = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(str, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> elist) {
                if (ret == 1 && elist.size() > 0) {
                    Event event = elist.get(0);

                    List<MapPoint> pointList = new ArrayList<>();
                    MapPoint mapPoint = new MapPoint();
                    mapPoint.id = event.getId();
                    mapPoint.title = event.getTitle();
                    mapPoint.descripteion = event.getContent();
                    mapPoint.lat = event.getLat();
                    mapPoint.lng = event.getLng();
                    mapPoint.type = event.getItemType();
                    mapPoint.style = style;
                    pointList.add(mapPoint);

                    entryMap.put(event.getItemType() + "_" + event.getId(), event);

                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (style == 6) {
                                MapChannelForAdsFragment.this.list.clear();
                                MapChannelForAdsFragment.this.list.add(event);
                                EventBus.getBus().post(new SetListDataEvent(id_2, MapChannelForAdsFragment.this.list));
                            }
                            mMapController.setPoint(mapPoint);
                            mMapController.setInitialRange(19);

                        });
                    }
                }
            }
        });
    }

    private Double monsterDownlat;
    private Double lnmonsterDownlng;
    private List<Entry> data;
    private SearchView searchView;
    private FootView footView;
    private ViewGroup mapContainer;
    private SpeechRecognizeHelper mSpeechRecognizeHelper;

    int kMenuStyle = 0;
    int kMenuMenuStyle = 0;

    /**
     * Style values are parsed only when "kMenuStyle" is present, and a non-numeric value throws
     * from parseInt. After the ":" command completes for the given id, a CategoryView is built on
     * the UI thread from getAll() and added to the slide layout.
     */
    private void configMapKmenu(Event ev, long eventId, boolean iEntry) {
        if (ev.hasTransferInfo("kMenuStyle")) {
            if (ev.hasTransferInfo("kMenuMenuStyle")) {
                kMenuMenuStyle = Integer.parseInt(ev.getTransferInfo("kMenuMenuStyle"));
            } else {
                kMenuMenuStyle = 0;
            }
            kMenuStyle = Integer.parseInt(ev.getTransferInfo("kMenuStyle"));
        }
        EventProxy.getInstance().command(eventId, ":", null, null, iEntry, new CommandCallback() {
            @Override
            public void callback() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            data = getAll();

                            kMenuView = new CategoryView(activity);
                            kMenuView.setStyle(kMenuStyle);
                            kMenuView.getContentView();
                            kMenuView.setData(data);
                            kMenuView.setKmenuMenuStyle(kMenuMenuStyle);
                            kMenuView.setCount(count);
                            kMenuView.setHOrientation(true);
                            kMenuView.getContentView();
                            mlayoutView.addView(kMenuView.getContentView());
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the search bar at most once, since searchView stays non-null afterwards; when
     * isSearchTextShow is false the container is hidden instead.
     */
    private void configSearch() {
        if (searchView == null) {
            if (isSearchTextShow) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(activity);
                View view = searchView.getContentView();
                view.setBackgroundResource(android.R.color.transparent);
                searchView.config(event, new SearchView.Callback() {

                    @Override
                    public void textCallback(String text) {

                    }

                    @Override
                    public void changedCallback(String text) {
                    }

                    @Override
                    public void clickCallback(boolean isText) {
                        List<Entry> list = new ArrayList<>();
                        for (Entry entry : allList) {
                            if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo
                                    || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                                list.add(entry);
                            }
                        }
                        // isText chooses the speech search screen; otherwise the text search
                        // screen opens, both with the same filtered entries.
                        if (isText) {
                            SearchActivity.speech(activity, getResources().getString(R.string.search), event.getTransferInfo("itext"), id_2, list);
                        } else {
                            SearchActivity.search(activity, getResources().getString(R.string.search), event.getTransferInfo("itext"), id_2, list, false);
                        }
                    }
                });
                searchContainer.addView(view);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }

    private List<Entry> entries1 ;
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    private boolean isUserVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;

        if (mMapController != null) {
            if (isVisibleToUser) {
                mMapController.onResume();
            } else {
                mMapController.onPause();
            }
        }
    }

    /**
     * Holds the single discovery event that getDisCoverList posts for style 6.
     */
    List<Entry> list = new ArrayList<>();

    @Override
    public void onPause() {
        super.onPause();
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        adsBanner.destroy();
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenLocationCurrectly(LocationInitialEvent event) {
        if (activity != null && activity instanceof MainActivity) {
            CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
            refreshPoint();
            loadData(lat, lng, radius, 0);
        }
    }

    private boolean isTabButtonsShow = true;
    private boolean isADSVisible = true;

    @Override
    public void setAdsVisible(boolean visible) {
        isADSVisible = visible;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginProxy != null) {
            loginProxy.onActivityResult(requestCode, resultCode, data);
        }
        if (mSpeechRecognizeHelper != null) {
            mSpeechRecognizeHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the user's profile. With a phone number on file, AddAdsForJsActivity opens with the
     * channel id, the event's DeviceName, its "onChain" info and the last camera center. Otherwise
     * the user is sent to phone verification when the isInChina flag is set, or to login type 6,
     * whose success handler saves the phone number.
     */
    private void addADS(){
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event pevent) {
                if (ret == 1 && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(pevent.PhoneStr)) {
                                AddAdsForJsActivity.goAddAdsForJsActivity(activity,id_2,MapChannelForAdsFragment.this.event.DeviceName,MapChannelForAdsFragment.this.event.getTransferInfo("onChain"),monsterDownlat,lnmonsterDownlng);
                            } else {
                                if (TransferConfig.get().isInChina) {
                                    VerifyForTwilioActivity.goActivity(activity);
                                } else {
                                    loginProxy = new LoginProxy();
                                    loginProxy.login(6, activity, new LoginCallback(){

                                        @Override
                                        public void onSuccess(int loginType, String userID,String userName, String userPhoto,String Sig) {
                                            // The part of userID before the last '@' is trimmed
                                            // into the phone number, and the code is the text from
                                            // index 1 up to where that number starts. If userID is
                                            // "+4412345@s" and trimTelNum returns "12345", the
                                            // code is "44".
                                            String userphone = StringUtil.trimTelNum(userID.substring(0,userID.lastIndexOf("@")));
                                            updateProfile(userphone, userID.substring(1,userID.indexOf(userphone)));

                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });
                                }
                            }

                        }
                    });
                }
            }
        });
    }
    /*
    update profile
     */
    private void updateProfile(String userphone,String phonecode){
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("phonestr", userphone));
        values.add(new NameValue("phonecode", phonecode));
        UserProxy proxy = UserProxy.getInstance();
        proxy.updateProfile(values, new BaseCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }
    /**
     * Inner class so it can read entryMap, the channel event and the activity; each bindData call
     * stores the bound event or chat for the detail click handler.
     */
    public class PopupViewHolder extends MapPopupViewHolder {

        private final View mInflate;
        private Chat chat;
        private Event pevent;

        public PopupViewHolder(View inflate) {
            super(inflate);
            mInflate = inflate;
        }

        @Override
        public void bindData(MapPoint point) {
            TextView tvTitle = mInflate.findViewById(R.id.tv_title);
            ImageView ivCover = mInflate.findViewById(R.id.icon_view);
            TextView tvDetail = mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar ratingBar = mInflate.findViewById(R.id.rating_user_score);
            // The handler reads pevent or chat, which this bindData call sets below before any
            // click can happen. Type 0 opens the profile or event, type 2 opens the JSON ad screen
            // for StartUp 55 or ItemActivity otherwise, and other types do nothing.
            tvDetail.setOnClickListener(v -> {
                if (point.type == 0) {
                    if (pevent.isUserProfile()) {
                        ActivityHelper.goProfile(activity, Math.abs(pevent.AccountID));
                    } else {
                        ActivityHelper.goEvent(activity, pevent);
                    }
                } else if(point.type==2) {
                    if(event.StartUp == 55){
                        Gson g = new Gson();
                        String str = g.toJson(chat);
                        AdsForJsItemActivity.go(activity, str);
                    }else{
                        ItemActivity.goActivity(activity, chat.getFollowingId(), chat.getId());
                    }
                }
            });
            if (point.type == 0) {
                ivCover.setVisibility(View.VISIBLE);
                pevent = (Event) entryMap.get(point.type + "_" + point.id);
                ratingBar.setVisibility(View.VISIBLE);
                // An empty "rating" transfer info shows 0; otherwise the text is parsed as a
                // float, so "4.5" shows four and a half stars, and a non-numeric value throws.
                String score = pevent.getTransferInfo("rating");
                if(TextUtils.isEmpty(score)){
                    ratingBar.setRating(0);
                }else {
                    ratingBar.setRating(Float.parseFloat(score));
                }
                // Profiles and events without a cover get a FaceLoader avatar built from initials
                // and a colour derived from AccountID; a cover URL is loaded by Picasso as a
                // centre-cropped square as wide as the image view.
                if (pevent.isUserProfile()) {
                    FaceLoader.load(ivCover.getContext(), Math.abs(pevent.AccountID),
                            Util.getShortName(pevent.FirstName, pevent.LastName),
                            Util.getBackgroundColor(pevent.AccountID),
                            ivCover.getLayoutParams().width, ivCover);
                } else if (!TextUtils.isEmpty(pevent.CoverUrl)) {
                    Picasso.with(activity).load(pevent.CoverUrl).resize(ivCover.getLayoutParams().width, ivCover.getLayoutParams().width)
                            .centerCrop().into(ivCover);
                } else {
                    FaceLoader.load(ivCover.getContext(), Math.abs(pevent.AccountID),
                            Util.getShortName(pevent.FirstName, pevent.LastName),
                            Util.getBackgroundColor(pevent.AccountID),
                            ivCover.getLayoutParams().width, ivCover);
                }
                // Events show their DeviceName, while user profiles show the account name.
                if (!pevent.isUserProfile()) {
                    tvTitle.setText(pevent.DeviceName);
                } else {
                    tvTitle.setText(pevent.getAccountName());
                }


            } else if (point.type == 2) {
                // Chats are looked up by chain item id, matching how loadData stores them.
                chat = (Chat) entryMap.get(point.type + "_" + point.EOS_ADROLLING_CHAIN_ITEM_ID);
                ratingBar.setVisibility(View.GONE);
                tvTitle.setText(chat.getTitle());
                ivCover.setVisibility(View.GONE);
                // For chat Type 78 the cover is shown and the title hidden; positive Points show
                // "BUY", negative show "SELL", and zero leaves the detail text unchanged.
                if(chat.Type==78) {
                    ivCover.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                    if(chat.Points>0)
                        tvDetail.setText("BUY");
                    else if(chat.Points<0)
                        tvDetail.setText("SELL");
                }
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    // A custom Target sets the bitmap only when loading succeeds; a failed load
                    // leaves the image view as it was.
                    Picasso.with(activity).load(chat.FileUrl).resize(ivCover.getLayoutParams().width, ivCover.getLayoutParams().width)
                            .centerCrop().into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            ivCover.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                } else {
                    // Without a file URL, the chat's author avatar is drawn from the absolute
                    // AccountID and the author's initials.
                    FaceLoader.load(ivCover.getContext(), Math.abs(chat.AccountID),
                            Util.getShortName(chat.m_FirstName, chat.m_LastName),
                            Util.getBackgroundColor(chat.AccountID),
                            ivCover.getLayoutParams().width, ivCover);
                }
            }
        }
    }
}
