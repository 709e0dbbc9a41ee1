/*
 * Shows a channel's entries as markers on a map and keeps a floating side list in step with what
 * the map shows. On creation the fragment reads its launch arguments and fetches the channel
 * event. It then asks the server for entries near a location, or uses a chain lookup when the
 * radius is exactly 19 and a profile bot is configured. Results become MapPoints for the
 * MapController, and their entries are stored in entryMap under "itemType_id" keys, so map
 * callbacks can look them up again to open detail screens or post SetListDataEvent on the shared
 * EventBus. Most network callbacks reach views only through runOnUiThread, and the bus
 * registration made in onCreate is released in onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.location.GeocoderProxy;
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
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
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
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Implements ADSViewController so a host can switch the top and bottom ad containers off through
 * setAdsVisible; the flag is read when configAds runs after the channel event arrives.
 */
public class MapChannelFragment extends Fragment implements ADSViewController {

    private static final String TAG = "MapChannelFragment";
    private int tileWidth;
    private Activity mActivity;
    private ViewGroup mapContainer;
    private MapController mMapController;
    /**
     * Last map centre reported by onLocationChanged; getforsellEntryLists places dropped items at
     * this latitude and the next field's longitude.
     */
    private Double monsterDownlat;
    private Double lnmonsterDownlng;
    private ToggleButton toggle3dBtn;

    /**
     * Packs the launch parameters into the argument bundle that onCreate reads back. A null radius
     * becomes 1000 here, and onCreate applies the same default to a radius of zero, so the map
     * opens at a radius of 1000 in both cases.
     */
    public static MapChannelFragment newInstance(Long id, Double lat, Double lng, Double radius, int style, String command, String search) {
        MapChannelFragment fragment = new MapChannelFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", id);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        radius = radius != null ? radius : 1000;
        args.putDouble("RADIUS", radius);
        args.putInt("STYLE", style);
        args.putString("COMMAND", command);
        args.putString("SEARCH", search);
        fragment.setArguments(args);
        return fragment;
    }

    private Long id;
    /**
     * Channel event, null until loadEvent's callback assigns it; the tap, cluster, popup, search
     * and ad handlers read it.
     */
    private Event event;
    private Double lat;
    private Double lng;
    private Double radius;
    private int style;
    private String search;
    private String command;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private ImageView locationBtn;
    private ImageView speechBtn;
    /**
     * Entries behind the markers now on the map, keyed by item type and id joined by an
     * underscore: a Chat of item type 2 with id 57 is stored as "2_57". Every map callback
     * rebuilds this key from a MapPoint's type and id, so a point whose key is absent resolves to
     * null. Each load result clears the map before filling it again.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    /**
     * Popup holder, created once in onInitComplete and reused for every marker.
     */
    private PopupViewHolder mHolder;
    /**
     * Droppable items collected by getforsellEntryLists for the floating list.
     */
    final List<Entry> entryLists = new ArrayList<Entry>();
    private SpeechRecognizeHelper mSpeechRecognizeHelper;
    private TimelineBottomBarHelper bottomBarHelper;
    /**
     * Cleared both when loadData starts and when its server callback finishes; onLocationChanged
     * reads it before a second load.
     */
    private boolean isLoadData = true;
    private boolean isSearchTextShow = false;
    /**
     * Last server result of loadData; the list button and the search bar filter it before opening
     * SearchActivity.
     */
    private List<Entry> allList =new ArrayList<>();
    private SearchView searchView;
    private LinearLayout searchContainer;
    /**
     * Zero means the side menu has not been configured; loadKmenu configures it only while this is
     * still zero.
     */
    long categoryId = 0;
    private CategoryView kMenuView;
    private int column = 1;
    private int orientWeight = 0;
    private boolean isUserVisible = false;
    /**
     * Item count handed to the CategoryView built in configMapKmenu.
     */
    private int count=2;
    FootView footView;
    private SlideDrawerLayout mlayoutView;
    private List<Entry> data;
    List<Entry> list = new ArrayList<>();
    private CardView cardTopButtons;
    private TextView tvList;
    private TextView tvMap;
    /**
     * Allows the discover fallback in onLocationChanged to run once; the style-6 location button
     * sets it back to true.
     */
    private boolean noPlace=true;
    /**
     * Set from the event's "listToggle" transfer info; true only when that value is "1".
     */
    private boolean isTabButtonsShow=true;
    /**
     * Defaults to true; setAdsVisible(false) before the event arrives keeps configAds from showing
     * any ad container.
     */
    private boolean isADSVisible=true;
    private AdsBanner adsBanner;
    private LoginProxy loginProxy;
    int kMenuStyle=0;
    int kMenuMenuStyle=0;
    private RoundedImageView roundedImageAdd;
    private RoundedImageView roundedImageMonsterAdd;
    private List<Entry> entries1;

