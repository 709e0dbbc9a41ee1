/*
 * Splits a channel screen into an upper, a lower and a floating container, plus top, center and
 * bottom ad slots, and fills them with child fragments chosen from a channel Event fetched by id.
 * newInstance sets plain fields, onCreate registers on the event bus and creates the AdsProxy, and
 * onCreateView binds the containers. After the channel arrives, configLayout builds the ads first
 * and then picks a fragment pairing, either from flag 0 or 1 or from the channel's
 * "kMenuChannelMenuStyle", "Style", "iRadius" and StartUp values. Rotation re-weights the
 * containers and rebuilds the ads. Bus events toggle the float list and swap the lower fragment,
 * and onDestroy undoes the registration and the ads.
 */
package com.garmeren.module.adrolling;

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
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.EntryListFragment;
import com.garmeren.android.fragments.EntryPagerFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.GramPostFragment;
import com.garmeren.android.fragments.MapFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.SendCommentsFragment;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.livebot.TranslateFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.gram.Gram1Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SplitChannelForAdsFragment extends Fragment {

    /**
     * Set only in the getEvent callback of onViewCreated; configAds returns early while it is
     * null, and configLayout runs only after it is set.
     */
    private Event mChannel;
    /**
     * Unboxed with longValue or intValue in checkIsShown and configLayout, so it must be non-null
     * before those run.
     */
    private Long mChannelId;
    /**
     * Set by configUnderContainner's callback; whenClickVoice ignores clicks until it is set.
     */
    private Event mEvent;
    /**
     * Stays -1 unless configLayout reads an integer "kMenuChannelMenuStyle"; the value 4 picks the
     * pager and section split, and onConfigurationChanged checks the same value to choose
     * container weights.
     */
    private int kmenuChannelStyle = -1;
    private EventFragment mUpperFragment;
    private Activity mActivity;
    /**
     * currentFragment1 is the upper child for flag 0 or 1; currentFragment2 is the lower one,
     * which whenClickVoice replaces and onActivityResult forwards to.
     */
    private Fragment currentFragment1;
    private Fragment currentFragment2;
    /**
     * Used as the map command when the channel's "iCMD" is empty.
     */
    private String command;

    private LinearLayout upDownLayout;
    private ViewGroup upContainer;
    private ViewGroup downContainer;
    private ViewGroup floatContainer;
    private LinearLayout topAd, centerAd, bottomAd;
    private Fragment sectionFragment;
    private EntryPagerFragment entryPagerFragment;
    private AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment;
    private String name;
    private Long followingId, roomId;
    private int flag = 100; //0 from map, 1 from chat
    private MapChannelForAdsFragment mapChannelFragment;
    /**
     * Created in onCreate, fills the ad slots in configAds and is destroyed in onDestroy.
     */
    private AdsProxy adsProxy;

    /**
     * Sets the upper fragment, which configLayout reads when kmenuChannelStyle is 4.
     */
    public static SplitChannelForAdsFragment newInstance(Activity activity, Long mChannelId, String command, EventFragment upperFragment) {
        SplitChannelForAdsFragment fragment = new SplitChannelForAdsFragment();
        fragment.mActivity = activity;
        fragment.mChannelId = mChannelId;
        fragment.command = command;
        fragment.mUpperFragment = upperFragment;
        return fragment;
    }

    /**
     * flag stays 100 unless passed, and any value other than 0 or 1 takes the style-driven branch
     * of configLayout.
     */
    public static SplitChannelForAdsFragment newInstance(Activity activity, Long channelId, String name, int flag,
                                                  long followingId) {
        Bundle args = new Bundle();
        SplitChannelForAdsFragment fragment = new SplitChannelForAdsFragment();
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.mChannelId = channelId;
        fragment.name = name;
        fragment.flag = flag;
        fragment.followingId = followingId;
        return fragment;
    }

    /**
     * Does nothing until the style 4 layout has created the pager. Both ids are compared by long
     * value, because == on two boxed Longs would compare references.
     */
    public void checkIsShown(Event event) {
        if (entryPagerFragment != null) {
            entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId.longValue());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the two @Subscribe methods receive
        // events for this whole span.
        EventBus.getBus().register(this);

        adsProxy = new AdsProxy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_channel, container, false);
        upDownLayout = view.findViewById(R.id.up_down_layout);
        upContainer = view.findViewById(R.id.up_fragment_container);
        downContainer = view.findViewById(R.id.down_fragment_container);
        floatContainer = view.findViewById(R.id.float_fragment_container);

        topAd = view.findViewById(R.id.ad_top_container);
        centerAd = view.findViewById(R.id.ad_center_container);
        bottomAd = view.findViewById(R.id.ad_bottom_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The channel's transfer info decides the whole layout. The callback may run off the UI
        // thread, so configLayout is posted with runOnUiThread. It is skipped when ret is not 1,
        // when the event is null, when mActivity is null or when the fragment is no longer added
        // by the time it runs (the user left before the channel came).
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && mActivity != null) {
                    mChannel = event;
                    mActivity.runOnUiThread (new Runnable() {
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

        // Style 4 uses the same weights configLayout set: 0.3 and 0.5 side by side in landscape,
        // 0.5 and 0.5 stacked in portrait. Other styles keep their weights and only flip the
        // orientation.
        if(kmenuChannelStyle == 4) {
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
        // Ads are rebuilt because the mid ad moves between the center slot and the top slot with
        // the orientation.
        configAds(newConfig.orientation);

    }

    @Override
    public void onDestroy() {
        // Unregistered before the proxy is destroyed and before super, so no bus event reaches the
        // fragment while it is being torn down.
        EventBus.getBus().unregister(this);
        if(adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    private void configAds(int orient) {
        // the channel may not be loaded yet, e.g. on a rotation right after opening
        if (mActivity == null || mChannel == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three slots are cleared and hidden first, so repeated calls on each rotation
                // do not stack ads. Only then is each slot shown again from the channel's flags.
                topAd.removeAllViews();
                centerAd.removeAllViews();
                bottomAd.removeAllViews();
                topAd.setVisibility(View.GONE);
                centerAd.setVisibility(View.GONE);
                bottomAd.setVisibility(View.GONE);
                if(mChannel.isTopAdsVisible()) {
                    topAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, topAd, 2);
                }
                if(mChannel.isBottomAdsVisible()) {
                    bottomAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, bottomAd, 2);
                }
                if(mChannel.isMidAdsVisible()) {
                    // If both top and mid ads are on in landscape, the top slot gets two insertAds
                    // calls after the single clear.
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

    /**
     * rank defaults to 0 and is passed to the translate fragments when "rank" is missing or not an
     * integer; style stays -1 unless "Style" parses.
     */
    int rank = 0;
    int style = -1;
    private void configLayout() {
        // Ads are set up from the current orientation before any branch, so every layout path gets
        // them.
        configAds(getResources().getConfiguration().orientation);
        // For flag 0 or 1, the upper and lower children each come from their own async fetch, so
        // they can appear later and in either order.
        if(flag == 0 || flag == 1) {
            configUpContainner();
            configUnderContainner();
            floatContainer.setVisibility(View.GONE);
        } else {
            if (mChannel.hasTransferInfo("Style")) {
                // This local shadows the field, so this.style is needed to store the parsed value;
                // a non-integer "Style" leaves the field unchanged.
                String style = mChannel.getTransferInfo("Style");
                if (Util.isInteger(style)) {
                    this.style = Integer.parseInt(style);
                }
            }
            if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
                String kMenuChannelMenuStyle = mChannel.getTransferInfo("kMenuChannelMenuStyle");
                if (Util.isInteger(kMenuChannelMenuStyle)) {
                    this.kmenuChannelStyle = Integer.parseInt(kMenuChannelMenuStyle);
                }
            }
            // kMenu style 4 is checked first, so it wins over style 6 and over "iRadius".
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
                // Needs mUpperFragment, which only the first newInstance supplies.
                Event event = mUpperFragment.getCurrentEvent();
                entryPagerFragment.setShowOnScreen(event.ID == mChannelId.intValue());
                Fragment fragment = SectionFragment.getInstance(mChannelId, null);
                ((SectionFragment)fragment).setShouldNotifyContentList(true);
                ((SectionFragment)fragment).setAdsVisible(false);
                ((SectionFragment)fragment).setOffsetWeight(-1);
                // commitAllowingStateLoss lets the commit go through even after the host saved its
                // state, though the change is then not kept in that saved state.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.up_fragment_container, entryPagerFragment, "up")
                        .add(R.id.down_fragment_container, fragment, "down")
                        .show(entryPagerFragment).show(fragment).commitAllowingStateLoss();
                floatContainer.setVisibility(View.GONE);
                // Called after the commit, so the lower section fragment is already added when the
                // delayed SetListDataEvent is posted.
                loadKMenuChannel();
            } else if (style == 6) {
                if (mChannel.hasTransferInfo("iRadius")) {
                    Fragment entryListFragment = EntryListFragment.newInstance(mChannel);
                    // Double.parseDouble throws NumberFormatException if "iRadius" is not a
                    // number, and a NullPointerException if it is null.
                    Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                    String cmd = mChannel.getTransferInfo("iCMD");
                    String searchText = mChannel.getTransferInfo("iText");
                    // Example: with "iCMD" empty the map gets the constructor's command, and with
                    // "iText" set to any non-empty text the label is R.string.search rather than
                    // "".
                    mapChannelFragment = MapChannelForAdsFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, style,
                            TextUtils.isEmpty(cmd) ? command:cmd, TextUtils.isEmpty(searchText) ? "" : getResources().getString(R.string.search));
                    // Child ads are turned off; the ad slots here are filled by configAds.
                    mapChannelFragment.setAdsVisible(false);
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.up_fragment_container, entryListFragment, "up")
                            .add(R.id.down_fragment_container, mapChannelFragment, "down")
                            .show(entryListFragment).show(mapChannelFragment).commitAllowingStateLoss();
                    floatContainer.setVisibility(View.GONE);
                } else if (mChannel.StartUp == 1) {
                    // The rank is read only when it parses as an integer, so a value like "x"
                    // keeps the previous rank, which starts at 0.
                    if (mChannel.hasTransferInfo("rank") && Util.isInteger(mChannel.getTransferInfo("rank"))) {
                        rank = Integer.parseInt(mChannel.getTransferInfo("rank"));
                    }
                    Fragment fragment1 = TranslateFragment.newInstance(rank);
                    automaticSpeechRecognitionFragment = AutomaticSpeechRecognitionFragment.newInstance(mChannel.ID, rank);
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.up_fragment_container, fragment1, "up")
                            .add(R.id.down_fragment_container, automaticSpeechRecognitionFragment, "down")
                            .show(fragment1).show(automaticSpeechRecognitionFragment).commitAllowingStateLoss();
                    floatContainer.setVisibility(View.GONE);
                } else {
                    // Only the lower container is used; the upper one is hidden.
                    upContainer.setVisibility(View.GONE);
                    floatContainer.setVisibility(View.GONE);
                    Fragment downFragment = SectionFragment.getInstance(mChannelId, null);
                    ((SectionFragment)downFragment).setAdsVisible(false);
                    getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, downFragment, "down")
                            .show(downFragment).commitAllowingStateLoss();
                }
            } else if (mChannel.hasTransferInfo("iRadius")) {
                upContainer.setVisibility(View.GONE);
                floatContainer.setVisibility(View.GONE);
                Fragment fragment1 = EntryListFragment.newInstance(mChannel);
                Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                String cmd = mChannel.getTransferInfo("iCMD");
                String searchText = mChannel.getTransferInfo("iText");
                mapChannelFragment = MapChannelForAdsFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, style,
                        TextUtils.isEmpty(cmd) ? command:cmd, TextUtils.isEmpty(searchText) ? "" : getResources().getString(R.string.search));
                mapChannelFragment.setAdsVisible(false);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.float_fragment_container, fragment1, "float")
                        .add(R.id.down_fragment_container, mapChannelFragment, "down")
                        .show(fragment1).show(mapChannelFragment).commitAllowingStateLoss();
            }
        }
    }


    /**
     * If "kMenuChannel" parses as a long, runs the ":" command on that channel, not on this one.
     * The resulting SetListDataEvent is still keyed by mChannelId and carries getAll() on ret 1 or
     * an empty list otherwise. Posting goes through downContainer.postDelayed, so it runs on the
     * UI thread one second later.
     */
    private void loadKMenuChannel(){
        String kMenuChannel = mChannel.getTransferInfo("kMenuChannel");
        if(Util.isLong(kMenuChannel)) {
            Long cid = Long.parseLong(kMenuChannel);
            EventProxy.getInstance().command(cid, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // When the fragment has lost its activity by the time the command returns,
                    // nothing is posted.
                    if(getActivity() != null) {
                        if (ret == 1) {
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new SetListDataEvent(mChannelId, getAll()));
                                }
                            },1000);
                        } else {
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList()));
                                }
                            },1000);
                        }
                    }
                }
            });
        } else {
            // A missing or non-numeric "kMenuChannel" still posts an empty list, so listeners
            // always get one SetListDataEvent.
            downContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList()));
                }
            },1000);
        }
    }

    @Subscribe
    public void whenCloseFloatList(SetFloatListVisibleEvent event) {
        // Only the "iRadius" branch that puts a list into the float container reacts here; when
        // that container is empty it stays hidden.
        if(floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(event.isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each child held in a field gets the result; fields left null because their branch never
        // ran are skipped.
        if(automaticSpeechRecognitionFragment != null) {
            automaticSpeechRecognitionFragment.onActivityResult(requestCode, resultCode, data);
        }
        if(currentFragment2 != null) {
            currentFragment2.onActivityResult(requestCode, resultCode, data);
        }

        if (mapChannelFragment != null) {
            mapChannelFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the channel again and builds the string as latitude, then longitude, then radius,
     * e.g. 1.5, 2.5 and 300 give "1.5,2.5,300". It runs the ":" command with that string and the
     * event's QB count, then adds the upper child on the UI thread.
     */
    private void configUpContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (event == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String locLngLatRadius = event.getLat() + "," + event.getLng() + "," + event.Radius;
                        EventProxy.getInstance().command(mChannelId, ":", locLngLatRadius, null, null, event.getQBCount(), true, new CommandCallback() {
                            @Override
                            public void callback() {
                                // When ret is not 1 the upper container stays empty.
                                if (ret == 1 && mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // For flag 0, a non-empty chats list from the command
                                            // gives a CardFragment with following id 0L; an empty
                                            // one gives a MapFragment. Flag 1 always gives a
                                            // CardFragment with the stored followingId.
                                            if (flag == 0) {
                                                if(chats.size() > 0) {
                                                    currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, 0L, 0);
                                                } else {
                                                    currentFragment1 = MapFragment.newInstance(mChannelId);
                                                }
                                            } else if(flag == 1) {
                                                currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, followingId, 1);
                                            }
                                            // Added without a tag, unlike the children in
                                            // configLayout.
                                            getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, currentFragment1)
                                                    .show(currentFragment1).commitAllowingStateLoss();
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

    private void configUnderContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // flag 0 reads the event's place; flag 1 does without it.
                if (flag == 0 && event == null) {
                    return;
                }
                mEvent = event;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For flag 0, the device's distance from the event decides the child.
                        // Example: postStyle "1" with a distance of 0.15 gives GramPostFragment,
                        // and so does Rank 205 at any distance. Any other postStyle, or a distance
                        // over 0.2 without Rank 205, gives SendCommentsFragment. A non-empty
                        // postStyle that is not an integer makes Integer.parseInt throw.
                        if (flag == 0) {
                            Double distance = Util.distance(AppConfiguration.get().lat,
                                    AppConfiguration.get().lng, event.getLat(), event.getLng());
                            if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1
                                    && (distance <= 0.2|| mEvent.Rank == 205)) {
                                currentFragment2 = GramPostFragment.newInstance(mChannelId, 0, followingId);
                            } else {
                                currentFragment2 = SendCommentsFragment.newInstance(mChannelId, 0);
                            }
                        } else if(flag == 1) {
                            // Flag 1 skips the distance check and posts in mode 1 with the stored
                            // followingId.
                            currentFragment2 = GramPostFragment.newInstance(mChannelId, 1, followingId);
                        }

                        // Only reached from the flag 0 or 1 branch of configLayout, so one of the
                        // two assignments above has run.
                        getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, currentFragment2).
                                show(currentFragment2).commitAllowingStateLoss();
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenClickVoice(Gram1Event event) {
        // Both are needed: mEvent supplies the following id, and currentFragment2 is the fragment
        // to remove.
        if (mEvent == null || currentFragment2 == null) {
            return;
        }
        // Uses the event's own following id, not the followingId field passed to newInstance.
        Fragment voiceFragment = GramPostFragment.newInstance(mChannelId, 0, mEvent.getFollowingId());
        getChildFragmentManager().beginTransaction().remove(currentFragment2)
                .add(R.id.down_fragment_container, voiceFragment)
                .show(voiceFragment).commitAllowingStateLoss();
        // The reference is updated so the next click removes this fragment and onActivityResult
        // reaches it.
        currentFragment2 = voiceFragment;
    }
}
