/*
 * Displays one channel, fetched by id, in one of two split layouts chosen from the channel's
 * transfer info: an entry pager above a section list (menu style 4), or a floating entry list over
 * a station map when broadcasting. A newInstance overload stores the id, command and mode;
 * onViewCreated fetches the channel asynchronously, and its callback runs configLayout on the UI
 * thread to place ads, parse the style values and add child fragments. In style 4,
 * loadKMenuChannel then pushes list data to the children over the event bus. The fragment stays
 * registered on the bus from onCreate to onDestroy to receive float-list visibility events, and
 * orientation changes re-weight the panes and rebuild the ads.
 */
package com.garmeren.module.ibaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.EntryListFragment;
import com.garmeren.android.fragments.EntryPagerFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class StationMapChannelFragment extends Fragment {
    private ViewGroup upContainer;
    private ViewGroup downContainer;

    private LinearLayout topAd;
    private LinearLayout bottomAd;
    private LinearLayout centerAd;

    /**
     * Id of the channel to fetch and show; it is also the key of every SetListDataEvent posted
     * here and the value checkIsShown compares against.
     */
    private Long mChannelId;
    private Event mEvent;
    /**
     * Channel returned by the fetch in onViewCreated, null until then; configAds and configLayout
     * read it without a null check, so they must run only after it is set.
     */
    private Event mChannel;
    private Activity mActivity;
    private EntryPagerFragment entryPagerFragment;
    /**
     * Set only by the newInstance overload that takes an EventFragment; the style-4 branch of
     * configLayout calls it when not broadcasting, so that combination needs this overload.
     */
    private EventFragment mUpperFragment;
    private ViewGroup floatContainer;
    private Long roomId;
    private LinearLayout upDownLayout;
    /**
     * Parsed from the kMenuChannelMenuStyle transfer entry and left at -1 when the entry is absent
     * or not an integer; the value 4 selects the pager-over-section layout in both configLayout
     * and onConfigurationChanged.
     */
    private int kmenuChannelStyle = -1;
    private Fragment currentFragment1, currentFragment2;
    /**
     * Search command handed to the map fragment in the broadcasting layout.
     */
    private String command;
    private boolean isBroadcasting;
    private AdsProxy adsProxy;
    private int flag = 100;
    private String name;
    private AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment;
    private MapChannelforStationFragment mapChannelFragment;
    private Fragment sectionFragment;


    /**
     * Creates the non-broadcasting variant, whose pager visibility follows the upper fragment's
     * current event.
     */
    public static StationMapChannelFragment newInstance(Long eventId, String command, EventFragment fragment) {
        StationMapChannelFragment instance = new StationMapChannelFragment();
        instance.mChannelId = eventId;
        instance.command = command;
        instance.mUpperFragment = fragment;
        return instance;
    }

    /**
     * Creates a variant with no upper fragment: with style 4 the pager is then shown only if
     * isBroadcasting is true, and with any other style only a broadcasting instance gets the
     * list-over-map layout.
     */
    public static StationMapChannelFragment newInstance(Long eventId, String command, boolean isBroadcasting) {
        StationMapChannelFragment instance = new StationMapChannelFragment();
        instance.mChannelId = eventId;
        instance.command = command;
        instance.isBroadcasting = isBroadcasting;
        return instance;
    }

    /**
     * Shows the pager only when the given event is this channel: event id 7 with mChannelId 7
     * gives true, and 8 gives false; before configLayout creates the pager the call does nothing.
     */
    public void checkIsShown(Event event) {
        if (entryPagerFragment != null) {
            entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() replaces the value set in onAttach; mActivity is later used to return to
        // the UI thread from network callbacks.
        mActivity = getActivity();
        // Registration is undone in onDestroy, so whenCloseFloatList receives events from creation
        // until destruction.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_split_channel, container, false);

        upDownLayout = (LinearLayout) rootView.findViewById(R.id.up_down_layout);
        upContainer = (ViewGroup) rootView.findViewById(R.id.up_fragment_container);
        downContainer = (ViewGroup) rootView.findViewById(R.id.down_fragment_container);
        floatContainer = (ViewGroup) rootView.findViewById(R.id.float_fragment_container);

        topAd = (LinearLayout) rootView.findViewById(R.id.ad_top_container);
        centerAd = (LinearLayout) rootView.findViewById(R.id.ad_center_container);
        bottomAd = (LinearLayout) rootView.findViewById(R.id.ad_bottom_container);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout is built only from this callback, so the containers stay empty until the
        // fetch returns.
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Only a successful result builds the layout, and only while the fragment is still
                // added when it runs (the user may have left before the channel came); on failure
                // the view stays empty with no retry.
                if (ret == 1 && event != null && mActivity != null) {
                    mChannel = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                configLayout();
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Mirrors the weights configLayout applies for style 4: in landscape the panes sit side by
        // side with weights 0.3 and 0.5, and in portrait they stack with equal weights of 0.5;
        // other styles only flip the orientation.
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
        // Rebuilds ads for the new orientation because the mid ad moves between the center and top
        // containers; before the channel loads there are none, and configLayout places them then.
        if (mChannel != null)
            configAds(newConfig.orientation);
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }


    /**
     * Rebuilds every ad slot from scratch: each container is emptied and hidden first, so repeated
     * calls, as on each orientation change, do not stack ads, and then each flag the channel
     * enables reveals its slot. In landscape with both the top and mid flags set, topAd receives
     * two inserted ads and centerAd stays hidden.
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

                // in landscape the mid ad goes to the top container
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

    int rank = 0;
    /**
     * Value of the Style transfer entry, or -1 if it is absent or not an integer; the broadcasting
     * branch passes this field, not its same-named locals, to the map fragment.
     */
    int style = -1;

    /**
     * Runs on the UI thread once the channel has loaded and the fragment is still added. It places
     * the ads, reads both style values, then builds the pager-over-section split for menu style 4
     * or, when broadcasting, the list-over-map split; any other combination adds no child
     * fragments.
     */
    private void configLayout() {
        int orient = getResources().getConfiguration().orientation;
        configAds(orient);
        if (mChannel.hasTransferInfo("Style")) {
            String sty = mChannel.getTransferInfo("Style");
            if (Util.isInteger(sty)) {
                style = Integer.parseInt(sty);
            }
        }

        if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
            // This local String shadows the int field, so the field keeps the Style value.
            String style = mChannel.getTransferInfo("kMenuChannelMenuStyle");
            if (Util.isInteger(style)) {
                kmenuChannelStyle = Integer.parseInt(style);
            }
        }

        if (kmenuChannelStyle == 4) {
            entryPagerFragment = EntryPagerFragment.newInstance(mChannelId);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
            // When broadcasting the pager is always on screen; otherwise it is visible only if the
            // upper fragment currently shows this channel, which needs mUpperFragment to be
            // non-null.
            if (isBroadcasting) {
                entryPagerFragment.setShowOnScreen(true);
            } else {
                Event event = mUpperFragment.getCurrentEvent();
                entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId.longValue());
            }
            SectionFragment sectionFragment = SectionFragment.getInstance(mChannelId, null);
            sectionFragment.setShouldNotifyContentList(true);
            sectionFragment.setAdsVisible(false);
            sectionFragment.setOffsetWeight(-1);
            // commitAllowingStateLoss lets the commit go through even if state was saved before
            // the asynchronous fetch returned; the transaction itself runs later, so the children
            // are not yet attached on the next line.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.up_fragment_container, entryPagerFragment, "up")
                    .add(R.id.down_fragment_container, sectionFragment, "down")
                    .show(entryPagerFragment)
                    .show(sectionFragment)
                    .commitAllowingStateLoss();
            floatContainer.setVisibility(View.GONE);
            // Fills the lower section list with data once the child fragments have been added.
            loadKMenuChannel();
        } else if (isBroadcasting) {
            upContainer.setVisibility(View.GONE);
            floatContainer.setVisibility(View.GONE);
            Fragment listFragment = EntryListFragment.newInstance(mChannel);
            // Search radius for the map fragment, fixed at 160000.
            Double radius = Double.parseDouble("160000");
            String style = "";
            // An iText value is used only to test for emptiness: a non-empty value switches
            // commandType to the localized search string, and otherwise commandType stays empty.
            if (mChannel.hasTransferInfo("iText")) {
                style = mChannel.getTransferInfo("iText");
            }
            String setSearchText = "";
            if (!TextUtils.isEmpty(setSearchText)) {
                command = setSearchText;
            }

            String commandType = "";
            if (!TextUtils.isEmpty(style)) {
                commandType = getResources().getString(R.string.search);
            }

            mapChannelFragment = MapChannelforStationFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, this.style, command,
                    commandType);
            mapChannelFragment.setAdsVisible(false);
            // The list goes into the float container, which was hidden above and reappears only
            // when a SetFloatListVisibleEvent asks for it.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.float_fragment_container, listFragment, "float")
                    .add(R.id.down_fragment_container, mapChannelFragment, "down")
                    .show(listFragment)
                    .show(mapChannelFragment)
                    .commitAllowingStateLoss();
        }
    }


    /**
     * Loads data for the channel named by the kMenuChannel transfer entry and delivers at most one
     * SetListDataEvent keyed by mChannelId: the command result on success, or an empty list on
     * failure or when the entry is not a long. Each post waits 1000 ms on downContainer, so it
     * runs on the UI thread after the asynchronous child commit in configLayout has had time to
     * execute.
     */
    private void loadKMenuChannel() {
        String kMenuChannel = mChannel.getTransferInfo("kMenuChannel");
        if (Util.isLong(kMenuChannel)) {
            Long id = Long.parseLong(kMenuChannel);
            EventProxy.getInstance().command(id, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // With no activity nothing is posted, and the section list receives no data.
                    if (mActivity != null) {
                        if (ret == 1) {
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // getAll() resolves to the enclosing CommandCallback and
                                    // supplies the entries the command loaded.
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
        if (floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(event.isVisible ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
}