    /**
     * Keeps the host activity as soon as it is attached; onCreate then overwrites it with
     * getActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity =(Activity) context;
        }
    }

    /**
     * Reads the arguments into fields and normalises them: an invalid location falls back to the
     * app's configured one, a missing COMMAND key becomes ":", and a radius of zero becomes 1000.
     * Registering on the bus here lets whenLocationCurrectly receive location events; onDestroy
     * unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        id = getArguments().getLong("EVENT_ID");
        lat = getArguments().getDouble("LAT");
        lng = getArguments().getDouble("LNG");
        radius = getArguments().getDouble("RADIUS");
        style = getArguments().getInt("STYLE");
        search = getArguments().getString("SEARCH");

        if (!Util.validateLocation(lat,lng)){
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        if(getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        }else {
            command = ":";
        }

        if (radius == 0.0) radius = 1000.0;

        // The search bar is enabled only when the passed search text equals the localized search
        // string.
        if(search.equals(getString(R.string.search))){
            isSearchTextShow = true;
        }

        int orientation = getResources().getConfiguration().orientation;
        if ( orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In case of Horizontal orientation
            orientWeight = 1;
        }else {
            // Any other orientation
            orientWeight = 0;
        }

        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds views, creates the map controller and wires its callbacks, starts the menu, event
        // and entry loads, and sets up the voice search on the speech button.
        View rootView = inflater.inflate(R.layout.fragment_map_channel, container, false);
        this.topAdsContainer = rootView.findViewById(R.id.top_ads_container);
        this.bottomAdsContainer = rootView.findViewById(R.id.bottom_ads_container);
        this.locationBtn = rootView.findViewById(R.id.location_btn);
        this.speechBtn = rootView.findViewById(R.id.speech_btn);
        this.toggle3dBtn = rootView.findViewById(R.id.toggle_3d_btn);
        mlayoutView = (SlideDrawerLayout) rootView.findViewById(R.id.slide_layout);
        this.searchContainer = rootView.findViewById(R.id.search_container);
        cardTopButtons = rootView.findViewById(R.id.card_top_buttons);
        tvList = rootView.findViewById(R.id.tv_list);
        tvMap = rootView.findViewById(R.id.tv_map);
        adsBanner = rootView.findViewById(R.id.ads_banner);
        roundedImageMonsterAdd = rootView.findViewById(R.id.image_monster_add);
        roundedImageAdd = rootView.findViewById(R.id.image_ads_add);
        // Loads droppable items from the channel's collect event; onLocationChanged makes this
        // button visible only for events whose StartUp is 81.
        roundedImageMonsterAdd.setOnClickListener(v -> {
            getforsellEntryLists(event);
        });
        roundedImageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAction();
            }
        });
        footView = new FootView(getContext());
        footView.getContentView();
        this.mapContainer = (ViewGroup) rootView.findViewById(R.id.map_container);
        // MapProxy may return null; the callbacks and map view below are then left out entirely.
        this.mMapController = MapProxy.generateController(mActivity);
        loadKmenu();
        adsBanner.loadAds();
        if(null != mMapController) {
            this.mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(List<MapPoint> list) {
                    // Rebuilds the side list from the points the map reports, resolving each
                    // through entryMap; only item types 0, 1 and 2 are taken, so Geo points of
                    // type 3 are left out.
                    entries1 = new ArrayList<>();
                    for (MapPoint point : list) {
                        if (point.type == 2) {
                            Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                            entries1.add(chat);
                        } else if (point.type == 0) {
                            Event event = (Event) entryMap.get(point.type + "_" + point.id);
                            entries1.add(event);
                        } else if (point.type == 1) {
                            Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                            entries1.add(photo);
                        }
                    }
                    EventBus.getBus().post(new SetListDataEvent(id, entries1));
                    // When the map holds nothing, the discover list is fetched instead; clearing
                    // noPlace keeps this to one attempt until the location button resets it.
                    if (null != entries1 && entries1.size() == 0 && noPlace){
                        getDisCoverList();
                        noPlace=false;
                    }
                }

                @Override
                public void onLocationChanged(double lat, double lng, double altitude, float bearing) {
                    CLog.i(TAG, "location changed : " + lat + " , " + lng + " , " + altitude);
                    // The monster-add button is hidden on every move and shown again only while
                    // the channel event has StartUp 81.
                    roundedImageMonsterAdd.setVisibility(View.GONE);
                    if (event != null && event.StartUp == 81){
                        roundedImageMonsterAdd.setVisibility(View.VISIBLE);
                    }
                        monsterDownlat = lat;
                        lnmonsterDownlng = lng;
                    // Reloads entries around the new centre, passing altitude in the radius
                    // argument; an altitude of exactly 19 with a profile bot configured would
                    // select the chain lookup.
                    loadData(lat,lng,altitude,0);
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                        if (isLoadData){
                            loadData(lat,lng,altitude,0);
                        }

                }

                @Override
                public void callback(MapPoint point) {
                    if (point.type == 2) {
                        Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(getContext(), new long[]{chat.ID});
                        } else if (chat.Type == 28) {
                            ItemActivity.goActivity(mActivity, chat.getFollowingId(),chat.getId());
                        } else if (chat.Type == 81){
                            ItemActivity.goActivity(mActivity, chat.getFollowingId(),chat.getId());
                        }else if(chat.Type == 51){
                            AutoPlayActivity.goPlayMoment(getContext(), new long[]{chat.ID}, true);
                        }else {
                            ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.getId());
                        }
                    } else if (point.type == 0) {
                        Event event = (Event) entryMap.get(point.type + "_" + point.id);
                        if (event == null) {
                            return;
                        }
                        if (event.isUserProfile()) {
                            // The account id is passed as its absolute value, so an AccountID of
                            // -42 opens profile 42.
                            ActivityHelper.goProfile(mActivity, Math.abs(event.AccountID));
                        } else {
                            ActivityHelper.goEvent(mActivity, event);
                        }
                    } else if (point.type == 1) {
                        Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                            if (photo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event ev) {
                                    // Only a ret of 1 opens the fetched event, and the screen is
                                    // started on the UI thread.
                                    if (ret == 1) {
                                        mActivity.runOnUiThread(() -> ActivityHelper.goEvent(mActivity, ev));
                                    }
                                }
                            });
                        }
                    }else if (point.type == 3) {
                        Geo geo = (Geo) entryMap.get(point.type + "_" + point.id);
                            if (geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event ev) {
                                    if (ret == 1) {
                                        mActivity.runOnUiThread(() -> ActivityHelper.goEvent(mActivity, ev));
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void callback(List<MapPoint> list) {
                    if (null != list && list.size() > 0) {
                        if (event.isStory()) {
                            long[] ids = new long[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                ids[i] = list.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), ids);
                        }else if (event.hasTransferInfo("mapAct") && event.getTransferInfo("mapAct").equals("memo://")){
                            long[] ids = new long[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                ids[i] = list.get(i).id;
                            }
                            AutoPlayActivity.goPlayMoment(getContext(), ids, true);
                        }
                        else {
                            if (style != 6) {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                            }
                            List<Entry> entries = new ArrayList<>();
                            for (MapPoint point : list) {
                                if (point.type == 2) {
                                    Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                                    entries.add(chat);
                                } else if (point.type == 0) {
                                    Event event = (Event) entryMap.get(point.type + "_" + point.id);
                                    entries.add(event);
                                } else if (point.type == 1) {
                                    Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                                    entries.add(photo);
                                }
                            }
                            EventBus.getBus().post(new SetListDataEvent(id, entries));
                        }
                    }
                }

                @Override
                public void onInitComplete() {
                    // setUserVisibleHint may have run before the map was ready, so the stored
                    // visibility is applied once init completes.
                    if (isUserVisible) {
                        mMapController.onResume();
                    }
                    View inflate = mActivity.getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    // The holder survives repeated map inits; only the first inflated popup view
                    // is used.
                    if (null == mHolder) {
                        mHolder = new PopupViewHolder(inflate);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    // First camera position: the stored centre at the stored radius.
                    mMapController.lookAt(lat, lng, radius);
                }
            });
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The map view fills the container and is tinted with the theme's tab foreground
            // colour.
            mapContainer.addView(this.mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(mActivity), false), lps);
        }
        // Style 6 loads entries at once with load 1, which sets the initial range to 19 once
        // points arrive; its location button reloads and re-arms the discover fallback. Other
        // styles' location button only recentres a ready map on the stored location.
        if (style == 6){
            loadData(lat,lng,radius,1);
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(v -> {
                loadData(lat,lng,radius,1);
                noPlace = true;
            });
        }else {
            locationBtn.setOnClickListener(v -> {
                if (null != mMapController && mMapController.isMapReady()) {
                    mMapController.lookAt(lat, lng, radius);
                }
            });
        }
        bottomBarHelper = new TimelineBottomBarHelper((FragmentActivity) mActivity, rootView.findViewById(R.id.timeline_bottom_layout), null, null, new TimelineBottomBarHelper.OnBottomClickListener() {
        });

        // A valid app location replaces the location from the arguments, and only then does
        // loadEvent follow the event fetch with an entry load; otherwise only the event is
        // fetched.
        if(Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)){
            this.lat = AppConfiguration.get().lat;
            this.lng = AppConfiguration.get().lng;
            loadEvent(true);
        }else {
            loadEvent(false);
        }
        speechBtn.setOnClickListener(v -> {
            // The prompt comes from the event's "MST" transfer info when present, else from the
            // default string.
            String speechTips;
            if (event != null && event.hasTransferInfo("MST")){
                speechTips = event.getTransferInfo("MST");
            }else {
                speechTips = this.getResources().getString(R.string.start_speech_recognition);
            }
            mSpeechRecognizeHelper = new SpeechRecognizeHelper(mActivity, speechTips, 1, text -> {
                if (!TextUtils.isEmpty(text)) {
                   // One trailing ASCII or full-width comma is dropped from the recognised text,
                   // so "Paris," becomes "Paris" before geocoding.
                   if(text.endsWith(",") || text.endsWith("，")){
                       text = text.substring(0,text.length()-1);
                   }
                    GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
                    // Geocodes the spoken place and centres the map on the first match at the
                    // current radius; the map is touched only on the UI thread, only when ready
                    // and only with at least one match.
                    geocoderProxy.searchGeoByAddress(text, (result, list) -> {
                        if (result && null != mActivity) {
                            mActivity.runOnUiThread(() -> {
                                if (null != mMapController && mMapController.isMapReady() && list.size() > 0) {
                                    mMapController.lookAt(list.get(0).lat, list.get(0).lng, radius);
                                }
                            });
                        }
                    });
                }
            });
            mSpeechRecognizeHelper.recognize();
        });
        return rootView;
    }


    /**
     * Builds the side list from the points the controller now holds, resolving each through
     * entryMap, and posts it on the bus. Types other than 0, 1 and 2 are skipped, and a key
     * missing from entryMap adds a null entry. loadData calls it on the UI thread right after
     * setPoints.
     */
    public void initList() {
        List<Entry> entries = new ArrayList<>();
        List<MapPoint> list = mMapController.getList();
        for (MapPoint point : list) {
            if (point.type == 2) {
                Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                entries.add(chat);
            } else if (point.type == 0) {
                Event event = (Event) entryMap.get(point.type + "_" + point.id);
                entries.add(event);
            } else if (point.type == 1) {
                Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                entries.add(photo);
            }
        }
        EventBus.getBus().post(new SetListDataEvent(id, entries));
    }

