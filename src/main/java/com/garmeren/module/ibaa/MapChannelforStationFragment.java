/*
 * Shows the entries of one event as markers on a map and mirrors the visible ones into a list
 * posted on the event bus. onCreate reads the launch arguments and fills in defaults, and
 * onCreateView builds the views, creates the map controller and registers its callbacks. Each
 * camera move calls loadData. The first call fetches entries with a server command and caches them
 * as points. Later calls only filter the cached points by distance from the new center. mEntryMap
 * holds every fetched entry keyed "type_id", and entryMap holds the filtered subset that taps,
 * clusters and the popup look up. The bus is registered in onCreate and unregistered in onDestroy.
 */
package com.garmeren.module.ibaa;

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
import android.widget.Button;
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
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.fragments.ADSViewController;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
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
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
import com.makeramen.roundedimageview.RoundedImageView;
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
 * Implements ADSViewController so a host can turn ads off through setAdsVisible; this only has an
 * effect if it happens before loadEvent's callback runs configAds.
 */
public class MapChannelforStationFragment extends Fragment implements ADSViewController {
    private static final String TAG = "MapChannelforStationFragment";
    /**
     * Visible entries keyed by point type and id, for example "2_15" for the chat with id 15.
     * screenPoints rebuilds it from mEntryMap, and getDisCoverList adds its single event. Every
     * lookup casts the value by the point's type: 0 is Event, 1 is Photo, 2 is Chat, 3 is Geo.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    private MapController mMapController;
    private Activity mActivity;
    private Long eventId;
    private Double lat;
    private Double lng;
    private Double radius;
    private int style;
    private Event event;
    private ViewGroup mapContainer;
    private ImageView locationBtn;
    private ImageView speechBtn;
    private PopupViewHolder mHolder;
    private SpeechRecognizeHelper mSpeechRecognizeHelper;
    private TimelineBottomBarHelper bottomBarHelper;
    private FootView footView;
    private AdsProxy adsProxy;
    private String command;
    private String search;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private ToggleButton toggle3dBtn;
    private SlideDrawerLayout mlayoutView;
    /**
     * Filled by getforsellEntryLists with the Chat entries of Type 81 whose Points are positive,
     * then posted to the floating list.
     */
    final List<Entry> entryLists = new ArrayList<>();
    private LinearLayout searchContainer;
    private RoundedImageView roundedImageMonsterAdd;
    private Button stationNumber;
    /**
     * Entries under the last tapped cluster. The count button shows their number and posts them
     * when clicked.
     */
    List<Entry> numberEntries = new ArrayList<>();
    private CardView cardTopButtons;
    private TextView tvList;
    private TextView tvMap;
    /**
     * Stops loads from overlapping. loadData clears it on entry and sets it again once the local
     * filter or the fetch callback finishes, and camera moves in between are ignored.
     */
    private boolean isLoadData = true;
    /**
     * True only when the SEARCH argument equals the localized search string. It decides whether
     * configSearch builds a search bar.
     */
    private boolean isSearchTextShow = false;
    private SearchView searchView;
    /**
     * Entries from the last fetch. Search buttons filter it down to the entry kinds they accept.
     */
    private List<Entry> allList = new ArrayList<>();
    /**
     * Zero means no category menu has been set up yet. loadKmenu builds the menu only while it is
     * still zero.
     */
    long categoryId = 0;
    private int column = 1;
    private int orientWeight = 0;
    /**
     * Latest value from setUserVisibleHint. onInitComplete uses it to resume a map that finished
     * loading while the fragment was already visible.
     */
    private boolean isUserVisible = false;
    private int count = 2;
    private CategoryView kMenuView;
    List<Entry> list = new ArrayList<>();
    /**
     * Makes getDisCoverList run only once: the first time the map reports an empty visible set.
     */
    private boolean noPlace = true;
    /**
     * Set when a cluster tap moves the camera. On the next location change the count button stays
     * visible and the flag resets, so a later camera move hides the button again.
     */
    private Boolean isNumber = false;
    /**
     * Last camera center seen while the event's StartUp is 81. getforsellEntryLists moves dropped
     * chats to this position.
     */
    private Double monsterDownlat;
    private Double lnmonsterDownlng;
    /**
     * Set from the event's listToggle value before configTabSearchButtons runs.
     */
    private boolean isTabButtonsShow = true;
    private boolean isADSVisible = true;
    private int tileWidth;

