/*
 * Splits one channel's screen into an upper pane, a lower pane and a floating pane, and fills each
 * with child fragments chosen from the channel event fetched through EventProxy, with ad strips
 * above, between and below them. A newInstance factory sets the fields. onViewCreated then fetches
 * the channel, and configLayout picks the panes by flag. In map or chat mode it fetches the event
 * again for each pane; in the default mode it reads style keys from the channel's transfer info.
 * Ads are rebuilt on orientation changes once the channel is known. From onCreate to onDestroy the
 * fragment listens on the shared bus for float-pane visibility and voice clicks.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.livebot.TranslateFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.Util;
import com.garmeren.module.gram.Gram1Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SplitChannelFragment extends Fragment {
    /**
     * Channel id used for every fetch and command here, and compared with the on-screen event in
     * checkIsShown.
     */
    private Long mChannelId;
    /**
     * Enclosing fragment, set only by the first factory; the kMenuChannelMenuStyle 4 branch of
     * configLayout reads its current event, so that branch needs this factory.
     */
    private EventFragment mUpperFragment;
    /**
     * Fallback command handed to the map fragment when the channel's iCMD is empty; only the first
     * factory sets it.
     */
    private String command;
    /**
     * Created only in the style 4 branch of configLayout; until then checkIsShown does nothing.
     */
    private EntryPagerFragment entryPagerFragment;
    private Fragment sectionFragment;
    /**
     * Upper and lower panes of map or chat mode; whenClickVoice replaces currentFragment2, and
     * onActivityResult forwards to it.
     */
    private Fragment currentFragment1;
    private Fragment currentFragment2;
    private LinearLayout upDownLayout;
    private ViewGroup upContainer;
    private ViewGroup downContainer;
    private ViewGroup floatContainer;
    private AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment;
    private MapChannelFragment mapChannelFragment;
    /**
     * Values of flag that select map or chat mode; any other value, including the default 100,
     * takes the style-driven branch of configLayout.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;

    private Activity mActivity;
    /**
     * Set once the first fetch succeeds; configAds and every branch of configLayout read it.
     */
    private Event mChannel;
    private String name;
    private Long roomId;
    /**
     * Stays -1 unless the channel carries an integer kMenuChannelMenuStyle; 4 selects the pager
     * layout and also changes container sizing in onConfigurationChanged.
     */
    private int kmenuChannelStyle = -1;
    private LinearLayout topAd;
    private LinearLayout centerAd;
    private LinearLayout bottomAd;
    private AdsProxy adsProxy;
    private Event mEvent;
    private int flag = 100;
    private Long followingId;
    /**
     * Parsed from the channel's rank key and passed to the translate and speech fragments; 0 when
     * the key is absent.
     */
    int rank = 0;
    /**
     * Parsed from the channel's Style key, else -1; 6 selects the list-and-map, speech or section
     * layouts.
     */
    int style = -1;

    /**
     * Builds the style-driven variant: flag stays 100. The values go straight into fields, not the
     * argument bundle, so a fragment rebuilt by the system from saved state has them null.
     */
    public static SplitChannelFragment newInstance(Activity mActivity, Long mChannelId, String command, EventFragment fragment) {
        SplitChannelFragment splitChannelFragment = new SplitChannelFragment();
        splitChannelFragment.mActivity = mActivity;
        splitChannelFragment.mChannelId = mChannelId;
        splitChannelFragment.command = command;
        splitChannelFragment.mUpperFragment = fragment;
        return splitChannelFragment;
    }

    /**
     * Builds the map or chat variant, with flag FROM_MAP or FROM_CHAT; followingId later goes to
     * CardFragment and GramPostFragment. The bundle is empty, and mUpperFragment and command stay
     * null.
     */
    public static SplitChannelFragment newInstance(Activity mActivity, Long mChannelId, String name, int flag, long followingId) {
        Bundle args = new Bundle();
        SplitChannelFragment splitChannelFragment = new SplitChannelFragment();
        splitChannelFragment.setArguments(args);
        splitChannelFragment.mActivity = mActivity;
        splitChannelFragment.mChannelId = mChannelId;
        splitChannelFragment.name = name;
        splitChannelFragment.flag = flag;
        splitChannelFragment.followingId = followingId;
        return splitChannelFragment;
    }

    /**
     * Tells the pager whether this channel is the one on screen by comparing ids; current and its
     * ID must be non-null.
     */
    public void checkIsShown(Event current) {
        if (entryPagerFragment != null) {
            entryPagerFragment.setShowOnScreen(current.ID.longValue() == mChannelId.longValue());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the Subscribe methods can fire at any
        // point in between.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up the containers; they are filled later, after the channel fetch in
        // onViewCreated.
        View view = inflater.inflate(R.layout.fragment_split_channel, container, false);
        upDownLayout = (LinearLayout) view.findViewById(R.id.up_down_layout);
        upContainer = (ViewGroup) view.findViewById(R.id.up_fragment_container);
        downContainer = (ViewGroup) view.findViewById(R.id.down_fragment_container);
        floatContainer = (ViewGroup) view.findViewById(R.id.float_fragment_container);
        topAd = (LinearLayout) view.findViewById(R.id.ad_top_container);
        centerAd = (LinearLayout) view.findViewById(R.id.ad_center_container);
        bottomAd = (LinearLayout) view.findViewById(R.id.ad_bottom_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout depends on the channel event, so nothing is added to the containers until
        // this fetch succeeds. If it fails, returns null, or mActivity was never set, the view
        // stays empty. A page that the user left before the channel came builds nothing.
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    if (mActivity != null) {
                        mChannel = event;
                        // configLayout touches views and commits fragment transactions, so it runs
                        // on the UI thread. isAdded is checked there because getResources and
                        // getChildFragmentManager fail on a detached fragment.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    configLayout();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Matches the sizing configLayout applies: with style 4, landscape sets the panes side by
        // side with weights 0.3 and 0.5, and portrait stacks them as equal halves. Other styles
        // only flip the orientation and keep their weights.
        if (kmenuChannelStyle == 4) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }
        // 横竖切换广告
        if (mChannel != null)
            configAds(newConfig.orientation);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so that no bus event reaches the fragment while it is being
        // torn down.
        EventBus.getBus().unregister(this);
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }
    /**
     * In the style 4 branch, for one app name only, the first configLayout on this instance hides
     * the upper pane and a later one shows it; the lower list's up click also shows it.
     */
    boolean isFirst = true;
    /**
     * Empties and hides all three strips first, so repeated calls after rotation don't stack ads,
     * then re-inserts per the channel's flags. Middle ads go to the center strip in portrait and
     * to the top strip in landscape, where the panes sit side by side.
     */
    private void configAds(final int orient) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topAd.removeAllViews();
                centerAd.removeAllViews();
                bottomAd.removeAllViews();
                topAd.setVisibility(View.GONE);
                centerAd.setVisibility(View.GONE);
                bottomAd.setVisibility(View.GONE);
                if (mChannel.isTopAdsVisible()) {
                    topAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, topAd, 2);
                }
                if (mChannel.isBottomAdsVisible()) {
                    bottomAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, bottomAd, 2);
                }

                if (mChannel.isMidAdsVisible()) {
                    if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                        topAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(mActivity, topAd, 2);
                    } else {
                        centerAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(mActivity, centerAd, 2);
                    }
                }
            }
        });
    }

    private void configLayout() {
        // Ads come first, using the current orientation, before the panes are chosen.
        configAds(getResources().getConfiguration().orientation);
        // 判断显示哪些
        switch (flag) {
            case FROM_MAP:
            case FROM_CHAT:
                configUpContainner();
                configUnderContainner();
                floatContainer.setVisibility(View.GONE);
                break;
            default:
                // Non-integer values for Style or kMenuChannelMenuStyle are ignored and leave the
                // -1 defaults. The branches below are tried in order: style 4, then Style 6, then
                // the rest.
                if (mChannel.hasTransferInfo("Style")) {
                    String mStyleString = mChannel.getTransferInfo("Style");
                    if (Util.isInteger(mStyleString)) {
                        style = Integer.parseInt(mStyleString);
                    }
                }
                if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
                    String kmenuChannelStyleString = mChannel.getTransferInfo("kMenuChannelMenuStyle");
                    if (Util.isInteger(kmenuChannelStyleString)) {
                        kmenuChannelStyle = Integer.parseInt(kmenuChannelStyleString);
                    }
                }
                if (kmenuChannelStyle == 4) {
                    entryPagerFragment = EntryPagerFragment.newInstance(mChannelId, true);
                    if (AppConfiguration.get().APP.equals("mevuetv")) {
                        if (isFirst) {
                            upContainer.setVisibility(View.GONE);
                            isFirst = false;
                        } else {
                            upContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                        downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                        upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                        downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                        upDownLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    // mUpperFragment must be set here, so this branch needs the first factory; the
                    // pager starts visible only when this channel is the current one.
                    Event event = mUpperFragment.getCurrentEvent();
                    entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId.longValue());
                    // adId falls back to 0 and adStyle to 4 when the key is missing or not
                    // numeric; for example, an adStyle of "x" leaves 4.
                    Long adId = 0L;
                    if (mChannel.hasTransferInfo("adId")) {
                        String adIdString = mChannel.getTransferInfo("adId");
                        if (Util.isLong(adIdString)) {
                            adId = Long.parseLong(adIdString);
                        }
                    }
                    int adStyle = 4;
                    if (mChannel.hasTransferInfo("adStyle")) {
                        String adStyleString = mChannel.getTransferInfo("adStyle");
                        if (Util.isInteger(adStyleString)) {
                            adStyle = Integer.parseInt(adStyleString);
                        }
                    }
                    RoomSquqreContentFragment kMenuChannelFragment = RoomSquqreContentFragment.getInstance(mChannelId, adId, adStyle);
                    // commitAllowingStateLoss lets this commit, which comes after an async fetch,
                    // go through even if the activity already saved its state, where a plain
                    // commit would throw.
                    getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, entryPagerFragment, "up")
                            .add(R.id.down_fragment_container, kMenuChannelFragment, "down")
                            .show(entryPagerFragment)
                            .show(kMenuChannelFragment)
                            .commitAllowingStateLoss();
                    floatContainer.setVisibility(View.GONE);
                    // The lower list's up click reveals the upper pane, including after isFirst
                    // hid it.
                    kMenuChannelFragment.setUpOnClickListener(new RoomSquqreContentFragment.UpOnClickListener() {
                        @Override
                        public void upOnListener(boolean isUp) {
                            upContainer.setVisibility(View.VISIBLE);
                        }
                    });
                    loadKMenuChannel();
                } else if (style == 6) {
                    // List above and map below. iRadius must parse as a double or parseDouble
                    // throws. iText's presence picks the search label but its content is not
                    // passed.
                    if (mChannel.hasTransferInfo("iRadius")) {
                        EntryListFragment entryListFragment = EntryListFragment.newInstance(mChannel);
                        Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                        String iCMD = mChannel.getTransferInfo("iCMD");
                        String iText = mChannel.getTransferInfo("iText");
                        mapChannelFragment = MapChannelFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, style,
                                TextUtils.isEmpty(iCMD) ? command : iCMD
                                , TextUtils.isEmpty(iText) ? "" : getResources().getString(R.string.search));
                        mapChannelFragment.setAdsVisible(false);
                        getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, entryListFragment, "up")
                                .add(R.id.down_fragment_container, mapChannelFragment, "down")
                                .show(entryListFragment)
                                .show(mapChannelFragment)
                                .commitAllowingStateLoss();
                        floatContainer.setVisibility(View.GONE);
                    } else if (mChannel.StartUp == 1) {
                        if (mChannel.hasTransferInfo("rank")) {
                            rank = Integer.parseInt(mChannel.getTransferInfo("rank"));
                        }
                        TranslateFragment translateFragment = TranslateFragment.newInstance(rank);
                        automaticSpeechRecognitionFragment = AutomaticSpeechRecognitionFragment.newInstance(mChannel.ID, rank);
                        getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, translateFragment, "up")
                                .add(R.id.down_fragment_container, automaticSpeechRecognitionFragment, "down")
                                .show(translateFragment)
                                .show(automaticSpeechRecognitionFragment)
                                .commitAllowingStateLoss();
                        floatContainer.setVisibility(View.GONE);
                    } else {
                        // Without radius or StartUp, only a section list fills the lower pane, and
                        // the upper and float panes are hidden.
                        upContainer.setVisibility(View.GONE);
                        floatContainer.setVisibility(View.GONE);
                        SectionFragment sectionFragment = SectionFragment.getInstance(mChannelId, null);
                        sectionFragment.setAdsVisible(false);
                        getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, sectionFragment, "down")
                                .show(sectionFragment)
                                .commitAllowingStateLoss();
                        return;
                    }

                } else {
                    // Here the list goes to the float pane over the map, and whenCloseFloatList
                    // toggles it later; without iRadius this branch adds no fragments.
                    if (mChannel.hasTransferInfo("iRadius")) {
                        upContainer.setVisibility(View.GONE);
                        floatContainer.setVisibility(View.GONE);
                        EntryListFragment entryListFragment = EntryListFragment.newInstance(mChannel);
                        Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                        String iCMD = mChannel.getTransferInfo("iCMD");
                        String iText = mChannel.getTransferInfo("iText");
                        mapChannelFragment = MapChannelFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, style,
                                TextUtils.isEmpty(iCMD) ? command : iCMD
                                , TextUtils.isEmpty(iText) ? "" : getResources().getString(R.string.search));
                        mapChannelFragment.setAdsVisible(false);
                        getChildFragmentManager().beginTransaction().add(R.id.float_fragment_container, entryListFragment, "float")
                                .add(R.id.down_fragment_container, mapChannelFragment, "down")
                                .show(entryListFragment)
                                .show(mapChannelFragment)
                                .commitAllowingStateLoss();
                    }
                }
        }
    }

    /**
     * Sends the ":" command to the channel id stored under kMenuChannel. On success it posts the
     * callback's getAll() entries, tagged with this channel's id; on failure or a non-numeric id
     * it posts an empty list. Each post waits one second on the lower container's handler, which
     * also runs it on the UI thread. A subscriber not yet registered when it fires misses it,
     * since the bus keeps no past events.
     */
    private void loadKMenuChannel() {
        String kMenuChannel = mChannel.getTransferInfo("kMenuChannel");
        if (Util.isLong(kMenuChannel)) {
            Long kMenuChannelId = Long.parseLong(kMenuChannel);
            EventProxy.getInstance().command(kMenuChannelId, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // After the fragment lost its activity nothing is posted, not even the empty
                    // list.
                    if (mActivity != null) {
                        if (ret == 1) {
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new SetListDataEvent(mChannelId, getAll()));
                                }
                            }, 1000);
                        } else {
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Entry>()));
                                }
                            }, 1000);
                        }
                    }

                }
            });
        } else {
            downContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Entry>()));
                }
            }, 1000);
        }
    }

    @Subscribe
    public void whenCloseFloatList(SetFloatListVisibleEvent event) {
        // The float pane has children only in the iRadius branch of configLayout, so other layouts
        // keep it hidden whatever the event says.
        if (floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(event.isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each child that exists gets every result, so each must filter by requestCode itself.
        if (automaticSpeechRecognitionFragment != null) {
            automaticSpeechRecognitionFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (currentFragment2 != null) {
            currentFragment2.onActivityResult(requestCode, resultCode, data);
        }
        if (mapChannelFragment != null) {
            mapChannelFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the event, then sends ":" with an at string of latitude, longitude and radius, for
     * example "1.5,2.5,100", plus the event's QB count. Only after that command succeeds is the
     * upper pane chosen: in map mode a card list when chats is non-empty, else a map; in chat mode
     * a card list for followingId.
     */
    private void configUpContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // As in onViewCreated, a failed fetch or a missing event leaves the pane empty.
                if (ret != 1 || event == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String at = event.getLat() + "," + event.getLng() + "," + event.Radius;
                        EventProxy.getInstance().command(mChannelId, ":", at, null, null, event.getQBCount(), true, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1 && mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (flag == FROM_MAP) {
                                                if (chats.size() > 0) {
                                                    currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, 0l, 0);
                                                } else {
                                                    currentFragment1 = MapFragment.newInstance(mChannelId);
                                                }
                                            } else if (flag == FROM_CHAT) {
                                                currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, followingId, 1);
                                            }
                                            // Added without a tag, unlike the style-driven
                                            // layouts; currentFragment1 is the only reference to
                                            // it.
                                            getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, currentFragment1)
                                                    .show(currentFragment1)
                                                    .commitAllowingStateLoss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Picks the lower pane. In map mode it compares the app's stored location with the event's. A
     * GramPostFragment comes when postStyle is "1" and the distance is at most 0.2 or the event
     * rank is 205; otherwise it is a comment sender. Chat mode always gets GramPostFragment mode
     * 1.
     */
    private void configUnderContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The map pane reads the event's place; the chat pane does without it.
                if (flag == FROM_MAP && (ret != 1 || event == null)) {
                    return;
                }
                // Kept for whenClickVoice's following id; in chat mode it can be null when the
                // fetch failed, since only map mode returns early.
                mEvent = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flag == FROM_MAP) {
                            // Util.distance gets both coordinate pairs, the app's first and the
                            // event's second; its result is compared against 0.2 below.
                            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, event.getLat(), event.getLng());
                            if (!TextUtils.isEmpty(AppConfiguration.get().postStyle)
                                    && Integer.parseInt(AppConfiguration.get().postStyle) == 1
                                    && (distance <= 0.2 || mEvent.Rank == 205)) {
                                currentFragment2 = GramPostFragment.newInstance(mChannelId, 0, followingId);
                            } else {
                                currentFragment2 = SendCommentsFragment.newInstance(mChannelId, 0);
                            }
                        } else if (flag == FROM_CHAT) {
                            currentFragment2 = GramPostFragment.newInstance(mChannelId, 1, followingId);
                        }
                        getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, currentFragment2)
                                .show(currentFragment2)
                                .commitAllowingStateLoss();
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenClickVoice(Gram1Event event) {
        // Swaps the lower pane for GramPostFragment mode 0 in one transaction. It expects map or
        // chat mode with currentFragment2 and mEvent already set. Updating currentFragment2 lets
        // the next voice click and onActivityResult target the new pane.
        Fragment fragment = GramPostFragment.newInstance(mChannelId, 0, mEvent.getFollowingId());
        getChildFragmentManager().beginTransaction().remove(currentFragment2).add(R.id.down_fragment_container, fragment)
                .show(fragment)
                .commitAllowingStateLoss();
        currentFragment2 = fragment;
    }
}