    /**
     * Fetches the channel event apart from loadEvent and, when its "kMenu" transfer info parses as
     * a long, takes it as the category whose entries fill the side menu. A kMenu of "305" sets
     * categoryId to 305 and builds the menu; later callbacks see a non-zero id and do nothing.
     */
    private void loadKmenu() {
        EventProxy.getInstance().getEvent(id, new EventCallback() {
            @Override
            public void callback(Event info) {
                if (ret == 1) {
                    if (null != info && categoryId == 0) {
                        String kmenu = info.getTransferInfo("kMenu");
                        if (null != kmenu && Util.isLong(kmenu)) {
                            categoryId = Long.parseLong(kmenu);
                            configMapKmenu(info,categoryId,true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Chooses the centre by priority: the event's location, then the app's, else the current lat
     * and lng stay. The camera moves only when the map is ready; the controller must exist when
     * this runs.
     */
    public void refreshPoint(){
        if(event != null && Util.validateLocation(event.Lat, event.Log)) {
            lat = event.Lat;
            lng = event.Log;
        }else if(Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)){
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        if (mMapController.isMapReady()) {
            mMapController.lookAt(lat, lng, radius);
        }

    }

    /**
     * Fetches the channel event and applies its transfer-info settings: "Column", "iCMD" as the
     * command when none was passed, ad visibility, "listToggle", the add button and "scrollStyle".
     * With isLocation true an entry load with load 1 follows the event fetch.
     */
    private void loadEvent(boolean isLocation) {

        EventProxy.getInstance().getEvent(id, new EventCallback() {
            @Override
            public void callback(Event info) {
                if (ret == 1 && null != info) {
                        String column = info.getTransferInfo("Column");
                        if (!TextUtils.isEmpty(column) && Util.isInteger(column)) {
                            MapChannelFragment.this.column = Integer.parseInt(column);
                        }
                        event = info;
                        // An empty command is replaced by the event's "iCMD" or by ":"; a command
                        // from the arguments is kept.
                        if(TextUtils.isEmpty(command)){
                            if(event.hasTransferInfo("iCMD")) {
                                command = event.getTransferInfo("iCMD");
                            }else{
                                command = ":";
                            }
                        }
                        configAds();
                        AtomicBoolean ab = new AtomicBoolean(false);
                        if (event == null) {
                            ab.set(true);
                        }
                        mActivity.runOnUiThread(() -> {
                                isTabButtonsShow = "1".equals(event.getTransferInfo("listToggle"));
                                configTabSearchButtons();
                                if (event.hasTransferInfo("iCMD") && event.getTransferInfo("iCMD").equals(":@") && event.hasTransferInfo("mapAct") && event.getTransferInfo("mapAct").equals("memo://")){
                                   roundedImageAdd.setVisibility(View.VISIBLE);
                                }
                                bottomBarHelper.setEvent(event);
                                if (ab.get()) {
                                    if (mActivity != null && mActivity instanceof MainActivity) {
                                        refreshPoint();
                                    }
                                }
                                // A "scrollStyle" of "1" shows the 3D toggle, whose checked state
                                // switches the map's 3D display.
                                if ("1".equals(event.getTransferInfo("scrollStyle"))){
                                    toggle3dBtn.setVisibility(View.VISIBLE);
                                    toggle3dBtn.setOnCheckedChangeListener((buttonView, isChecked) -> mMapController.show3D(isChecked));
                                }
                        });

                        if (isLocation) {
                            loadData(lat, lng, radius, 1);
                        }
                }
            }
        });
    }

    /**
     * Loads entries around a centre and pushes them to the map. The radius doubles as a switch:
     * exactly 19 with a profileBotId chooses the chain lookup, any other value the server command.
     * A load of 1 in style 6 sets the initial range to 19 after the points are placed; a load of 0
     * leaves the range alone.
     */
    private void loadData(double lat, double lng, double radius, int load) {
        isLoadData = false;
        boolean flag = radius == 19D && !TextUtils.isEmpty(AppConfiguration.get().profileBotId);
            if(flag) { // 使用eos进行地图模式搜索
                // The private key is read from storage named by the md5 of "eos_keys_" plus the
                // app id, under a key ending in the account id; an absent key yields the empty
                // default.
                String privateKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                ChainUtil.getBotsByNearby(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), privateKey, lat, lng, radius, new ChainListCallback() {
                    @Override
                    public void callback(boolean result, List<Chat> list) {
                        // Chain results become bare points carrying only lat and lng; entryMap
                        // stays empty, so taps and popups on them resolve to no entry.
                        entryMap.clear();
                        if (result) {
                            entryMap.clear();
                            List<MapPoint> mPoints = new ArrayList<>();
                            for(Chat bean : list){
                                MapPoint point = new MapPoint();
                                point.lat = bean.getLat();
                                point.lng = bean.getLng();
                                mPoints.add(point);
                            }
                            if (style == 6 && load == 1) {
                                mMapController.setInitialRange(19);
                            }
                            if (event != null && event.StartUp == 55){
                                adsBanner.setVisibility(View.VISIBLE);
                            }else {
                                adsBanner.setVisibility(View.GONE);
                            }
                            mMapController.setPoints(1, mPoints);
                            // The chain's chats are posted to the list directly, not through
                            // initList.
                            EventBus.getBus().post(new SetListDataEvent(id, list,null));
                        }
                    }
                });

            } else{
            // The location goes out as "lat,lng,radius" with at most six decimals and the radius
            // truncated to an integer; Locale.US keeps the decimal separator a dot. For
            // 48.8566123, 2.3522219 and 1000.7 the string is "48.856612,2.352222,1000".
            DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
            String location = df.format(lat) + "," + df.format(lng) + "," + new Double(radius).intValue();
            List<NameValue> para = NameValue.list();
            para.add(new NameValue("type", "1"));
            // Sends the command, ":" when empty, with the location and the event's QB count once
            // the event is known.
            EventProxy.getInstance().command(id, TextUtils.isEmpty(command) ? ":" : command, location, null, null, event != null ? event.getQBCount() : null, true, para, new CommandCallback() {
                @Override
                public void callback() {
                    entryMap.clear();
                    if (ret == 1) {
                        if (null != mActivity) {
                            // For pet channels allList is refilled in place, so holders of the
                            // same list object see the new entries; otherwise it is replaced by
                            // the new result.
                            if (event != null && event.isMyPet()){
                                allList.clear();
                                allList.addAll(getAll());
                            }else {
                                allList = getAll();
                            }
                            if (null != allList && allList.size() > 0) {
                                List<MapPoint> points = new ArrayList<>();
                                for (Entry bean : allList) {
                                    MapPoint point = null;
                                    // Only Chat, Event and Photo entries become points. Chats also
                                    // carry their extra info, radius, type, subtype and file URL;
                                    // Events carry their type and host photo URL.
                                    if (bean instanceof Chat || bean instanceof Event || bean instanceof Photo) {
                                        point = new MapPoint();
                                        point.id = bean.getId();
                                        point.title = bean.getTitle();
                                        point.descripteion = bean.getContent();
                                        point.lat = bean.getLat();
                                        point.lng = bean.getLng();
                                        point.type = bean.getItemType();
                                        if (bean instanceof Chat) {
                                            Chat chat = (Chat) bean;
                                            point.memo = chat.ExtraInfo;
                                            point.radius = chat.Radius;
                                            point.ectryType = chat.Type;
                                            point.ectrySubType = chat.SubType;
                                            point.fileUrl = chat.FileUrl;
                                        } else if (bean instanceof Event){
                                            Event event = (Event) bean;
                                            point.ectryType = event.Type;
                                            point.fileUrl = event.HostPhotoUrl;
                                        }
                                       point.style = style;
                                    }

                                    if (null != point) {
                                        points.add(point);
                                        // The key matches the one map callbacks build from
                                        // point.type and point.id, because point.type was set to
                                        // the entry's item type.
                                        entryMap.put(bean.getItemType() + "_" + bean.getId(), bean);
                                    }
                                }
                                if (null != mActivity) {
                                    // Markers are replaced on the UI thread, and initList then
                                    // rebuilds the side list from them.
                                    mActivity.runOnUiThread(() -> {
                                        if (style == 6 && load == 1) {
                                            mMapController.setInitialRange(19);
                                        }
                                        // The ad banner is shown only for channel events whose
                                        // StartUp is 55.
                                        if (event != null && event.StartUp == 55){
                                            adsBanner.setVisibility(View.VISIBLE);
                                        }else {
                                            adsBanner.setVisibility(View.GONE);
                                        }
                                        mMapController.setPoints(1, points);
                                        initList();
                                    });
                                }
                            }
                        }
                    }
                    isLoadData = false;
                }
            });
        }
    }

    private AdsProxy adsProxy;
    /**
     * Shows or hides each ad container by the event's top and bottom flags and inserts ads into
     * the visible ones. It reads the event, so it runs from loadEvent once the event is set; a
     * setAdsVisible(false) must come before that to suppress both containers.
     */
    private void configAds() {
        if (isADSVisible) {
            mActivity.runOnUiThread(() -> {
                            if (event.isTopAdsVisible()){
                                topAdsContainer.setVisibility(View.VISIBLE);
                                adsProxy.insertAds(mActivity,topAdsContainer, 2);
                            }else {
                                topAdsContainer.setVisibility(View.GONE);
                            }
                            if(event.isBottomAdsVisible()){
                                bottomAdsContainer.setVisibility(View.VISIBLE);
                                adsProxy.insertAds(mActivity,bottomAdsContainer , 2);
                            }else {
                                bottomAdsContainer.setVisibility(View.GONE);
                            }
            });
        }
    }

    /**
     * When tab buttons are enabled, shows the top card and makes the list button open search over
     * the loaded entries, keeping only Event, Chat, Photo, Comment, Like and Quiz items, with the
     * event's "itext" as hint.
     */
    private void configTabSearchButtons(){
        if (isTabButtonsShow){
            cardTopButtons.setVisibility(View.VISIBLE);
            tvList.setOnClickListener(v -> {
                List<Entry> result = new ArrayList<>();
                for (Entry entry: allList) {
                    if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                        result.add(entry);
                    }
                }
                SearchActivity.search(mActivity, getResources().getString(R.string.search), event.getTransferInfo("itext"), id, result, false);

            });

        }else{
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    private void getDisCoverList(){
        String filter = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(filter, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> eventList) {
                if (ret == 1) {
                    if (eventList.size() > 0) {
                        Event event = eventList.get(0);
                        List<MapPoint> points = new ArrayList<>();

                                MapPoint point = null;
                                point = new MapPoint();
                                point.id = event.getId();
                                point.title = event.getTitle();
                                point.descripteion = event.getContent();
                                point.lat = event.getLat();
                                point.lng = event.getLng();
                                point.type = event.getItemType();
                                point.style = style;
                            points.add(point);
                            // Stored in entryMap so taps and the popup on this marker resolve to
                            // the event.
                            entryMap.put(event.getItemType() + "_" + event.getId(), event);

                                if (null != mActivity) {
                                    MapPoint finalPoint = point;
                                    mActivity.runOnUiThread(() -> {
                                        if (style == 6) {
                                            list.clear();
                                            list.add(event);
                                            EventBus.getBus().post(new SetListDataEvent(id, list));
                                        }
                                    mMapController.setPoint(finalPoint);
                                    mMapController.setInitialRange(19);
                                    });
                                }
                    }
                }
            }
        });
    }


    /**
     * Reads the menu styles from the event, runs the category's command, and on the UI thread
     * builds a CategoryView from the result and adds it to the slide layout. kMenuMenuStyle is
     * read only alongside kMenuStyle; without kMenuStyle both keep their previous values, and a
     * non-numeric value throws NumberFormatException.
     */
    private void configMapKmenu(Event event, long categoryId, boolean forceUpdate) {
        if (event.hasTransferInfo("kMenuStyle")){
            if (event.hasTransferInfo("kMenuMenuStyle")){
                kMenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
            }else {
                kMenuMenuStyle = 0;
            }
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        }
         EventProxy.getInstance().command(categoryId, ":", null, null, forceUpdate, new CommandCallback() {
             @Override
             public void callback() {
                 if (null != mActivity) {
                     mActivity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                                 data = getAll();
                                 kMenuView = new CategoryView(mActivity);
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
     * Builds the search bar once, and only when isSearchTextShow is set; a tap opens
     * SearchActivity in voice or text mode over the filtered entries. It reads the event for its
     * config and "itext", so the event must be loaded first.
     */
    private void configSearch(){
        if (null == searchView){
            if (isSearchTextShow){
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(mActivity);
                View view = searchView.getContentView();
                view.setBackgroundResource(android.R.color.transparent);
                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void clickCallback(boolean isSpeech) {
                        List<Entry> result = new ArrayList<>();
                        for (Entry entry: allList) {
                            if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                                result.add(entry);
                            }
                        }
                        if (isSpeech) {
                            SearchActivity.speech(mActivity, getResources().getString(R.string.search), event.getTransferInfo("itext"), id, result);
                        } else {
                            SearchActivity.search(mActivity, getResources().getString(R.string.search), event.getTransferInfo("itext"), id, result, false);
                        }
                    }

                    @Override
                    public void textCallback(String str) {

                    }

                    @Override
                    public void changedCallback(String text) {

                    }
                });
                searchContainer.addView(view);
            }else{
                searchContainer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The map controller owns a map view that needs the host's lifecycle calls, so low memory,
     * state saving, visibility and destruction are forwarded to it when it exists.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mMapController) {
            mMapController.onLowMemory();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mMapController) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    /**
     * This can run before onCreateView, while the controller is still null; isUserVisible is kept
     * so onInitComplete can resume the map later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isUserVisible = isVisibleToUser;
        if (null != mMapController) {
            if (isVisibleToUser) {
                mMapController.onResume();
            } else {
                mMapController.onPause();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (bottomBarHelper != null)
            bottomBarHelper.onPause();
    }

    /**
     * Releases the map, ad banner and bottom bar, and unregisters from the bus to match the
     * registration in onCreate.
     */
    @Override
    public void onDestroy() {
        if (null != mMapController) {
            mMapController.onDestroy();
        }
        adsBanner.destroy();
        if (bottomBarHelper != null)
            bottomBarHelper.onDestroy();
        EventBus.getBus().unregister(this);

        super.onDestroy();
    }

    /**
     * Bus handler for a location fix; only inside MainActivity it recentres on the best known
     * location and reloads entries with load 0.
     */
    @Subscribe
    public void whenLocationCurrectly(LocationInitialEvent event){
        if (null != mActivity && mActivity instanceof MainActivity) {
            CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
            refreshPoint();
            loadData(lat, lng, radius, 0);
        }
    }


    @Override
    public void setAdsVisible(boolean visible) {
        isADSVisible = visible;
    }

    /**
     * Fills the marker popup reused by the map. The event and chat fields hold the entry of the
     * last bound point, which the detail click handler reads.
     */
    public class PopupViewHolder extends MapPopupViewHolder {

        private final View mInflate;
        private final CharSequence detailDefault;
        private Chat chat;
        private Event event;

        public PopupViewHolder(View view) {
            super(view);
            mInflate = view;
            // The layout's initial detail text is saved so each bind can restore it after a BUY or
            // SELL label.
            detailDefault = ((TextView) view.findViewById(R.id.tv_detail)).getText();
        }

        @Override
        public void bindData(MapPoint point) {
            TextView textTitle = mInflate.findViewById(R.id.tv_title);
            ImageView imageView = mInflate.findViewById(R.id.icon_view);
            TextView textDetail = mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar ratingUserScore = mInflate.findViewById(R.id.rating_user_score);
            textTitle.setVisibility(View.VISIBLE);
            textDetail.setText(detailDefault);
            // The click handler reads the fields set by this bind; points of other types do
            // nothing.
            textDetail.setOnClickListener(v -> {
                if (point.type == 0){
                    if(event.isUserProfile()) {
                        ActivityHelper.goProfile(mActivity, Math.abs(event.AccountID));
                    }else {
                        ActivityHelper.goEvent(mActivity, event);
                    }
                }else if (point.type == 2){
                    ItemActivity.goActivity(mActivity,chat.getFollowingId(),chat.getId());
                }
            });
            if (point.type == 0){
                imageView.setVisibility(View.VISIBLE);
                event = (Event) entryMap.get(point.type + "_" + point.id);
                // A chain lookup point has no entry, so it has nothing to show.
                if (event == null) {
                    return;
                }
                ratingUserScore.setVisibility(View.VISIBLE);
                // The star rating comes from the event's "rating" transfer info: empty gives 0 and
                // "4.5" gives 4.5, while non-numeric text throws NumberFormatException.
                String rating = event.getTransferInfo("rating");
                if (TextUtils.isEmpty(rating)){
                    ratingUserScore.setRating(0);
                }else {
                    ratingUserScore.setRating(Float.parseFloat(rating));
                }
                // Profile events and events without a cover show a generated face from the account
                // id and initials; others load the cover cropped to a square as wide as the image
                // view.
                if (event.isUserProfile()){
                    FaceLoader.load(imageView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), imageView.getLayoutParams().width, imageView);
                }else {
                    if (!TextUtils.isEmpty(event.CoverUrl)) {
                        Picasso.with(mActivity).load(event.CoverUrl).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().width).centerCrop().into(imageView);
                    } else {
                        FaceLoader.load(imageView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), imageView.getLayoutParams().width, imageView);
                    }
                }
                // Ordinary events are titled by DeviceName, profiles by the account name.
                if (!event.isUserProfile()){
                    textTitle.setText(event.DeviceName);
                }else {
                    textTitle.setText(event.getAccountName());
                }
            }else if (point.type == 2){
                chat = (Chat) entryMap.get(point.type + "_" + point.id);
                ratingUserScore.setVisibility(View.GONE);
                textTitle.setText(chat.getTitle());
                imageView.setVisibility(View.GONE);
                // For type 78 chats a positive Points value shows BUY and a negative one shows
                // SELL; zero leaves the default detail text.
                if (chat.Type == 78){
                    imageView.setVisibility(View.VISIBLE);
                    textTitle.setVisibility(View.GONE);
                    if(chat.Points > 0) {
                        textDetail.setText("BUY");
                    }else if(chat.Points < 0){
                        textDetail.setText("SELL");
                    }
                }
                // A chat's file image is loaded into the view through a Picasso target as a square
                // crop as wide as the image view; without a file URL a generated face is shown
                // instead.
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    Picasso.with(mActivity).load(chat.FileUrl).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().width).centerCrop().into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imageView.setImageBitmap(bitmap);
                        }
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) { }
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) { }
                    });
                } else {
                    FaceLoader.load(imageView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), imageView.getLayoutParams().width, imageView);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bottomBarHelper != null)
            bottomBarHelper.onResume();
    }

    /**
     * Forwards results to the speech helper so the recognition started from the speech button can
     * deliver its text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (loginProxy != null) {
            loginProxy.onActivityResult(requestCode, resultCode, data);
        }
        if (mSpeechRecognizeHelper != null)
            mSpeechRecognizeHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads items that can be dropped on the map. It fetches the event named by the channel
     * event's "collectId" and runs that event's "ICMD" command, or ":". On the UI thread it marks
     * each result as a DROP placed at the last map centre. Only Chats of Type 81 with positive
     * Points are kept; with none a dialog shows "dropMsg", otherwise they fill the floating list.
     */
    private void getforsellEntryLists(Event event) {
        EventProxy.getInstance().getEvent(Long.valueOf(event.getTransferInfo("collectId")), new EventCallback() {
            @Override
            public void callback(Event info) {
                if (ret== 1 && info != null){
                    String cmd=":";
                    if (info.hasTransferInfo("ICMD")){
                       cmd=info.getTransferInfo("ICMD");
                    }
                    EventProxy.getInstance().command(info.ID, cmd, null, null, null, 20, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret==1&& mActivity!=null){
                                mActivity.runOnUiThread(()->{
                                entryLists.clear();
                                List<Entry> list=getAll();
                                for (int i = 0; i < list.size(); i++) {

                                        Chat chat=(Chat) list.get(i);
                                        chat.setTag_Action("DROP");
                                        chat.Lat=monsterDownlat;
                                        chat.Log=lnmonsterDownlng;
                                        if (chat.Points>0&& chat.Type==81){
                                            entryLists.add(chat);
                                        }
                                }
                                if (entryLists.size()==0){
                                    new AlertDialog.Builder(mActivity,R.style.GarmerenDialog).setMessage(info.hasTransferInfo("dropMsg")?info.getTransferInfo("dropMsg"):"").setPositiveButton(getString(R.string.sure),null).show();
                                } else {
                                    EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                                    EventBus.getBus().post(new SetListDataEvent(id, entryLists));
                                }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the audio story screen for this channel; the add button that calls it appears only for
     * memo-style channels set up in loadEvent.
     */
    private void addAction(){
        StoryActivity.goforAudio(mActivity, id,2);
    }

}