    /**
     * eventId, lat and lng are unboxed by putLong and putDouble, so passing null for any of them
     * throws NullPointerException. A null radius becomes 1000.0.
     */
    public static MapChannelforStationFragment newInstance(Long eventId, Double lat, Double lng, Double radius, int style, String command, String search) {
        MapChannelforStationFragment mapChannelfragment = new MapChannelforStationFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", eventId);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        if (radius == null) {
            radius = 1000.0;
        }
        args.putDouble("RADIUS", radius);
        args.putInt("STYLE", style);
        args.putString("COMMAND", command);
        args.putString("SEARCH", search);
        mapChannelfragment.setArguments(args);
        return mapChannelfragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the activity kept in onAttach with getActivity, which is the same host while
        // the fragment is attached.
        mActivity = getActivity();

        eventId = getArguments().getLong("EVENT_ID");
        lat = getArguments().getDouble("LAT");
        lng = getArguments().getDouble("LNG");
        radius = getArguments().getDouble("RADIUS");
        style = getArguments().getInt("STYLE");
        search = getArguments().getString("SEARCH");
        // An invalid argument location falls back to the location held in AppConfiguration.
        if (!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        // newInstance always stores COMMAND, even when it is null, so this branch can keep a null.
        // loadEvent later replaces an empty or null command.
        if (getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        } else {
            command = ":";
        }

        // getDouble returns 0.0 when RADIUS is missing, and a caller may also pass 0.0. Both cases
        // become 1000.0, matching newInstance's default for null.
        if (radius == 0) {
            radius = 1000.0;
        }
        // SEARCH must not be null here, or equals throws. Only an exact match with the localized
        // string turns the search bar on.
        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }

        // Subscribing here pairs with the unregister in onDestroy. The fragment stays on the bus
        // across view recreation.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_channel, container, false);

        topAdsContainer = (LinearLayout) view.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) view.findViewById(R.id.bottom_ads_container);
        locationBtn = (ImageView) view.findViewById(R.id.location_btn);
        speechBtn = (ImageView) view.findViewById(R.id.speech_btn);
        toggle3dBtn = (ToggleButton) view.findViewById(R.id.toggle_3d_btn);
        mlayoutView = (SlideDrawerLayout) view.findViewById(R.id.slide_layout);
        searchContainer = view.findViewById(R.id.search_container);
        cardTopButtons = view.findViewById(R.id.card_top_buttons);
        tvList = (TextView) view.findViewById(R.id.tv_list);
        tvMap = (TextView) view.findViewById(R.id.tv_map);
        roundedImageMonsterAdd = (RoundedImageView) view.findViewById(R.id.image_monster_add);
        stationNumber = (Button) view.findViewById(R.id.image_number_fm);
        // Opens the floating list first, then posts the stored cluster entries with this event's
        // id.
        stationNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new SetFloatListVisibleEvent(true));//初始化listview
                EventBus.getBus().post(new SetListDataEvent(eventId, numberEntries));
            }
        });
        // Stays hidden until a cluster tap fills numberEntries.
        stationNumber.setVisibility(View.GONE);

        footView = new FootView(getContext());
        footView.getContentView();

        this.mapContainer = (ViewGroup) view.findViewById(R.id.map_container);
        // The controller may be null. Every map call below and in the lifecycle methods checks for
        // that.
        this.mMapController = MapProxy.generateController(mActivity);
        // The category menu is requested right away, independent of the map being ready.
        loadKmenu();

        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(List<MapPoint> points) {
                    // The map reports the points now on screen. Each one is turned back into its
                    // entry through entryMap; types 0, 1 and 2 are kept and other types are
                    // skipped. The result replaces the floating list.
                    entries1 = new ArrayList<>();
                    for (MapPoint point : points) {
                        if (point.type == 2) {
                            Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                            entries1.add(chat);
                        } else if (point.type == 0) {
                            Event account = (Event) entryMap.get(point.type + "_" + point.id);
                            entries1.add(account);
                        } else if (point.type == 1) {
                            Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                            entries1.add(photo);
                        }
                    }
                    EventBus.getBus().post(new SetListDataEvent(eventId, entries1));
                    // An empty visible set fetches one nearby event, but only the first time,
                    // because noPlace is cleared afterwards.
                    if (entries1 != null && entries1.size() == 0 && noPlace) {
                        getDisCoverList();
                        noPlace = false;
                    }
                }

                @Override
                public void onLocationChanged(double latitude, double longitude, double altitude, float accuracy) {
                    CLog.i(TAG, "location changed : " + latitude + " , " + longitude + " , " + altitude);
                    // The monster-add image is hidden on every camera move and shown again only
                    // when the loaded event's StartUp is 81. The center is saved for drops.
                    roundedImageMonsterAdd.setVisibility(View.GONE);
                    // A move caused by a cluster tap keeps the count button; any other move hides
                    // it. The flag is reset either way.
                    if (isNumber) {
                        stationNumber.setVisibility(View.VISIBLE);
                    } else {
                        stationNumber.setVisibility(View.GONE);
                    }
                    isNumber = false;
                    if (event != null) {
                        if (event.StartUp == 81) {
                            roundedImageMonsterAdd.setVisibility(View.VISIBLE);
                            monsterDownlat = latitude;
                            lnmonsterDownlng = longitude;
                        }
                    }
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                    // altitude serves as the filter distance around the new center. The zero
                    // passes tape as 0, so the style 6 range step in loadData is not taken.
                    if (isLoadData) {
                        loadData(latitude, longitude, altitude, 0);
                    }
                }

                @Override
                public void callback(MapPoint point) {
                    // Single marker tap. A chat opens the story player when the event is a story;
                    // every other chat type opens ItemActivity with the same arguments.
                    if (point.type == 2) {
                        Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(mActivity, new long[]{chat.ID});
                        } else if (chat.Type == 28) {
                            ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.getId());

                        } else if (chat.Type == 81) {
                            ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.getId());
                        } else {
                            ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.getId());
                        }
                    } else if (point.type == 0) {
                        Event account = (Event) entryMap.get(point.type + "_" + point.id);
                        if (account.isUserProfile()) {
                            // Profile ids are passed as absolute values, so a negative AccountID
                            // opens the same profile as its positive counterpart.
                            ActivityHelper.goProfile(mActivity, Math.abs(account.AccountID));
                        } else {
                            ActivityHelper.goEvent(mActivity, account);
                        }
                    } else if (point.type == 1) {
                        Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                        // A negative FromID holds the owning event's id as a negated value. The
                        // event is fetched, then opened on the UI thread because the callback may
                        // run elsewhere. A FromID of zero or more does nothing.
                        if (photo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    if (ret == 1) {
                                        mActivity.runOnUiThread(() -> ActivityHelper.goEvent(mActivity, event));
                                    }
                                }
                            });
                        }
                    } else if (point.type == 3) {
                        Geo geo = (Geo) entryMap.get(point.type + "_" + point.id);
                        if (geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    if (ret == 1) {
                                        mActivity.runOnUiThread(() -> ActivityHelper.goEvent(mActivity, event));
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void callback(List<MapPoint> points) {
                    // Cluster tap. For a story event the points' ids play in order. Otherwise the
                    // camera centers on the first point, unless style is 6, and the cluster's
                    // entries become numberEntries.
                    if (points != null && points.size() > 0) {
                        if (event.isStory()) {
                            long[] ids = new long[points.size()];
                            for (int i = 0; i < points.size(); i++) {
                                ids[i] = points.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), ids);
                        } else {
                            // Style 6 leaves the camera in place and does not show the count
                            // button. numberEntries is still refilled.
                            if (style != 6) {
                                mMapController.lookAt(points.get(0).lat, points.get(0).lng, radius);
                                stationNumber.setVisibility(View.VISIBLE);
                                isNumber = true;
                            }

                            List<Entry> list = new ArrayList<>();
                            for (MapPoint point : points) {
                                if (point.type == 2) {
                                    Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                                    list.add(chat);
                                } else if (point.type == 0) {
                                    Event account = (Event) entryMap.get(point.type + "_" + point.id);
                                    list.add(account);
                                } else if (point.type == 1) {
                                    Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                                    list.add(photo);
                                }
                            }
                            // The list is cleared and refilled in place, so the field keeps one
                            // list instance across taps.
                            numberEntries.clear();
                            numberEntries.addAll(list);
                            stationNumber.setText(String.valueOf(numberEntries.size()));

                        }
                    }
                }

                @Override
                public void onInitComplete() {
                    // Resumes the map here when the fragment was marked visible, since the map has
                    // only now finished initializing.
                    if (isUserVisible) {
                        mMapController.onResume();
                    }
                    // A layout is inflated on every init, but the holder is built only once, so
                    // later inits reuse the first holder's views.
                    View inflate = mActivity.getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    if (mHolder == null) {
                        mHolder = new PopupViewHolder(inflate);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    // When the current account's profile arrives, lat and lng are overwritten with
                    // its position and the camera centers there. The location button then returns
                    // to that spot.
                    EventCallback callback = new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lat = event.Lat;
                                        lng = event.Log;
                                        mMapController.lookAt(lat, lng, radius);
                                    }
                                });
                            }
                        }
                    };
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, callback);
                }
            });
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Fills the container with the map view. savedInstanceState is passed through so the
            // map can restore its own state, pairing with onSaveInstanceState.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState, ThemeUtils.getColortabForeValue(mActivity), true), layoutParams);

        }

        if (style == 6) {
            locationBtn.setColorFilter(Color.BLUE);
            // Style 6 tints the button and calls lookAt without the ready check used by other
            // styles.
            locationBtn.setOnClickListener(v -> {
                if (mMapController != null)
                    mMapController.lookAt(lat, lng, radius);
            });
        } else {
            // Styles other than 6 ignore the tap until the map reports it is ready.
            locationBtn.setOnClickListener(v -> {
                if (mMapController != null && mMapController.isMapReady()) {
                    mMapController.lookAt(lat, lng, radius);
                }
            });
        }

        // The listener adds no overrides. Its lifecycle is driven by onResume, onPause and
        // onDestroy below.
        bottomBarHelper = new TimelineBottomBarHelper((FragmentActivity) mActivity, view.findViewById(R.id.timeline_bottom_layout)
                , null, null, new TimelineBottomBarHelper.OnBottomClickListener() {
        });

        // Both branches load the event. A valid configured location first replaces lat and lng, so
        // the location button centers there until the profile position arrives.
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadEvent(true);
        } else {
            loadEvent(true);
        }

        speechBtn.setOnClickListener(vv -> {
            String prompt;
            // The prompt comes from the event's MST value when present. Before the event has
            // loaded, the default prompt is used.
            if (event != null && event.hasTransferInfo("MST")) {
                prompt = event.getTransferInfo("MST");
            } else {
                prompt = getResources().getString(R.string.start_speech_recognition);
            }
            // The recognized text arrives after onActivityResult forwards the result to this
            // helper.
            mSpeechRecognizeHelper = new SpeechRecognizeHelper(mActivity, prompt, 1, text -> {
                if (!TextUtils.isEmpty(text)) {
                    // One trailing ASCII or full-width comma is dropped: "Central Station,"
                    // becomes "Central Station".
                    if (text.endsWith(",") || text.endsWith("，")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    String query = text;
                    // Only the first geocoder match moves the camera, and only when the map is
                    // ready. A failed status or an empty list leaves the view as it is.
                    new GeocoderProxy(mActivity).searchGeoByAddress(query, (status, geoList) -> {
                        if (status && mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                if (mMapController != null && mMapController.isMapReady()) {
                                    if (geoList.size() > 0) {
                                        mMapController.lookAt(geoList.get(0).lat, geoList.get(0).lng, radius);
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
     * Every point fetched by loadData, in fetch order. Points are only appended here, and once it
     * is non-empty, loadData filters it instead of fetching.
     */
    final List<MapPoint> mpoints = new ArrayList<>();

    /**
     * One popup view is reused for all markers. bindData refills it for the bound point, and its
     * event and chat fields remember the last bound entry so the detail click opens it.
     */
    public class PopupViewHolder extends MapPopupViewHolder {

        private final View mInflate;
        private final CharSequence mDetailText;
        private Event event;
        private Chat chat;

        public PopupViewHolder(View inflate) {
            super(inflate);
            mInflate = inflate;
            // The layout's original detail text is kept so each bind can restore it after a Type
            // 78 chat replaced it with BUY or SELL.
            mDetailText = ((TextView) inflate.findViewById(R.id.tv_detail)).getText();
        }

        @Override
        public void bindData(MapPoint item) {
            TextView tvTitle = (TextView) mInflate.findViewById(R.id.tv_title);
            ImageView icon = (ImageView) mInflate.findViewById(R.id.icon_view);
            TextView tvDetail = (TextView) mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar ratingUserScore = (MaterialRatingBar) mInflate.findViewById(R.id.rating_user_score);
            tvTitle.setVisibility(View.VISIBLE);
            tvDetail.setText(mDetailText);

            // The listener is replaced on every bind. Type 0 opens the remembered event or
            // profile, type 2 opens the remembered chat, and other types do nothing.
            tvDetail.setOnClickListener(v -> {
                if (item.type == 0) {
                    if (event.isUserProfile()) {
                        ActivityHelper.goProfile(mActivity, Math.abs(event.AccountID));
                    } else {
                        ActivityHelper.goEvent(mActivity, event);
                    }
                } else if (item.type == 2) {
                    ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.getId());
                }
            });
            if (item.type == 0) {
                icon.setVisibility(View.VISIBLE);
                event = (Event) entryMap.get(item.type + "_" + item.id);
                ratingUserScore.setVisibility(View.VISIBLE);
                // An empty rating shows zero stars. A value that is not a number makes
                // Float.parseFloat throw.
                String rating = event.getTransferInfo("rating");
                if (TextUtils.isEmpty(rating)) {
                    ratingUserScore.setRating(0);
                } else {
                    ratingUserScore.setRating(Float.parseFloat(rating));
                }

                // Profiles always show a generated face. Other events show their cover image,
                // cropped square to the icon's layout width, and fall back to the face when there
                // is no cover URL.
                if (event.isUserProfile()) {
                    FaceLoader.load(icon.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName)
                            , Util.getBackgroundColor(event.AccountID), icon.getLayoutParams().width, icon);
                } else {
                    if (!TextUtils.isEmpty(event.CoverUrl)) {
                        Picasso.with(mActivity).load(event.CoverUrl)
                                .resize(icon.getLayoutParams().width, icon.getLayoutParams().width).centerCrop()
                                .into(icon);
                    } else {
                        FaceLoader.load(icon.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName)
                                , Util.getBackgroundColor(event.AccountID), icon.getLayoutParams().width, icon);
                    }
                }

                // Events show DeviceName as the title; profiles show the account name.
                if (!event.isUserProfile()) {
                    tvTitle.setText(event.DeviceName);
                } else {
                    tvTitle.setText(event.getAccountName());
                }
            } else if (item.type == 2) {
                chat = (Chat) entryMap.get(item.type + "_" + item.id);
                ratingUserScore.setVisibility(View.GONE);
                tvTitle.setText(chat.getTitle());
                icon.setVisibility(View.GONE);


                // For Type 78 the title is hidden and the icon is shown. Positive Points show BUY
                // and negative show SELL. Zero keeps the default detail text.
                if (chat.Type == 78) {
                    icon.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                    if (chat.Points > 0) {
                        tvDetail.setText("BUY");
                    } else if (chat.Points < 0) {
                        tvDetail.setText("SELL");
                    }
                }

                // The bitmap is set only on success. A failed load leaves whatever the icon showed
                // before.
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    Picasso.with(mActivity).load(chat.FileUrl)
                            .resize(icon.getLayoutParams().width, icon.getLayoutParams().width).centerCrop()
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    icon.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDraw) {

                                }
                            });
                } else {
                    FaceLoader.load(icon.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName)
                            , Util.getBackgroundColor(chat.AccountID), icon.getLayoutParams().width, icon);
                }
            }
        }
    }

    /**
     * Rebuilds the floating list from the points the controller currently holds, mapping types 0,
     * 1 and 2 through entryMap as the location callback does.
     */
    public void initList() {//初始化图标展示的列表
        List<MapPoint> points = mMapController.getList();
        List<Entry> entries = new ArrayList<>();
        for (MapPoint point : points) {
            if (point.type == 2) {
                Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                entries.add(chat);
            } else if (point.type == 0) {
                Event account = (Event) entryMap.get(point.type + "_" + point.id);
                entries.add(account);
            } else if (point.type == 1) {
                Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                entries.add(photo);
            }
        }
        EventBus.getBus().post(new SetListDataEvent(eventId, entries));
    }

    private List<Entry> entries1;

    /**
     * Fetches the event and reads its kMenu value. Only a value that parses as a long sets
     * categoryId and builds the category menu on the slide layout.
     */
    private void loadKmenu() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    if (event != null) {
                        if (categoryId == 0) {
                            String id = event.getTransferInfo("kMenu");
                            if (id != null && Util.isLong(id)) {
                                categoryId = Long.parseLong(id);
                                configMapKmenu(event, categoryId, true);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Fetches the event, stores it for the rest of the fragment, fills in the command, sets up
     * ads, then configures search, tab buttons, the bottom bar and the 3D toggle on the UI thread.
     */
    private void loadEvent(boolean isCache) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event eventIn) {
                if (ret == 1 && eventIn != null) {
                    String tran = eventIn.getTransferInfo("Column");
                    if (!TextUtils.isEmpty(tran) && Util.isInteger(tran)) {
                        column = Integer.parseInt(tran);
                    }
                    event = eventIn;
                    // A command from the arguments takes priority. Only an empty or null command
                    // takes iCMD, or ":" when the event has none.
                    if (TextUtils.isEmpty(command)) {
                        if (event.hasTransferInfo("iCMD")) {
                            command = event.getTransferInfo("iCMD");
                        } else {
                            command = ":";
                        }
                    }
                    configAds();
                    AtomicBoolean ab = new AtomicBoolean(false);
                    if (event == null) {
                        ab.set(true);
                    }
                    mActivity.runOnUiThread(() -> {
                        configSearch();
                        // Tab buttons appear only when listToggle is exactly "1"; any other value
                        // or none hides them.
                        isTabButtonsShow = "1".equals(event.getTransferInfo("listToggle"));
                        configTabSearchButtons();

                        bottomBarHelper.setEvent(event);
                        if (ab.get() && mActivity != null) {
                            if (mActivity instanceof MainActivity) {
                            }
                        }
                        // The 3D toggle appears only for scrollStyle "1". Its state is passed
                        // straight to show3D.
                        String scrollStyle = event.getTransferInfo("scrollStyle");
                        if ("1".equals(scrollStyle)) {
                            toggle3dBtn.setVisibility(View.VISIBLE);
                            toggle3dBtn.setOnCheckedChangeListener((buttonView, isChecked) -> mMapController.show3D(isChecked));
                        }
                    });
                }
            }
        });
    }

    /**
     * Output of the last screenPoints call, handed to setPoints. It is reused and cleared on each
     * call.
     */
    List<MapPoint> pointss = new ArrayList<>();

    /**
     * Keeps the cached points that lie within altitude of the center, as measured by
     * Util.distance. With altitude 500, a point at distance 320 is kept and one at 800 is dropped.
     * entryMap is rebuilt for the kept points from mEntryMap.
     */
    private void screenPoints(List<MapPoint> points, double latitude, double longitude, double altitude) {//重新定位 第二次加载用屏幕点过滤
        pointss.clear();

        // Clearing here also drops the entry added by getDisCoverList, so the next filter forgets
        // it.
        entryMap.clear();
        for (int i = 0; i < points.size(); i++) {
            Double aDouble = new Double(Util.distance(latitude, longitude, points.get(i).lat, points.get(i).lng));
            if (aDouble <= altitude) {
                pointss.add(points.get(i));
                entryMap.put(points.get(i).type + "_" + points.get(i).id, mEntryMap.get(points.get(i).type + "_" + points.get(i).id));
            }
        }
    }

    private Map<String, Entry> mEntryMap = new HashMap<>();

    /**
     * Starts with the cache check. When no points are cached, the server command runs with the
     * center and distance, its entries become points, and the points are filtered and shown. The
     * list is then updated.
     */
    private void loadData(double latitude, double longitude, double altitude, int tape) {//本地搜索数据 告诉控制器加载
        isLoadData = false;
        if (mpoints.size() > 0) {
            screenPoints(mpoints, latitude, longitude, altitude);
            mMapController.setPoints(1, pointss);
            isLoadData = true;
            initList();
        } else {
            // Locale.US keeps the decimal point. Latitude 52.5200066, longitude 13.404954 and
            // altitude 1500.7 give "52.520007,13.404954,1500", since six fraction digits are kept
            // and intValue truncates.
            DecimalFormat decimalFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
            String QB = decimalFormat.format(latitude) + "," + decimalFormat.format(longitude) + "," + new Double(altitude).intValue();
            List<NameValue> addition = NameValue.list();
            addition.add(new NameValue("type", "1"));
            // The count comes from the event when it has loaded, and is null otherwise. The extra
            // pair sends type=1 with the request.
            EventProxy.getInstance().command(eventId, "localERA_MATH", QB, null, null, event != null ? event.getQBCount() : null, true, addition, new CommandCallback() {
                @Override
                public void callback() {
                    // The map is cleared before the result check, so a failed call also empties
                    // it.
                    mEntryMap.clear();
                    if (ret == 1 && mActivity != null) {
                        // For a pet event allList is refilled in place. Otherwise it is replaced
                        // by the list getAll returns.
                        if (event != null && event.isMyPet()) {
                            allList.clear();
                            allList.addAll(getAll());
                        } else {
                            allList = getAll();
                        }
                        if (allList != null && allList.size() > 0) {
                            final List<MapPoint> points = new ArrayList<>();

                            for (Entry entryin : allList) {
                                // Only chats, events and photos become markers. Other kinds stay
                                // in allList for the search buttons.
                                if (entryin instanceof Chat || entryin instanceof Event || entryin instanceof Photo) {
                                    MapPoint point = new MapPoint();
                                    point.id = entryin.getId();
                                    point.title = entryin.getTitle();
                                    point.descripteion = entryin.getContent();
                                    point.lat = entryin.getLat();
                                    point.lng = entryin.getLng();
                                    // The item type becomes both the marker type and the key
                                    // prefix, so the tap and popup lookups find this entry.
                                    point.type = entryin.getItemType();

                                    if (entryin instanceof Chat) {

                                        point.memo = ((Chat) entryin).ExtraInfo;

                                        point.radius = ((Chat) entryin).Radius;
                                        point.ectryType = ((Chat) entryin).Type;
                                        point.ectrySubType = ((Chat) entryin).SubType;
                                        point.fileUrl = ((Chat) entryin).FileUrl;
                                    } else if (entryin instanceof Event) {
                                        point.ectryType = ((Event) entryin).Type;
                                        point.fileUrl = ((Event) entryin).HostPhotoUrl;
                                    }

                                    point.style = style;
                                    points.add(point);
                                    mEntryMap.put(entryin.getItemType() + "_" + entryin.getId(), entryin);
                                }
                            }
                            // Points are appended to mpoints on the UI thread and shown through
                            // the local filter. Later camera moves then use the local filter
                            // instead of refetching.
                            if (mActivity != null) {
                                mActivity.runOnUiThread(() -> {
                                    if (style == 6) {
                                        if (tape == 1) {
                                            mMapController.setInitialRange(19);
                                        }
                                    }
                                    mpoints.addAll(points);
                                    screenPoints(mpoints, latitude, longitude, altitude);
                                    mMapController.setPoints(1, pointss);
                                    initList();
                                });
                            }
                        }
                    }
                    // Set on every callback, success or not. It may run before the posted UI work
                    // has filtered and shown the new points.
                    isLoadData = true;
                }
            });
        }
    }

    /**
     * Only stores the flag. configAds reads it when the event arrives.
     */
    @Override
    public void setAdsVisible(boolean adsVisible) {
        isADSVisible = adsVisible;
    }

    /**
     * Needs event to be set, which loadEvent ensures. Each container is shown and filled with ads
     * when the event enables it, and hidden otherwise. Nothing happens when ads were turned off.
     */
    private void configAds() {
        if (isADSVisible) {
            mActivity.runOnUiThread(() -> {
                if (event.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }

                if (event.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The list button opens the search screen with the event's itext value. When listToggle is not
     * "1", the whole card is hidden.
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
                SearchActivity.search(mActivity, getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, true);
            });
        } else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    private void getDisCoverList() {
        String location = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(location, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                if (ret == 1 && events.size() > 0) {
                    Event entry = events.get(0);
                    final List<MapPoint> points = new ArrayList<>();
                    MapPoint point = new MapPoint();
                    point.id = entry.getId();
                    point.title = entry.getTitle();
                    point.descripteion = entry.getContent();
                    point.lat = entry.getLat();
                    point.lng = entry.getLng();
                    point.type = entry.getItemType();

                    point.style = style;
                    points.add(point);

                    // Registered in entryMap so a tap or the popup can resolve the new marker.
                    entryMap.put(entry.getItemType() + "_" + entry.getId(), entry);

                    if (mActivity != null) {
                        mActivity.runOnUiThread(() -> {
                            if (style == 6) {
                                list.clear();
                                list.add(entry);

                                EventBus.getBus().post(new SetListDataEvent(eventId, list));
                            }
                            mMapController.setPoint(point);
                            mMapController.setInitialRange(19);
                        });
                    }
                }
            }
        });
    }

    private List<Entry> data;
    int kMenuStyle = 0;
    int kMenuMenuStyle = 0;

    /**
     * kMenuStyle and kMenuMenuStyle are parsed as integers, and a value that is not a number
     * throws. When kMenuStyle is missing, both keep their earlier values. The category event's
     * command then runs, and its entries fill a new CategoryView added to the slide layout.
     */
    private void configMapKmenu(Event event, long id, boolean isUsingCache) {
        if (event.hasTransferInfo("kMenuStyle")) {
            if (event.hasTransferInfo("kMenuMenuStyle")) {
                kMenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
            } else {
                kMenuMenuStyle = 0;
            }
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        }
        EventProxy.getInstance().command(id, ":", null, null, isUsingCache, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            data = getAll();
                            kMenuView = new CategoryView(mActivity);
                            kMenuView.setStyle(kMenuStyle);
                            View contentView = kMenuView.getContentView();
                            kMenuView.setData(data);
                            kMenuView.setKmenuMenuStyle(kMenuMenuStyle);
                            kMenuView.setCount(count);
                            kMenuView.setHOrientation(true);
                            contentView = kMenuView.getContentView();
                            // A new menu view is appended on every call. loadKmenu's categoryId
                            // check limits this to one call per fragment.
                            mlayoutView.addView(contentView);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the search bar at most once, because searchView is set on the first build. While the
     * flag is off, each call just hides the container.
     */
    private void configSearch() {
        if (searchView == null) {
            if (isSearchTextShow) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(mActivity);
                View searchContentView = searchView.getContentView();
                searchContentView.setBackgroundResource(android.R.color.transparent);
                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void changedCallback(String text) {

                    }

                    @Override
                    public void textCallback(String text) {

                    }

                    // The mic path passes the filtered entries to voice search. A plain tap opens
                    // text search without them.
                    @Override
                    public void clickCallback(boolean micClick) {
                        List<Entry> list = new ArrayList<>();
                        for (Entry entry : allList) {
                            if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo
                                    || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                                list.add(entry);
                            }
                        }
                        if (micClick) {
                            SearchActivity.speech(mActivity, getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, list);
                        } else {
                            SearchActivity.search(mActivity, getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, true);
                        }
                    }
                });
                searchContainer.addView(searchContentView);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    /**
     * Lets the controller save its state into the same bundle that onCreateView later passes to
     * getMapView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    /**
     * Pager visibility resumes or pauses the map. The value is kept so a map that finishes loading
     * later can resume itself.
     */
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

    @Override
    public void onPause() {
        super.onPause();
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    /**
     * The map and bottom bar are torn down and the bus subscription from onCreate is dropped
     * before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }

        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    /**
     * Forwards results so the speech helper can deliver recognized text to its callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSpeechRecognizeHelper != null) {
            mSpeechRecognizeHelper.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * collectId must hold a number, or Long.valueOf throws. The collect event's ICMD, or ":", is
     * run, and each result is marked DROP and moved to the saved monster position. Only Type 81
     * chats with positive Points are kept.
     */
    private void getforsellEntryLists(Event specialEventInner) {
        long eventItemId = Long.valueOf(specialEventInner.getTransferInfo("collectId"));
        EventProxy.getInstance().getEvent(eventItemId, new EventCallback() {
            @Override
            public void callback(Event event1) {
                if (ret == 1 && event1 != null) {
                    String actionCmd1 = ":";
                    if (event1.hasTransferInfo("ICMD")) {
                        actionCmd1 = event1.getTransferInfo("ICMD");
                    }
                    EventProxy.getInstance().command(event1.ID, actionCmd1, null, null, null, 20, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && mActivity != null) {
                                mActivity.runOnUiThread(() -> {
                                    entryLists.clear();
                                    List<Entry> allList = getAll();
                                    for (int i = 0; i < allList.size(); i++) {
                                        // Every entry in the result is cast to Chat, so another
                                        // kind of entry throws ClassCastException.
                                        Chat chat = (Chat) allList.get(i);
                                        chat.setTag_Action("DROP");
                                        chat.Lat = monsterDownlat;
                                        chat.Log = lnmonsterDownlng;
                                        if (chat.Points > 0 && chat.Type == 81) {
                                            entryLists.add(chat);
                                        }
                                    }
                                    // No eligible chat shows a dialog with the event's dropMsg, or
                                    // an empty message. Otherwise the floating list opens with the
                                    // kept chats.
                                    if (entryLists.size() == 0) {
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setMessage(event1.hasTransferInfo("dropMsg") ? event1.getTransferInfo("dropMsg") : "")
                                                .setPositiveButton(getString(R.string.sure), null).show();
                                    } else {
                                        EventBus.getBus().post(new SetFloatListVisibleEvent(true));//初始化listview
                                        EventBus.getBus().post(new SetListDataEvent(eventId, entryLists));
                                    }

                                });
                            }
                        }
                    });
                }
            }
        });
    }
}
