/*
 * Shows one channel, the section, as a RecyclerView list together with optional header blocks.
 * refreshView fetches the section Event by sectionId and reads its TransferInfo flags to pick the
 * column count, a grid or staggered layout manager, the header views (top pager, map, search,
 * description, KMenus, autoplay, form, ads) and where the list content comes from: a comment list,
 * a local chain or history query, or a server command. The list fills in the EventProxy callback,
 * and each UI step is posted to the UI thread in order. onCreate reads the factory arguments and
 * registers on the bus, and onViewCreated starts the first load. Scroll listeners page through
 * loadMore, with isLoadMore blocking a second request. Bus handlers either set needRefresh, which
 * onResume acts on, or reload at once.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.broadcastreceiver.FishAlarm;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChangedRecommendEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.events.SearchChanged;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.fragments.split.SelectCateroyEvent;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.ChatHistroyDBUtil;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.ChannelDescriptionView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.Form60View;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.view.timeline.MapTopView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.android.widget.font.MuseoSans500TextView;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.garmeren.module.linglongcat.catahanimotions.DiamondAnimationPopup;
import com.garmeren.module.linglongcat.catahanimotions.FishAnimationPopup;
import com.garmeren.module.linglongcat.events.PopFishEvent;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Serves EventFragment through getCurrentEvent, ChatIdsFragment through getChatDataIds and
 * ADSViewController through setAdsVisible. Most fields are shared mutable state: refreshView and
 * its helpers write them, and loadMore, loadTag and the bus handlers read them later.
 */
public class SectionFragment extends Fragment implements EventFragment, ChatIdsFragment, ADSViewController {

    private static final String TAG = "SectionFragment";
    public String topInfo;
    /**
     * Channel whose command results fill the first KMenu. It comes from the CATEGORY_EVENT_ID
     * argument or from numeric kMenuChannel or kMenu transfer info, and a null or zero value means
     * no first KMenu.
     */
    public Long categoryId;
    /**
     * Channel for the second KMenu, set from kMenuChannel2 or kMenu2. A null or zero value means
     * no second KMenu.
     */
    public Long categoryId2 = 0L;
    /**
     * Passed to every command call. When it is empty and iCMD starts with ":&", it is filled with
     * the configured "lat,lng".
     */
    public String geocode;
    /**
     * Current list command. configContent sets it when none was given or a keyword search is
     * active, loadTag overwrites it, and loadMore reuses it and falls back to iCMD when it is null
     * or ":".
     */
    public String command;
    public Long sectionId;
    public Long tabId;
    public Event sectionEvent;
    public Event tabEvent;
    public Long tabEventId;
    RecyclerView listView;
    MainListAdapter listAdapter;
    /**
     * Base span count before the landscape extra. For example, Column "2" on a 7 inch screen gives
     * 3, and in landscape with offsetWeight 1 that becomes 4 spans.
     */
    int column = 1;
    /**
     * Extra spans added in landscape. It is 0 in portrait, for single-line lists and for timeline
     * sections, and otherwise equals offsetWeight.
     */
    int orientWeight = 0;
    int style = -1;
    /**
     * Multiplier for the landscape extra. It only affects orientWeight computed after it is set:
     * in onCreate, on a configuration change or on pull-to-refresh.
     */
    int offsetWeight = 1;
    int kMenuColumn = 1;
    /**
     * Last flag received from a ZorroEvent. onDestroy checks it before unregistering the adapter
     * holder.
     */
    int flag = 0;
    StickyRecyclerHeadersDecoration headersDecor;
    Activity mActivity;
    private IndexSliderBar indexBar;
    private RecyclerView.LayoutManager mLayoutManager;
    private View errorLayout;
    private View errorBtn;
    private MapTopView mapTopView;
    private Gson mGson;
    /**
     * Set when a page request starts and cleared on every outcome of loadMore, loadTag and
     * loadKeySearch. It stops repeated scroll callbacks from starting overlapping page requests.
     */
    private boolean isLoadMore = false;
    private EventActionBarHelper actionBarHelper;
    /**
     * Set by whenEntryChanged and acted on in onResume through a forced refresh. refreshView
     * clears it right after starting its request, not when that request completes.
     */
    private boolean needRefresh = false;
    private KMenuView kMenuView;
    private KMenuView kMenuView2;
    private CardView card;
    private TopViewPager topViewPager;
    private AutoplayView autoplay;
    private Form60View form60View;
    private SearchView searchView;
    private TimelineBottomBarHelper bottomBarHelper;
    private TimelineSearchOptionBarHelper searchOptionBarHelper;
    private SwipeRefreshLayout refreshLayout;
    private View contentView;
    private ChannelDescriptionView channelDescriptionView;
    /**
     * Read from the SINGLE_LINE argument. When true, landscape adds no extra column, and timeline
     * sections force it to true.
     */
    private boolean mSingleLine = false;
    private View optionMenuBtn;
    private MuseoSans500TextView errormessage;
    private FootView footView;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private TabFragment.OnTabEventLoaded onTabEventLoadedListener;
    /**
     * Tab id that whenSearchChanged matches against. It is 0 when the argument is missing, because
     * Bundle.getLong defaults to 0.
     */
    private Long searchTabId;
    /**
     * Keyword from the last matching SearchChanged event. When it is non-empty, configContent
     * rebuilds the command as ":" + keyword.
     */
    private String searchKeyword;
    private FontTextView refillBtn;
    private CardView refillCard;
    private FontTextView pointsText;
    private Button button;
    private ImageView pointsImage;
    private JfyToggleBar jfyToggleBar;
    private IjkVideoView mVideoView;
    /**
     * Toggled through setAdsVisible. When false, configAds does nothing and whenSetListData
     * ignores its events.
     */
    private boolean isADSVisible = true;
    private AdsProxy adsProxy;
    /**
     * Kept from onCreate so that MapTopView, built later in configMap, can restore its own state.
     */
    private Bundle savedInstanceState;
    /**
     * When true, a load with results also posts a SetCategoryEntriesEvent carrying the section id
     * and all loaded entries.
     */
    private boolean shouldNotifyContentList = false;
    /**
     * Read from the application meta-data "customize_package". It is the prefix of the class names
     * built for KMenu styles above 100.
     */
    private String customizeStylePackage;
    private Event jMenuEvent;

    public SectionFragment() {

    }

    /**
     * sectionId is unboxed into the bundle, so it must not be null. Integer category ids are
     * widened to long, and null optional values are left out, so onCreate reads 0 or null for
     * them.
     */
    public static SectionFragment getInstance(Long sectionId, String topInfo, Integer cetegoryId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (topInfo != null) {
            args.putString("TOP_INFO", topInfo);
        }
        if (cetegoryId != null) {
            args.putLong("CATEGORY_EVENT_ID", cetegoryId);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * tabEvent is stored on the field, not in the bundle. A recreated fragment keeps only
     * TAB_EVENT_ID, and refreshView then reloads the tab through loadTab before loading the
     * section.
     */
    public static SectionFragment getInstance(Long sectionId, Event tabEvent) {
        SectionFragment fragment = new SectionFragment();
        fragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
            args.putLong("SEARCH_TAB_ID", tabEvent.ID);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Works like the tab-event factory but also stores an explicit command. A command that is not
     * ":" stops configContent from replacing it with iCMD.
     */
    public static SectionFragment getInstance(Long sectionId, String command, Event tabEvent) {
        SectionFragment fragment = new SectionFragment();
        fragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (command != null) {
            args.putString("COMMAND", command);
        }
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
            args.putLong("SEARCH_TAB_ID", tabEvent.ID);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * searchTabId is unboxed into the bundle, so it must not be null. No tab event is stored, so
     * this fragment only responds to SearchChanged events for searchTabId.
     */
    public static SectionFragment getInstance(Long sectionId, String geocode, String command, Long searchTabId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        args.putLong("SEARCH_TAB_ID", searchTabId);
        if (geocode != null) {
            args.putString("GEOCODE", geocode);
        }
        if (command != null) {
            args.putString("COMMAND", command);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Action of the broadcast that the repeating alarm sends and the FishAlarm receiver is
     * registered to receive.
     */
    public static String ACTION_ALARM = "com.garmeren.livebox.action_alarm";
    /**
     * Holds the "zjl" preferences. The "fishFlag" key in it records whether the repeating alarm
     * was already scheduled.
     */
    private SharedPreferences sharedPreferences;
    private boolean fishFlag = true;
    private IntentFilter mIntentFilter = null;
    private FishAnimationPopup popup;
    private FishAlarm fishAlarm = null;
    private Long irc;
    private Long ircInterval;
    /**
     * irc, ircInterval and ircMax are parsed from section transfer info on the UI thread and then
     * passed to the fish and diamond popups.
     */
    private int ircMax;
    private Long fishId = 0L;
    private boolean isShop = false;
    /**
     * Sent as a string bound to ChainUtil.searchApi. It is -1 unless other code changes it.
     */
    private int mBound = -1;
    /**
     * Counter that lets refreshView register FishAlarm only on the first irc load of this
     * instance. It goes from 1 to 2 and is not reset.
     */
    private int fishFlag1 = 1;

    /**
     * isShop and fishId are set on the fields, not in the bundle, so they are lost if the system
     * recreates the fragment. refreshView passes them to the adapter and skips the alarm when
     * isShop is true.
     */
    public static SectionFragment getInstance(Long sectionId, String geocode, String command, boolean isShop, Long fishId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (geocode != null) {
            args.putString("GEOCODE", geocode);
        }
        if (command != null) {
            args.putString("COMMAND", command);
        }
        fragment.isShop = isShop;
        fragment.fishId = fishId;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Event getCurrentEvent() {
        return sectionEvent;
    }

    /**
     * Must be called before onCreate for the first layout to use it.
     */
    public void setOffsetWeight(int offsetWeight) {
        this.offsetWeight = offsetWeight;
    }

    public void setShouldNotifyContentList(boolean shouldNotifyContentList) {
        this.shouldNotifyContentList = shouldNotifyContentList;
    }

    /**
     * Bundle.getLong returns 0 for missing keys, so tabId, categoryId and searchTabId are 0L
     * rather than null when absent. refreshView therefore checks tabId > 0, and the KMenu checks
     * treat 0 as absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customizeStylePackage = SystemUtil.getApplicationMetaData(getContext(), "customize_package");
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        topInfo = getArguments().getString("TOP_INFO");
        categoryId = getArguments().getLong("CATEGORY_EVENT_ID");
        geocode = getArguments().getString("GEOCODE");
        command = getArguments().getString("COMMAND");
        searchTabId = getArguments().getLong("SEARCH_TAB_ID");
        mSingleLine = getArguments().getBoolean("SINGLE_LINE");

        // In landscape a multi-column list gets offsetWeight extra spans. Single-line lists and
        // portrait get none.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (sectionId != 1037556 || sectionId != 1037556)) {
            if (mSingleLine) {
                orientWeight = 0;
            } else {
                orientWeight = 1 * offsetWeight;
            }
        } else {
            orientWeight = 0;
        }
        this.savedInstanceState = savedInstanceState;
        // Registered here, before any view exists, so handlers can run before sectionEvent or
        // listAdapter are set; most of them check for null first.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps bus handlers from running while the helpers below are being
        // torn down.
        EventBus.getBus().unregister(this);
        if (mapTopView != null) {
            mapTopView.onDestroy();
        }
        if (adsProxy != null) {
            adsProxy.destroy();
            adsProxy = null;
        }
        if ("livezorro".endsWith(AppConfiguration.get().APP)) {
            if (flag == 1) {
                listAdapter.getHolder().unregister();

            }
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }

        // fishAlarm is non-null only after refreshView registered it with the activity, so this
        // unregister matches that one registration.
        if (fishAlarm != null) {
            mActivity.unregisterReceiver(fishAlarm);
            fishAlarm.unRegister();
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mapTopView != null) {
            mapTopView.onResume();
        }
        if (autoplay != null) {
            autoplay.onResume();
        }
        // A refresh that was put off while the fragment was paused, because an entry changed, runs
        // here and bypasses the cache.
        if (needRefresh) {
            refreshView(true);
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapTopView != null) {
            mapTopView.onPause();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapTopView != null) {
            mapTopView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapTopView != null) {
            mapTopView.onSaveInstanceState(outState);
        }
    }

    @Subscribe
    public void whenEntryChanged(EntryChangedEvent event) {
        // Events that arrive before sectionEvent is loaded are ignored, as in the category and
        // search handlers.
        if (sectionEvent == null)
            return;
        // The refresh waits for onResume instead of running now. A matching event id, or any entry
        // change while the profile section is shown, marks the list as stale.
        if (event.eventId.longValue() == sectionEvent.ID) {
            needRefresh = true;
        } else if (sectionEvent.getId().longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            needRefresh = true;
        }
    }

    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent event) {
        // Only the section with the fixed id 1037556 reloads on room updates.
        if (sectionEvent != null && sectionEvent.ID == 1037556) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent event) {
        if (sectionEvent != null && sectionEvent.ID == 1037556) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenNewRoom(NewRoomEvent event) {
        // Reloads the list only when the new room belongs to this fragment's channel.
        if (event.channelId == sectionId) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenRecommendChanged(ChangedRecommendEvent event) {
        if (sectionEvent.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            refreshView(true);
        }
    }

    @Subscribe
    public void whenSelectCategory(SelectCateroyEvent event) {
        if (sectionEvent == null)
            return;
        // Passes the category selection to the adapter only when the event targets this section's
        // channel.
        if (listAdapter != null && event.relativeChannelId.longValue() == sectionEvent.ID.longValue()) {
            listAdapter.selectCategory(event.category);
        }
    }

    @Subscribe
    public void whenSearchChanged(SearchChanged changedEvent) {
        if (sectionEvent == null)
            return;
        // Matches the event against either the search tab id from the arguments or the tab event's
        // id. The keyword then drives configContent during the forced refresh.
        if ((searchTabId != null && changedEvent.tabId.equals(searchTabId)) || (tabEvent != null && changedEvent.tabId.equals(tabEvent.getId()))) {
            searchKeyword = changedEvent.text;
            refreshView(true);
        }
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent event) {
        // Ignored while ads are hidden and for any other channel.
        if (event.relativeChannelId.longValue() == sectionId.longValue() && isADSVisible) {
            if (event.category != null && event.category instanceof Like) {
                Like like = (Like) event.category;
                // Acts only on Likes of types 65, 64, 68 or 69 whose AccountID equals the negated
                // OriginalID. It then requests the like with the ":+" command and reports success,
                // ret 1, or failure in a snackbar.
                if ((like.Type == 65 || like.Type == 64 || like.Type == 68 || like.Type == 69) && (like.AccountID == -like.OriginalID)) {
                    LikeProxy.getInstance().getLike(sectionId, like.ID, ":+", true, new LikeCallback() {
                        @Override
                        public void callback(Like l) {
                            if (mActivity != null)
                                if (ret == 1) {
                                    Snackbar.make(listView, "You have subscribed this topic.", Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(listView, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                                }
                        }
                    });
                }
            }
        }
    }

    @Subscribe
    public void playzorrolive(ZorroEvent event) {
        // Plays or stops the stream sent by a ZorroEvent. Any current playback is stopped and
        // released first, so the path change below starts clean. mVideoView comes from
        // onCreateView, so this needs the view to exist.
        flag = event.flag;
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView.setVideoPath(event.url);
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            // Returning true marks every playback error as handled, so errors are not passed on.
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                return true;
            }
        });
        Intent intent = new Intent();
        intent.setAction("sendBroad");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // ".mp3" URLs use the Android player and all other URLs use ijkplayer. The "sendBroad"
        // broadcast carries the URL as "name" while playing, or the literal "name" after stopping.
        if (event.isPlay) {
            if (event.url.contains(".mp3")) {
                mVideoView.setAndroidPlayer();
            } else {
                mVideoView.setIjkPlayer();
            }
            mVideoView.start();
            intent.putExtra("name", event.url);
        } else {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            intent.putExtra("name", "name");
        }

        mActivity.sendBroadcast(intent);

    }

    @Subscribe
    public void RefreshChatItem(RefreshChatItemListEvent event) {
        refreshView(true);
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        // Type 1 removes the matching chat from the adapter by ID and stops at the first match.
        // Types 0 and 2 reload the whole list, and any other type is ignored.
        if (event.type == 1) {
            if (listAdapter.list != null && listAdapter.list.size() > 0) {
                for (Entry entry : listAdapter.list) {
                    if (entry instanceof Chat) {
                        Chat chat = (Chat) entry;
                        if (chat.ID.longValue() == event.chat.ID.longValue()) {
                            listAdapter.deleteItem(chat);
                            break;
                        }
                    }
                }
            }
        } else if (event.type == 2) {
            refreshView(true);
        } else if (event.type == 0) {
            refreshView(true);
        }
    }

    /**
     * 横竖屏切换
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Timeline sections stay single column in every orientation. Other sections recompute the
        // landscape extra with the same rule as onCreate.
        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mSingleLine) {
                    orientWeight = 0;
                } else {
                    orientWeight = 1 * offsetWeight;
                }
            } else {
                orientWeight = 0;
            }
        }

        if (topViewPager != null) {
            topViewPager.redraw();

        }
        if (kMenuView != null) {
            kMenuView.redraw();
        }
        if (kMenuView2 != null) {
            kMenuView2.redraw();
        }

        // Applies the new span count before the tile width below is computed from the same column
        // + orientWeight.
        setLayoutColumn();

        // localStory tiles are sized from the shorter screen side, so they keep the same base size
        // after rotation. For example, on 1080x1920 with 3 columns the tile is 1080 / 3 = 360 in
        // portrait.
        if (sectionEvent != null && sectionEvent.hasTransferInfo("localStory")) {
            int width = SystemUtil.getScreenHeight(mActivity);
            int height = SystemUtil.getScreenWidth(mActivity);
            if (height < width) {
                width = height;
            }
            tileWidth = width / (column + orientWeight);
        } else {
            int width = SystemUtil.getScreenWidth(mActivity);
            tileWidth = width / (column + orientWeight);
        }
        // listAdapter exists once onCreateView has run, and the full notify lets every item pick
        // up the new width.
        listAdapter.setTileWidth(tileWidth);

        listAdapter.notifyDataSetChanged();

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds and wires the views only. The list content arrives later, when onViewCreated
        // calls refreshView.
        contentView = inflater.inflate(R.layout.fragment_section, container, false);
        if (AppConfiguration.get().homeStyle == 302) {
            contentView.setBackgroundColor(Color.TRANSPARENT);
        }
        mActivity = getActivity();
        jfyToggleBar = (JfyToggleBar) contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // A toggle selection replaces the list with the command ":" + tag through loadTag.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });
        refillBtn = (FontTextView) contentView.findViewById(R.id.action_re);
        refillCard = (CardView) contentView.findViewById(R.id.refill_card);

        pointsText = (FontTextView) contentView.findViewById(R.id.point_refale);
        pointsImage = (ImageView) contentView.findViewById(R.id.point_image);
        card = (CardView) contentView.findViewById(R.id.card_layout);
        topAdsContainer = (LinearLayout) contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) contentView.findViewById(R.id.bottom_ads_container);
        mVideoView = (IjkVideoView) contentView.findViewById(R.id.zorro_videoView);
        optionMenuBtn = contentView.findViewById(R.id.option_menu_btn);
        // The popup edits sectionEvent. configLayoutManager shows this button only when the
        // section belongs to the current account.
        optionMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EventMenuPopup((FragmentActivity) mActivity, sectionEvent).popupMenu();
            }
        });
        // Makes the menu button draggable. DOWN records the raw start point and time. Each MOVE
        // shifts the view by the change since the previous event and resets the start point, so
        // the movement adds up step by step. On UP, a press longer than 200 ms is consumed so
        // onClick does not fire; for example, a 350 ms drag opens no popup, while a quick tap
        // does.
        optionMenuBtn.setOnTouchListener(new View.OnTouchListener() {
            private float mStartX;
            private float mStartY;
            private long mStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float endX = event.getRawX();
                        float endY = event.getRawY();
                        int l = v.getLeft() + (int) (endX - mStartX);
                        int t = v.getTop() + (int) (endY - mStartY);
                        int r = v.getRight() + (int) (endX - mStartX);
                        int b = v.getBottom() + (int) (endY - mStartY);
                        v.layout(l, t, r, b);
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - mStartTime > 200) {
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        errormessage = (MuseoSans500TextView) contentView.findViewById(R.id.error_message_view);
        // Logs out locally. Outside MainActivity it also closes the hosting activity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(mActivity);
                if (!(mActivity instanceof MainActivity)) {
                    mActivity.finish();
                }
            }
        });

        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh resets column to 1 so that refreshView re-reads the Column transfer
        // info. It also recomputes the landscape extra, with a separate exception for section
        // 1037556, before forcing a reload.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                column = 1;
                int orient = getResources().getConfiguration().orientation;
                mActivity = getActivity();
                if (orient == Configuration.ORIENTATION_LANDSCAPE && sectionId != 1037556) {
                    if (mSingleLine) {
                        orientWeight = 0;
                    } else {
                        orientWeight = 1 * offsetWeight;
                    }
                } else {
                    orientWeight = 0;
                }
                refreshView(true);
            }
        });

        // The adapter is created before any data exists. Later config steps attach header blocks
        // to its fields (topObject, mapObject, kMenuObject, and so on), and the footer view
        // becomes its footObject.
        listAdapter = new MainListAdapter(mActivity);
        listAdapter.setCustomizeStylePackage(customizeStylePackage);
        footView = new FootView(getContext());
        footView.getContentView();
        listAdapter.footObject.contentView = footView.getContentView();
        // Section 1464317 shows no footer.
        if (sectionId == 1464317) {
            footView.getContentView().setVisibility(View.GONE);
        }

        // The bottom bar is attached to the list and the web container, and every click callback
        // is left empty here.
        bottomBarHelper = new TimelineBottomBarHelper((FragmentActivity) mActivity,
                contentView.findViewById(R.id.timeline_bottom_layout), listView, (AdvancedWebView) contentView.findViewById(R.id.web_container),
                new TimelineBottomBarHelper.OnBottomClickListener() {
                    @Override
                    public void onLike(boolean isLike) {

                    }

                    @Override
                    public void onVerify() {

                    }

                    @Override
                    public void onClaim() {

                    }

                    @Override
                    public void onClaimed() {

                    }

                    @Override
                    public void onPlay() {

                    }

                    @Override
                    public void onSold() {

                    }

                    @Override
                    public void onBottons(Event event) {

                    }
                });
        // The option bar returns the chosen text and its name/value list, which loadTag passes
        // through to the command request.
        searchOptionBarHelper = new TimelineSearchOptionBarHelper((FragmentActivity) mActivity,
                contentView.findViewById(R.id.search_option_bar), (text, tag) -> {
            loadTag(text, tag);
        });

        // homeStyle 302 inside MainActivity restyles the ad container, card and section background
        // with rounded layouts and margins.
        if (AppConfiguration.get().homeStyle == 302 && mActivity instanceof MainActivity) {
            int padding = Util.dip2px(mActivity, 10);
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topParams.setMargins(0, 0, 0, padding);
            topAdsContainer.setLayoutParams(topParams);
            card.setRadius(Util.dip2px(mActivity, 16));
            card.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70_1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, 0, padding, padding);
            params.addRule(RelativeLayout.BELOW, R.id.timeline_top_layout);
            card.setLayoutParams(params);
            contentView.findViewById(R.id.layout_section).setPadding(0, 16, 0, 16);
            contentView.findViewById(R.id.layout_section).setBackgroundResource(R.drawable.rounder_corners_rectangle_write_90);

            // Only between 12:00 and 13:59 a random one of the five messages is picked; nextInt(5)
            // yields 0 to 4, matching the array length.
            if (DateUtil.getCurrentHour() >= 12 && DateUtil.getCurrentHour() < 14) {
                int[] messages = {
                        R.string.linglongcats_nitification1,
                        R.string.linglongcats_nitification2,
                        R.string.linglongcats_nitification3,
                        R.string.linglongcats_nitification4,
                        R.string.linglongcats_nitification5,
                };
                Random random = new Random();
                popNotification(mActivity, mActivity.getString(messages[random.nextInt(5)]));
            }

        }
        return contentView;
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void popNotification(Activity activity, String msg) {
        // At most one notification per day
        boolean checkDate = checkNotificationDate(activity);
        if (checkDate) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        // The notification is built on the UI thread and always uses id 1, so a later one replaces
        // an earlier one. The date is saved only after notify runs.
        activity.runOnUiThread(() -> {
            NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
            builder.setContentTitle("\u901a\u77e5")
                    .setContentText(msg)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND);

            Notification notification = builder.build();
            notifyManager.notify(1, notification);

            saveNotificationDate(activity);
        });
    }


    /**
     * Stores today's date as the date of the last notification.
     *
     * @param con
     */
    private void saveNotificationDate(Context con) {
        // Uses the same preference file and key that checkNotificationDate reads. commit writes
        // synchronously.
        SharedPreferences share = con.getSharedPreferences("linglongcats_notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString("notification_date", DateUtil.getToday());
        editor.commit();
    }

    /**
     * Returns true if a notification was already shown today.
     */
    private boolean checkNotificationDate(Context con) {
        SharedPreferences share = con.getSharedPreferences("linglongcats_notification", Context.MODE_PRIVATE);
        String dateTime = share.getString("notification_date", "");
        if (dateTime.equals(DateUtil.getToday())) {
            return true;
        }
        return false;
    }

    /**
     * Loads the section's cover as the pull-down view's background. Picasso's get() blocks, so the
     * download runs on a new thread, and only the background change returns to the UI thread.
     * Nothing is done when the fetch fails, ret is not 1 or the fragment has lost its activity.
     */
    private void lodeBackground(View view) {
        EventProxy.getInstance().getEvent(sectionId, true, new EventCallback() {
            @Override
            public void callback(Event e) {
                super.callback(e);
                if (mActivity != null)
                    if (ret == 1 && e != null) {
                        new Thread(() -> {
                            try {
                                Bitmap bitmap = Picasso.with(mActivity).load(e.CoverUrl).get();
                                if (bitmap != null) {
                                    mActivity.runOnUiThread(() -> {
                                        view.findViewById(R.id.refresh_pull_down_view).setBackground(new BitmapDrawable(bitmap));
                                    });
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }).start();

                    }

            }
        });
    }

    public void configLayoutManager() {
        // Posted to the UI thread because refreshView calls this from the EventProxy callback. The
        // choice of layout manager inside depends on the sectionEvent assigned just before.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sectionEvent.hasTransferInfo("showPoints")) {
                    pointsImage.setVisibility(View.VISIBLE);
                    pointsText.setVisibility(View.VISIBLE);

                    // priceIcon names an asset loaded as name + ".png", and an empty value falls
                    // back to "icon_points". A missing asset leaves the current image in place.
                    if (sectionEvent != null && sectionEvent.hasTransferInfo("priceIcon")) {
                        String iconUrl = sectionEvent.getTransferInfo("priceIcon");
                        if (TextUtils.isEmpty(iconUrl)) {
                            iconUrl = "icon_points";
                        }
                        Bitmap pointIcon = ImageUtil.loadAssetsImage(mActivity, iconUrl + ".png");
                        if (pointIcon != null) {
                            pointsImage.setImageBitmap(pointIcon);
                        }
                    }
                    // The points label shows the profile's Points followed by a localized suffix
                    // once the profile request answers.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                        @Override
                        public void callback(Event profileEvent) {
                            super.callback(profileEvent);
                            mActivity.runOnUiThread(() -> {
                                pointsText.setText(profileEvent.Points + " " + getString(R.string.linglonglca));
                            });
                        }
                    });
                }
                // With iapAct the refill button shows a snackbar. freeClaimType 23 or 24 restyles
                // the refill card, and type 23 then hides the button again.
                if (sectionEvent.hasTransferInfo("iapAct")) {
                    if (AppConfiguration.get().freeClaimType == 24 || AppConfiguration.get().freeClaimType == 23) {
                        refillCard.setRadius(Util.dip2px(mActivity, 15));
                        int padding = Util.dip2px(mActivity, 10);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(refillCard.getLayoutParams());
                        params.setMargins(padding, 16, padding, 16);
                        refillCard.setLayoutParams(params);
                    }
                    refillBtn.setVisibility(View.VISIBLE);
                    refillBtn.setText(R.string.info_refill);
                    refillBtn.setOnClickListener(view -> {
                        Snackbar.make(mActivity.getWindow().getDecorView(), R.string.refill_info, Snackbar.LENGTH_SHORT).show();
                    });

                    if (AppConfiguration.get().freeClaimType == 23) {
                        refillBtn.setVisibility(View.GONE);
                    }
                }

                bottomBarHelper.setEvent(sectionEvent);
                searchOptionBarHelper.setEvent(sectionEvent);

                if (sectionEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    optionMenuBtn.setVisibility(View.VISIBLE);
                }
                // Section 1464317, team sections, Style 34 or 53, StartUp 83 and hasIndex sections
                // use a grid. Every other section uses a staggered flow.
                if (sectionId == 1464317 || sectionEvent.isTeam() || "34".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || "53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.hasTransferInfo("hasIndex")) {
                    configGridLayoutManager();
                } else {
                    configFlowLayoutManager();
                }
                listView.setLayoutManager(mLayoutManager);
                listView.setAdapter(listAdapter);
            }
        });
    }


    /**
     * The grid starts with column + orientWeight spans, and setLayoutColumn may change that later.
     */
    public void configGridLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), column + orientWeight);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Section 1464317, team, StartUp 83 and hasIndex sections never page. Style 53
                // loads more when the last visible item is within two of the end while scrolling
                // down; others wait for the very last item. For example, with 20 items Style 53
                // triggers at position 18 and others at 19.
                if (sectionEvent.ID == 1464317 || sectionEvent.isTeam() || sectionEvent.StartUp == 83||sectionEvent.hasTransferInfo("hasIndex")) {

                } else {
                    int visibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    if ("53".equals(sectionEvent.getTransferInfo("Style"))) {
                        if (visibleItemPosition
                                >= mLayoutManager.getItemCount() - 2 && dy > 0) {
                            if (!isLoadMore) {
                                loadMore();
                            }
                        }
                    } else {
                        if (visibleItemPosition
                                >= mLayoutManager.getItemCount() - 1 && dy > 0) {
                            if (!isLoadMore) {
                                loadMore();
                            }
                        }
                    }
                }
            }
        });
        // Every grid gets the sticky headers and, unless it is Style 53, the letter index bar.
        setIndexSlideBar();

        mLayoutManager = layoutManager;

    }


    public void configFlowLayoutManager() {
        // Vertical staggered flow with column + orientWeight spans.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(column + orientWeight, StaggeredGridLayoutManager.VERTICAL);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (sectionEvent == null) {
                    return;
                }
                // Each span reports its own last visible position, and the highest one is used.
                // For example, spans at {17, 19, 18} with 21 items give 19 ≥ 19, which loads the
                // next page while scrolling down.
                int[] lastVisibleItems = new int[layoutManager.getSpanCount()];
                layoutManager.findLastVisibleItemPositions(lastVisibleItems);
                int lastVisibleItemPosition = findMax(lastVisibleItems);
                if (lastVisibleItemPosition
                        >= mLayoutManager.getItemCount() - 2 && dy > 0) {
                    if (!isLoadMore) {
                        loadMore();
                    }
                }
            }

            /**
             * Returns the largest of the last visible positions of all spans.
             * @param lastPositions
             * @return
             */
            private int findMax(int[] lastPositions) {
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }
        });

        mLayoutManager = layoutManager;
    }

    /**
     * Always starts with a forced load from the server; no list state is restored from
     * savedInstanceState.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(true);
    }

    private void setLayoutColumn() {
        // The local column shadows the field. Section 1464317, team and StartUp 83 sections drop
        // the landscape extra. The span change runs on the UI thread and only once a layout
        // manager exists.
        int column = this.column + orientWeight;
        if (sectionEvent != null) {
            if (sectionEvent.ID == 1464317 || sectionEvent.isTeam() || sectionEvent.StartUp == 83) {
                column = this.column;
            }
        }

        if (mActivity != null && mLayoutManager != null) {
            int finalColumn = column;
            mActivity.runOnUiThread(() -> {
                if (mLayoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) mLayoutManager).setSpanCount(finalColumn);
                } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(finalColumn);
                }
            });
        }
    }

    private void setIndexSlideBar() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                // The sticky header decoration and its data observer are added once per fragment,
                // because headersDecor is only null the first time.
                if (headersDecor == null) {
                    headersDecor = new StickyRecyclerHeadersDecoration(listAdapter.getStickyHeaderAdapter());
                    listView.addItemDecoration(headersDecor);

                    listAdapter.registerAdapterDataObserver(new SectionHeadersObserver(this));
                }

                // For every style except 53, the index bar is rebuilt on each call, with any
                // previous bar removed first, and pinned 50 px wide to the right middle of the
                // refresh layout's parent. The cast means that parent must be a RelativeLayout.
                if (!"53".equals(sectionEvent.getTransferInfo("Style"))) {
                    RelativeLayout parentLayout = (RelativeLayout) refreshLayout.getParent();
                    if (null != indexBar) {
                        parentLayout.removeView(indexBar);
                    }
                    indexBar = new IndexSliderBar(mActivity);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(50, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.CENTER_VERTICAL);
                    parentLayout.addView(indexBar, params2);
                    indexBar.setOnTouchLetterChangeListenner(new SectionLetterJumpListener(this));
                }
            });
        }
    }

    /**
     * Fetches the tab event, then reruns refreshView with the same force flag so the section loads
     * with the tab known. A failed fetch only stops the spinner.
     */
    private void loadTab(boolean force) {
        EventProxy.getInstance().getEvent(tabId, new EventCallback() {
            @Override
            public void callback(Event e) {
                if (e != null) {
                    tabEvent = e;
                    // If the tab fails to load, tabEvent stays null and the next refresh calls
                    // loadTab again.
                    tabId = e.ID;
                    refreshView(force);
                } else if (mActivity != null) {
                    mActivity.runOnUiThread(() -> refreshLayout.setRefreshing(false));
                }
            }
        });
    }

    /**
     * Shows the spinner, scrolls to the top and forces a reload.
     */
    public void scrollTopRefresh() {
        refreshLayout.setRefreshing(true);
        listView.smoothScrollToPosition(0);
        refreshView(true);
    }

    /**
     * Width in pixels given to the adapter for each tile. Grids use the full screen width, and
     * flows divide the width by the span count.
     */
    int tileWidth;

    public void refreshView(boolean force) {
        // A tab id without its event loads the tab first; refreshView then runs again from
        // loadTab's callback once the tab has loaded.
        if (tabId != null && tabId > 0 && tabEvent == null) {
            // Loads the tab first when a tab id is known but its event is not, and returns without
            // loading the section.
            loadTab(force);
            return;
        }
        // The callback runs each step in order: store the section, set up the fish alarm, set
        // columns, layout manager, style and tile width, then notify the activity, then build the
        // header blocks, KMenus, lMenu and team channels, and last the list content. Most steps
        // post to the UI thread, so their UI changes also apply in this order.
        EventProxy.getInstance().getEvent(sectionId, force, new EventCallback() {
            @Override
            public void callback(Event e) {
                if (e != null) {
                    if (mActivity == null) {
                        return;
                    }
                    sectionEvent = e;
                    listAdapter.setMainEvent(sectionEvent);
                    // Only sections with irc and StartUp 81 take part. The FishAlarm receiver is
                    // registered on the first such load of this instance, because fishFlag1 goes
                    // from 1 to 2.
                    if (sectionEvent.hasTransferInfo("irc") && sectionEvent.StartUp == 81) {

                        String irc = sectionEvent.getTransferInfo("irc");
                        String ircMax1 = sectionEvent.getTransferInfo("ircMAx");
                        String ircInterval1 = sectionEvent.getTransferInfo("ircInterval");
                        sharedPreferences = mActivity.getSharedPreferences("zjl", Context.MODE_PRIVATE);
                        fishFlag = sharedPreferences.getBoolean("fishFlag", true);
                        if (fishFlag1 == 1) {
                            mIntentFilter = new IntentFilter(ACTION_ALARM);
                            fishAlarm = new FishAlarm();
                            mActivity.registerReceiver(fishAlarm, mIntentFilter);
                            fishFlag1++;
                        }

                        // irc, ircInterval and ircMAx must all be numbers before they are parsed
                        // on the UI thread.
                        if (Util.isLong(irc) && ircInterval1 != null && Util.isLong(ircInterval1) && ircMax1 != null && Util.isInteger(ircMax1)) {
                            mActivity.runOnUiThread(() -> {
                                SectionFragment.this.irc = Long.parseLong(irc);
                                SectionFragment.this.ircInterval = Long.parseLong(ircInterval1);
                                SectionFragment.this.ircMax = Integer.parseInt(ircMax1);
                                if (listAdapter != null) {
                                    listAdapter.setIsShop(isShop, fishId);
                                }

                                // Shop mode schedules nothing. Otherwise the first alarm fires
                                // about two seconds from now and then repeats every ircInterval ×
                                // 1001 milliseconds. Request code 0 with FLAG_UPDATE_CURRENT
                                // reuses a single broadcast intent.
                                if (!isShop) {
                                    if (fishFlag) {
                                        Intent intent = new Intent();
                                        intent.setAction(ACTION_ALARM);
                                        PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
                                        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, ircInterval * 1001, pi);
                                        // The alarm is scheduled only once
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("fishFlag", false);
                                        editor.commit();
                                    }
                                }
                            });
                        }
                    }
                    // Timeline sections force one column. Otherwise a numeric Column value
                    // replaces column, and screens of 6.8 inches or more add one: Column "2" on a
                    // 7 inch screen gives 3, and no Column after a pull-to-refresh gives 1 + 1 =
                    // 2.
                    if (sectionEvent.hasTransferInfo("timeline")) {
                        column = 1;
                        orientWeight = 0;
                        mSingleLine = true;
                    } else {
                        String column = sectionEvent.getTransferInfo("Column");
                        if (!TextUtils.isEmpty(column) && Util.isInteger(column)) {
                            SectionFragment.this.column = Integer.parseInt(column);
                        }
                        double inch = SystemUtil.getScreenInch(mActivity);
                        if (inch >= 6.8) {
                            SectionFragment.this.column = SectionFragment.this.column + 1;
                        }
                    }

                    configLayoutManager();


                    // A numeric Style is stored and passed to the adapter, and non-numeric or
                    // missing values keep the previous style.
                    String style = sectionEvent.getTransferInfo("Style");
                    if (!TextUtils.isEmpty(style) && Util.isInteger(style)) {
                        SectionFragment.this.style = Integer.parseInt(style);
                        listAdapter.setStyle(SectionFragment.this.style);
                    }

                    setLayoutColumn();
                    // Worked example for a flow on a 1080 px wide screen with 3 columns in
                    // portrait: 1080 / 3 = 360 px per tile.
                    if (mLayoutManager instanceof GridLayoutManager) {

                        tileWidth = SystemUtil.getScreenWidth(mActivity);
                        listAdapter.setTileWidth(tileWidth);

                    } else {
                        if (sectionEvent.hasTransferInfo("localStory")) {

                            int width = SystemUtil.getScreenHeight(mActivity);
                            int height = SystemUtil.getScreenWidth(mActivity);
                            if (height < width) {
                                width = height;
                            }
                            tileWidth = width / (column + orientWeight);
                        } else {
                            int width = SystemUtil.getScreenWidth(mActivity);
                            tileWidth = width / (column + orientWeight);
                        }
                        listAdapter.setTileWidth(tileWidth);


                    }
                    // ContentListActivity and VerifyCenterActivity are told which section event
                    // was loaded.
                    if (mActivity != null) {
                        if (mActivity instanceof ContentListActivity) {
                            ((ContentListActivity) mActivity).eventLoaded(e);
                        } else if (mActivity instanceof VerifyCenterActivity) {
                            ((VerifyCenterActivity) mActivity).eventLoaded(e);
                        }
                    }
                    if (mActivity != null) {
                        mActivity.runOnUiThread(() -> {
                            jfyToggleBar.setData(sectionEvent);
                        });
                    }

                    // Any of itext, itext2, pickTag or pickCity, or section 1464317, adds the
                    // search block.
                    if (sectionEvent.hasTransferInfo("itext") || sectionEvent.hasTransferInfo("itext2") || sectionEvent.hasTransferInfo("pickTag") || sectionEvent.hasTransferInfo("pickCity") || sectionEvent.ID == 1464317) {
                        configSearch(sectionEvent);
                    }
                    if (sectionEvent.StartUp == 60) {
                        configForm60(sectionEvent);
                    }

                    configAds();

                    if (sectionEvent.hasTransferInfo("iPlay") || sectionEvent.hasTransferInfo("nagList")) {
                        configAutoplay(sectionEvent);
                    }

                    // A valid location with a positive radius shows a map at the top. Otherwise
                    // topInfo is rebuilt from the addresses, and the top panel is skipped for
                    // section 1464317 and for hideCover sections.
                    if (Util.validateLocation(sectionEvent.getLat(), sectionEvent.getLng()) && sectionEvent.Radius != null && sectionEvent.Radius > 0) {
                        configMap(sectionEvent);
                    } else {
                        topInfo = sectionEvent.Address;
                        if (TextUtils.isEmpty(topInfo) && tabEvent != null) {
                            topInfo = tabEvent.Address;
                        }
                        if (sectionEvent.ID != 1464317 && !sectionEvent.hasTransferInfo("hideCover")) {
                            configTopPanel(sectionEvent, force);
                        }
                    }

                    // Descriptions starting with "system message", in any letter case, are not
                    // shown.
                    if (!TextUtils.isEmpty(sectionEvent.Description) && !sectionEvent.Description.toLowerCase().startsWith("system message")) {
                        configDescriptionBar(sectionEvent);
                    }


                    // The kMenuChannel keys take precedence over kMenu. Only numeric values set
                    // the category ids, and otherwise the previous values stay.
                    String kMenu;
                    String kMenu2;
                    if (e.hasTransferInfo("kMenuChannel")) {
                        kMenu = sectionEvent.getTransferInfo("kMenuChannel");
                    } else {
                        kMenu = sectionEvent.getTransferInfo("kMenu");
                    }

                    if (e.hasTransferInfo("kMenuChannel2")) {
                        kMenu2 = sectionEvent.getTransferInfo("kMenuChannel2");
                    } else {
                        kMenu2 = sectionEvent.getTransferInfo("kMenu2");
                    }

                    if (kMenu != null && Util.isLong(kMenu)) {
                        categoryId = Long.parseLong(kMenu);
                    }
                    if (kMenu2 != null && Util.isLong(kMenu2)) {
                        categoryId2 = Long.parseLong(kMenu2);
                    }
                    // With no section category, the tab's kMenu is used. categoryId is set to null
                    // first, so a missing or non-numeric tab value leaves null and no KMenu is
                    // built.
                    if ((categoryId == null || categoryId == 0) && tabEvent != null) {
                        kMenu = tabEvent.getTransferInfo("kMenu");
                        categoryId = null;
                        if (kMenu != null && Util.isLong(kMenu)) {
                            categoryId = Long.parseLong(kMenu);
                        }
                    }

                    if ((categoryId2 == null || categoryId2 == 0) && tabEvent != null) {
                        kMenu2 = tabEvent.getTransferInfo("kMenu2");
                        categoryId2 = null;
                        if (kMenu2 != null && Util.isLong(kMenu2)) {
                            categoryId2 = Long.parseLong(kMenu2);
                        }
                    }

                    String lMenu = sectionEvent.getTransferInfo("lMenu");
                    if (!TextUtils.isEmpty(lMenu) && Util.isLong(lMenu) &&
                            !(mActivity instanceof ContentListActivity)) {
                        configLMenu(lMenu, force);
                    }

                    // Up to three channel ids are collected. Long.parseLong throws for a missing
                    // or non-numeric value, so that id is skipped and the others are still loaded.
                    if (sectionEvent.StartUp == 35 && mActivity instanceof EventTimelineActivity) {
                        List<Long> teamChatList = new ArrayList<>();
                        try {
                            teamChatList.add(Long.parseLong(sectionEvent.getTransferInfo("TeamChatId")));
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                        try {
                            teamChatList.add(Long.parseLong(sectionEvent.getTransferInfo("TeamBotId")));
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                        try {
                            teamChatList.add(Long.parseLong(sectionEvent.getTransferInfo("TeamStreamId")));
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                        configTeamChannel(teamChatList.toArray(new Long[teamChatList.size()]));
                    }


                    // Titles follow the same source as the category ids, and an empty section
                    // title falls back to the tab's kMenuTitle or kMenuTitle2.
                    String kTitle;
                    String kTitle2;
                    if (e.hasTransferInfo("kMenuChannel")) {
                        kTitle = sectionEvent.getTransferInfo("kMenuChannelTitle");
                    } else {
                        kTitle = sectionEvent.getTransferInfo("kMenuTitle");
                    }


                    if (TextUtils.isEmpty(kTitle)) {
                        if (tabEvent != null) {
                            kTitle = tabEvent.getTransferInfo("kMenuTitle");
                        }
                    }

                    if (e.hasTransferInfo("kMenuChannel2")) {
                        kTitle2 = sectionEvent.getTransferInfo("kMenuChannelTitle2");
                    } else {
                        kTitle2 = sectionEvent.getTransferInfo("kMenuTitle2");
                    }

                    if (TextUtils.isEmpty(kTitle2)) {
                        if (tabEvent != null) {
                            kTitle2 = tabEvent.getTransferInfo("kMenuTitle2");
                        }
                    }

                    // A menu style of "4", or a ContentListActivity host, keeps the KMenu from
                    // being built even when a category id is present.
                    if (categoryId != null && categoryId > 0) {
                        if (!"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) &&
                                !(mActivity instanceof ContentListActivity))
                            configKMenu(sectionEvent, kTitle, force);
                    }
                    if (categoryId2 != null && categoryId2 > 0) {
                        if (!"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle2")) &&
                                !(mActivity instanceof ContentListActivity))
                            configKMenu2(sectionEvent, kTitle2, force);
                    }
                    // Sections with commentSource list comments instead of command results. For a
                    // section owned by the current account the comments are always reloaded from
                    // the server.
                    if (e.hasTransferInfo("commentSource")) {
                        configComment(e, e.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue() ? true : force);
                    } else {
                        configContent(e, force);
                    }

                } else {
                    // A null event with ret 99 or error "99" shows the error layout in place of
                    // the card; any other failure only stops the spinner.
                    if (ret == 99 || "99".equals(error)) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                errormessage.setText(R.string.error_msg);
                                errorLayout.setVisibility(View.VISIBLE);
                                card.setVisibility(View.GONE);
                            });
                        }
                    } else {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                refreshLayout.setRefreshing(false);
                            });
                        }
                    }
                }
            }
        });
        needRefresh = false;
    }

    private void configAds() {
        if (!isADSVisible) {
            return;
        }
        // Each ad container is shown and filled only when the section allows it; otherwise it is
        // hidden, so a reload can remove ads that were shown before.
        if (sectionEvent != null && sectionEvent != null) {
            mActivity.runOnUiThread(() -> {
                if (sectionEvent.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }

                if (sectionEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    private void configAutoplay(final Event event) {
        // A new autoplay view is built on each call. Its button opens the Ibaa photo view for
        // Style 53, and otherwise starts AutoPlayActivity with the adapter's current data ids.
        mActivity.runOnUiThread(() -> {
            autoplay = new AutoplayView(mActivity);
            autoplay.getContentView();
            autoplay.getAutoplayButton().setOnClickListener(v -> {
                if ("53".equals(event.getTransferInfo("Style"))) {
                    IbaaPhotoMessageFragment.show((FragmentActivity) mActivity, event.ID, null, null, 1);
                } else {
                    AutoPlayActivity.goPlay(mActivity, getChatDataIds());
                }
            });

            // homeStyle 302 places the autoplay view in the fixed nag layout, and other home
            // styles show it as an adapter header.
            if (AppConfiguration.get().homeStyle == 302) {
                RelativeLayout nagLayout = (RelativeLayout) contentView.findViewById(R.id.nag_layout);
                nagLayout.setVisibility(View.VISIBLE);
                nagLayout.addView(autoplay.getContentView());

            } else {
                listAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
                listAdapter.autoplayobject.contentView = autoplay.getContentView();
            }
            autoplay.setData(event);
        });
    }

    private void configForm60(Event event) {
        mActivity.runOnUiThread(() -> {
            // The form view and its adapter slot are created once and reused; later refreshes only
            // update the event shown.
            if (form60View == null) {
                form60View = new Form60View(mActivity);
                form60View.getContentView();
                listAdapter.form60Object = new MainListAdapter.Form60Object();
                listAdapter.form60Object.contentView = form60View.getContentView();
            }
            form60View.setEvent(event);
        });
    }

    private void configSearch(final Event event) {
        mActivity.runOnUiThread(() -> {
            searchView = new SearchView(mActivity);
            searchView.getContentView();
            listAdapter.searchObject = new MainListAdapter.SearchObject();
            // itext2 moves the search block to adapter position 1. The search callback receives
            // this fragment and the event.
            if (event.hasTransferInfo("itext2")) {
                listAdapter.searchObject.position = 1;
            }
            listAdapter.searchObject.contentView = searchView.getContentView();
            searchView.config(event, new SectionSearchCallback(this, event));
        });
    }

    private void configDescriptionBar(final Event event) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channelDescriptionView = new ChannelDescriptionView(mActivity);
                    listAdapter.descriptionObject = new MainListAdapter.DescriptionObject();
                    listAdapter.descriptionObject.contentView = channelDescriptionView.getContentView();
                    channelDescriptionView.setData(event.Description);
                    // freeClaimType 23 renders the description in black at size 22. Alignment
                    // matches only "left" and "Right" exactly; any other value keeps the view's
                    // default.
                    if (AppConfiguration.get().freeClaimType == 23) {
                        channelDescriptionView.setTextColor("#000000");
                        channelDescriptionView.setTextSise(22);
                    }
                    if (event.hasTransferInfo("align")) {
                        if ("left".equals(event.getTransferInfo("align"))) {
                            channelDescriptionView.setAlign(Gravity.LEFT);
                        } else if ("Right".equals(event.getTransferInfo("align"))) {
                            channelDescriptionView.setAlign(Gravity.RIGHT);
                        }

                    }
                }
            });
        }
    }

    private void configTopPanel(final Event event, final boolean force) {

        // The pager is created only when there is a cover that is not hidden, or a topInfo. The
        // condition below is the exact opposite of this one, so the pager exists whenever setData
        // is called on it, and it starts with an empty list until its data arrives.
        if ((TextUtils.isEmpty(event.CoverUrl) || event.hasTransferInfo("hideCover")) && TextUtils.isEmpty(topInfo)) {

        } else {
            topViewPager = new TopViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenWidth(mActivity)));
            topViewPager.getContentView();
            listAdapter.topObject = new MainListAdapter.TopObject();
            listAdapter.topObject.contentView = topViewPager.getContentView();

        }

        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            mActivity.runOnUiThread(() -> {
                List<Entry> list = new ArrayList<Entry>();
                topViewPager.setData(list);

            });
        }

        if (!TextUtils.isEmpty(topInfo)) {

            if (topInfo.startsWith("event://")) {
                String idStr = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(idStr)) {
                    EventProxy.getInstance().getEvent(Long.parseLong(idStr), force, new EventCallback() {
                        @Override
                        public void callback(Event e) {
                            if (e != null) {
                                if (!e.hasTransferInfo("latest") && !e.hasTransferInfo("autoPlay")) {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity.runOnUiThread(() -> {
                                        List<Entry> list = new ArrayList<Entry>();
                                        event.FromID.longValue();
                                        list.add(e);
                                        topViewPager.setData(list);
                                        listAdapter.notifyDataSetChanged();

                                    });
                                } else {
                                    EventProxy.getInstance().command(Long.parseLong(idStr), ":", null, null, force, new CommandCallback() {

                                        @Override
                                        public void callback() {
                                            if (mActivity == null) {
                                                return;
                                            }
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    List<Entry> list = new ArrayList<Entry>();
                                                    list.addAll(getAll());
                                                    if (list.size() == 0) {
                                                        if (event.FromID == 0) {
                                                            e.CoverUrl = event.CoverUrl;
                                                        }
                                                        list.add(e);
                                                    }
                                                    topViewPager.setData(list);
                                                    listAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });
                                }

                            } else {
                                if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                                    Event eventEntry = new Event();
                                    eventEntry.CoverUrl = event.CoverUrl;
                                    List<Entry> list = new ArrayList<Entry>();
                                    list.add(eventEntry);
                                    mActivity.runOnUiThread(() -> {
                                        topViewPager.setData(list);
                                        listAdapter.notifyDataSetChanged();
                                    });
                                }
                            }
                        }
                    });
                }

            } else if (topInfo.startsWith("chat://")) {
                String idStr = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(idStr)) {
                    ChatProxy.getInstance().getChat(Long.parseLong(idStr), new ChatCallback() {
                        @Override
                        public void callback(Chat c, List<Comment> comments) {
                            mActivity.runOnUiThread(() -> {
                                if (c != null) {
                                    List<Entry> list = new ArrayList<Entry>();
                                    list.add(c);
                                    topViewPager.setData(list);

                                    listAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            } else if (topInfo.startsWith("room://")) {
                String idStr = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(idStr)) {
                    Long tarId = Long.parseLong(idStr);
                    EventProxy.getInstance().command(Long.valueOf(1037556), ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {

                                Like selected = null;
                                for (Like like : likes) {
                                    if (like.FromID.equals(tarId)) {
                                        selected = like;
                                        break;
                                    }
                                }
                                List<Entry> list = new ArrayList<Entry>();
                                if (selected != null) {
                                    if (TextUtils.isEmpty(selected.AudioUrl)) {
                                        selected.AudioUrl = event.CoverUrl;
                                    }
                                    list.add(selected);
                                } else {
                                    list.add(event);
                                }
                                if (mActivity == null) {
                                    return;
                                }
                                mActivity.runOnUiThread(() -> {
                                    topViewPager.setData(list);
                                    listAdapter.notifyDataSetChanged();
                                });
                            }
                        }
                    });
                }
            } else if (topInfo.startsWith("#autoplay")) {
                List<Entry> list = new ArrayList<Entry>();
                if (list.size() == 0) {
                    list.add(event);
                }
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> {
                        topViewPager.setData(list);
                        listAdapter.notifyDataSetChanged();

                    });
                }
            }
        } else {

            // Without topInfo, the pager gets a bare Event that carries only the section's cover
            // URL.
            if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                Event eventEntry = new Event();
                eventEntry.CoverUrl = event.CoverUrl;
                List<Entry> list = new ArrayList<Entry>();
                list.add(eventEntry);
                mActivity.runOnUiThread(() -> {
                    topViewPager.setData(list);
                    listAdapter.notifyDataSetChanged();
                });
            }

        }
    }

    /**
     * The map view is created once at a third of the screen height and reused. Its height is reset
     * on every call, and its data and adapter slot are refreshed on the UI thread.
     */
    private void configMap(final Event event) {
        if (mapTopView == null) {
            mapTopView = new MapTopView(mActivity, SystemUtil.getScreenHeight(mActivity) / 3, savedInstanceState);
        }
        mapTopView.setHeight(SystemUtil.getScreenHeight(mActivity) / 3);

        mActivity.runOnUiThread(() -> {

            mapTopView.setData(event);
            mapTopView.getContentView();
            listAdapter.mapObject = new MainListAdapter.MapObject();
            listAdapter.mapObject.contentView = mapTopView.getContentView();
        });
    }

    private void configKMenu(final Event event, String title, final boolean force) {
        // kMenuStyle takes precedence over kMenuChannelStyle, and the values must be integers or
        // parseInt throws. Styles above 100 load a custom view named from the package prefix, so
        // style 105 becomes "<package>.kmenu.CustomizeKMenu105".
        int style = 0;
        if (event.hasTransferInfo("kMenuStyle")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        } else if (event.hasTransferInfo("kMenuChannelStyle")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle"));
        }
        if (style > 100) {
            kMenuView = CustomizeFactory.createKMenu(mActivity, customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView = new CategoryView(mActivity);
        }

        // Stored in the field and defaults to 1. Column and menu-style values must also be
        // integers.
        if (event.hasTransferInfo("kMenuColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuColumn"));
        } else if (event.hasTransferInfo("kMenuChannelColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn"));
        } else {
            kMenuColumn = 1;
        }
        int kMenuStyle = 0;
        if (event.hasTransferInfo("kMenuMenuStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
        }
        kMenuView.setStyle(style);
        kMenuView.setKmenuMenuStyle(kMenuStyle);
        kMenuView.getContentView();
        kMenuView.setCount(kMenuColumn);
        kMenuView.getContentView();
        kMenuView.setTitle(title);
        listAdapter.kMenuObject = new MainListAdapter.KMenuObject();
        listAdapter.kMenuObject.contentView = kMenuView.getContentView();
        // The menu shows every entry returned by the ":" command on the first category channel.
        EventProxy.getInstance().command(categoryId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        kMenuView.setData(getAll());

                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Mirrors configKMenu with the "2" keys. The local kMenuColumn shadows the field, so the field
     * reflects only the first menu.
     */
    private void configKMenu2(final Event event, String title, final boolean force) {
        int style = 0;
        if (event.hasTransferInfo("kMenuStyle2")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuStyle2"));
        } else if (event.hasTransferInfo("kMenuChannelStyle2")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle2"));
        }
        if (style > 100) {
            kMenuView2 = CustomizeFactory.createKMenu(mActivity, customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView2 = new CategoryView(mActivity);
        }
        int kMenuColumn = 1;
        if (event.hasTransferInfo("kMenuColumn2")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuColumn2"));
        } else if (event.hasTransferInfo("kMenuChannelColumn2")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn2"));
        }

        int kMenuStyle = 0;
        if (event.hasTransferInfo("kMenuMenuStyle2")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle2"));
        }

        kMenuView2.setStyle(style);
        kMenuView2.setKmenuMenuStyle(kMenuStyle);
        kMenuView2.getContentView();
        kMenuView2.setCount(kMenuColumn);
        kMenuView2.getContentView();
        kMenuView2.setTitle(title);
        listAdapter.kMenuObject2 = new MainListAdapter.KMenuObject2();
        listAdapter.kMenuObject2.contentView = kMenuView2.getContentView();
        EventProxy.getInstance().command(categoryId2, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(() -> {
                    kMenuView2.setData(getAll());
                    listAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    private void configTeamChannel(Long[] channelIds) {
        // Results are stored by request index, so the order shown follows channelIds whatever
        // order the answers arrive in. Failed channels leave null slots, which are skipped.
        Event[] streamEvent = new Event[channelIds.length];
        AtomicInteger count = new AtomicInteger(0);
        for (int i = 0; i < channelIds.length; i++) {
            int finalI = i;
            EventProxy.getInstance().getEvent(channelIds[i], new EventCallback() {
                @Override
                public void callback(Event channelEvent) {
                    count.set(count.get() + 1);
                    if (channelEvent != null) {
                        streamEvent[finalI] = channelEvent;
                    }
                    // Insert once every channel has answered
                    if (count.get() == channelIds.length && mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Entry> list = new ArrayList<>();
                                for (Event evt : streamEvent) {
                                    if (evt == null) {
                                        continue;
                                    }
                                    // Each channel is tagged with " #t_lmenu" in its TransferInfo
                                    // before all are inserted in one batch.
                                    evt.TransferInfo += evt.TransferInfo + " #t_lmenu";
                                    list.add(evt);
                                }
                                listAdapter.insertData(list);
                            }
                        });
                    }

                }
            });
        }
    }

    private void configLMenu(final String channelId, final boolean force) {
        EventProxy.getInstance().getEvent(Long.parseLong(channelId), force, new EventCallback() {
            @Override
            public void callback(final Event lMenuEvent) {
                // Only a briefcase event is used. Its iCMD, or ":" when empty, fetches the
                // entries.
                if (lMenuEvent == null || !lMenuEvent.isBriefcase()) {
                    return;
                }
                String cmd = lMenuEvent.getTransferInfo("iCMD");
                if (TextUtils.isEmpty(cmd)) {
                    cmd = ":";
                }
                EventProxy.getInstance().command(lMenuEvent.ID, cmd, null, null, force, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                List<Entry> list = getAll();
                                // lmenustyle "2" packs the entries into EventGroups of at most
                                // four, and each entry is cast to Event. For example, 10 entries
                                // become groups of 4, 4 and 2.
                                if (sectionEvent.hasTransferInfo("lmenustyle") && "2".equals(sectionEvent.getTransferInfo("lmenustyle"))) {
                                    List<Entry> tmp2 = new ArrayList<>();
                                    MainListAdapter.EventGroup group = null;
                                    for (Entry entry : list) {
                                        if (group == null || group.events.size() >= 4) {
                                            group = new MainListAdapter.EventGroup();
                                            group.events = new ArrayList<>();
                                            tmp2.add(group);
                                        }
                                        group.events.add((Event) entry);
                                    }
                                    listAdapter.insertData(tmp2);
                                } else {
                                    // Otherwise each Event gets "#t_lmenu" appended to its
                                    // TransferInfo, and all entries are inserted as they are.
                                    for (Entry entry : list) {
                                        if (entry instanceof Event)
                                            ((Event) entry).TransferInfo += "#t_lmenu";
                                    }
                                    listAdapter.insertData(list);
                                    if (AppConfiguration.get().homeStyle != 302) {
                                        listView.setBackgroundColor(getResources().getColor(R.color.back));
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void configComment(final Event event, final boolean force) {
        // commentSource has the form "id?key=value&key=value": for example "555?type=1&x=2" sends
        // id=555, type=1, tid=555 and x=2. Keys are lowercased, and type=1 adds tid equal to the
        // id. A "?" part and an "=" in every pair are needed, or the array indexing throws.
        String commentSource = event.getTransferInfo("commentSource");
        List<NameValue> params = NameValue.list();

        String[] commentFilterStrArr = commentSource.split("\\?");
        params.add(new NameValue("id", commentFilterStrArr[0]));
        String[] commentFilterArr;
        if (commentFilterStrArr[1].contains("&")) {
            commentFilterArr = commentFilterStrArr[1].split("&");
        } else {
            commentFilterArr = new String[]{commentFilterStrArr[1]};
        }
        for (String commentFilter : commentFilterArr) {
            String[] kv = commentFilter.split("=");
            params.add(new NameValue(kv[0].toLowerCase(), kv[1]));
            if ("type".equalsIgnoreCase(kv[0]) && "1".equals(kv[1])) {
                params.add(new NameValue("tid", commentFilterStrArr[0]));
            }
        }

        CommentProxy.getInstance().getList(params, null, force, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> commets) {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // An empty result keeps the current list, but the spinner always stops.
                        if (commets.size() > 0) {
                            List<Entry> commentList = new ArrayList<>();
                            commentList.addAll(commets);
                            listAdapter.setData(commentList);
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });

            }

        });
    }

    private void configContent(final Event event, final boolean force) {
        String tmpCommand = "";
        // An explicit command other than ":" is kept unless a search keyword is active. dynActurl
        // builds ":@@" + ActionUrl, a keyword builds ":" + keyword ("cat" becomes ":cat"), and
        // otherwise iCMD or ":" is used.
        if (TextUtils.isEmpty(command) || ":".equals(command) || !TextUtils.isEmpty(searchKeyword)) {
            if (event.hasTransferInfo("dynActurl")) {
                tmpCommand = ":@@" + event.ActionUrl;
                // When the tab also has dynActurl, loading is handed to the search option bar and
                // this method returns without requesting anything.
                if (tabEvent != null && tabEvent.hasTransferInfo("dynActurl")) {
                    searchOptionBarHelper.setCurrentSearchOption(0, event);
                    return;
                }
                if (event.hasTransferInfo("iCMD") && event.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
                    geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                }
            } else if (!TextUtils.isEmpty(searchKeyword)) {
                tmpCommand = ":" + searchKeyword;
            } else {
                tmpCommand = event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":";
            }
            command = tmpCommand;
        }


        // Page size is QBCount, or 20 when QBCount is null. Room, Style 34 or 53, StartUp 83 and
        // hasIndex sections pass null instead, leaving the size to the server.
        Integer quotesCount = null;

        if (!(event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || "53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.hasTransferInfo("hasIndex"))) {
            quotesCount = event.getQBCount() != null ? event.getQBCount().intValue() : 20;
        }

        if (sectionEvent.hasTransferInfo("localStory") || sectionEvent.hasTransferInfo("localPhoto") || sectionEvent.hasTransferInfo("localVideo") || sectionEvent.hasTransferInfo("localUser")) {

            String keyword;

            // The first local flag found chooses the keyword. localAccount is turned into a JSON
            // array string, so "a,b" becomes ["a","b"].
            if (sectionEvent.hasTransferInfo("localStory")) {
                keyword = "localStory";
            } else if (sectionEvent.hasTransferInfo("localPhoto")) {
                keyword = "localPhoto";
            } else if (sectionEvent.hasTransferInfo("localVideo")) {
                keyword = "localVideo";
            } else if (sectionEvent.hasTransferInfo("localUser")) {
                keyword = "localUser";
            } else {
                keyword = "";
            }
            JSONArray jsonArray = new JSONArray();
            String localAccount = null;
            if (sectionEvent.hasTransferInfo("localAccount")) {
                localAccount = sectionEvent.getTransferInfo("localAccount");
                if (localAccount.contains(",")) {
                    for (String account : localAccount.split(",")) {
                        jsonArray.put(account);
                    }
                } else {
                    jsonArray.put(localAccount);
                }
                localAccount = jsonArray.toString();
            }

            ChainUtil.loadLocal(AppConfiguration.get().ACCOUNT_ID,
                    AppConfiguration.get().EOS_ACCOUNT_NAME,
                    keyword,
                    localAccount,
                    sectionEvent.hasTransferInfo("localFollowAccount"),
                    new CommandCallback() {
                        @Override
                        public void callback() {
                            if (mActivity == null) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActivity != null) {
                                        // getAll, events and chats are the results held by the
                                        // command callback. The sorting steps below reorder them
                                        // in place before they reach the adapter.
                                        List<Entry> list = getAll();
                                        needRedirect(list);
                                        // Section 1464317 is sorted by title and gets a trailing
                                        // placeholder Event with ID 0, tagged "#t_lmenu".
                                        if (event.ID == 1464317) {
                                            sortByTitle(event);
                                            Event dummy = new Event();
                                            dummy.ID = 0l;
                                            dummy.TransferInfo = "#t_lmenu";
                                            events.add(dummy);
                                        }

                                        if (sectionEvent.hasTransferInfo("localUser")) {
                                            sortByTitle(event);
                                        } else if ((sectionEvent.isTeam() && events.size() > 0) || sectionEvent.hasTransferInfo("hasIndex")) {
                                            sortByAccountName();
                                        } else if ("34".equals(sectionEvent.getTransferInfo("Style")) || "53".equals(sectionEvent.getTransferInfo("Style"))) {
                                            sortByTitle(sectionEvent);
                                        }
                                        // Chats are grouped by account when the card flag is set.
                                        // localUser sections show every entry, and the others show
                                        // only the chats.
                                        groupChat(chats);

                                        if (sectionEvent.hasTransferInfo("localUser")) {
                                            listAdapter.setData(getAll());
                                        } else {
                                            listAdapter.setChatData(chats);
                                        }
                                        if (shouldNotifyContentList) {

                                            if (getAll().size() > 0) {
                                                EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                                            }
                                        }
                                    }

                                    refreshLayout.setRefreshing(false);
                                    if (AppConfiguration.get().homeStyle != 302) {
                                        listView.setBackgroundColor(getResources().getColor(R.color.back));
                                    }
                                }
                            });
                        }
                    });
        } else {
            if (sectionEvent.hasTransferInfo("localERA")) {
                // localERA sections run the "localERA" command with the geocode and page size
                // instead of the section's own command.
                EventProxy.getInstance().command(sectionId, "localERA", geocode, null, null, quotesCount, force, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> {

                                if (mActivity != null) {
                                    List<Entry> list = getAll();
                                    needRedirect(list);
                                    if (event.ID == 1464317) {
                                        sortByTitle(event);
                                        Event dummy = new Event();
                                        dummy.ID = 0l;
                                        dummy.TransferInfo = "#t_lmenu";
                                        events.add(dummy);
                                    }

                                    if (sectionEvent.StartUp == 83) {
                                        sortByTitle(event);
                                    } else if ((sectionEvent.isTeam() && events.size() > 0)) {
                                        sortByAccountName();
                                    } else if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")) || "53".equals(sectionEvent.getTransferInfo("Style"))) {
                                        sortByTitle(sectionEvent);
                                    }
                                    groupChat(chats);
                                    if (!"53".equals(sectionEvent.getTransferInfo("Style"))) {
                                        // Puts SubType 100 chats first. Collections.sort is
                                        // stable, so order within each group is kept: [A(5),
                                        // B(100), C(7), D(100)] becomes [B, D, A, C].
                                        Collections.sort(chats, (chat1, chat2) -> {
                                            if (chat1.SubType == 100 && chat2.SubType == 100) {
                                                return 0;
                                            } else if (chat1.SubType != 100 && chat2.SubType != 100) {
                                                return 0;
                                            } else {
                                                return chat1.SubType == 100 ? -1 : 1;
                                            }
                                        });
                                    }

                                    // Style 53, StartUp 83 and section 1464317 show the sorted
                                    // list. Style 41 puts a Chat of Type -3 carrying the section
                                    // cover first. Style 47 folds entries into the first one, and
                                    // every other style shows all entries.
                                    if ("53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || event.ID == 1464317) {
                                        listAdapter.setData(list);

                                    } else if ("41".equals(sectionEvent.getTransferInfo("Style"))) {
                                        List<Entry> tmp = getAll();
                                        Chat photrait = new Chat();
                                        photrait.Type = -3;
                                        photrait.FileUrl = sectionEvent.CoverUrl;
                                        tmp.add(0, photrait);
                                        listAdapter.setData(tmp);
                                    } else if ("47".equals(sectionEvent.getTransferInfo("Style"))) {
                                        // The first three entries are added to the first entry's
                                        // relationItems, and entries 1 and 2 are then removed,
                                        // index 2 first so the indexes do not shift. For example,
                                        // [E, X, Y, Z] becomes [E, Z], with E holding E, X and Y.
                                        if (list.get(0) instanceof Event) {
                                            Event event = (Event) list.get(0);
                                            if (event.relationItems == null) {
                                                event.relationItems = new ArrayList<>();
                                            }
                                            ((List) event.relationItems).add(list.get(0));
                                            ((List) event.relationItems).add(list.get(1));
                                            ((List) event.relationItems).add(list.get(2));

                                            list.remove(2);
                                            list.remove(1);
                                            listAdapter.setData(list);
                                        }
                                    } else {
                                        listAdapter.setData(getAll());
                                    }

                                    if (shouldNotifyContentList) {
                                        if (getAll().size() > 0) {
                                            EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                                        }
                                    }
                                } else {
                                    if (ret == 99 || "99".equals(error)) {
                                        if (mActivity != null) {
                                            mActivity.runOnUiThread(() -> {
                                                errorLayout.setVisibility(View.VISIBLE);
                                                refreshLayout.setVisibility(View.GONE);
                                            });
                                        }
                                    }
                                }
                                refreshLayout.setRefreshing(false);
                                if (AppConfiguration.get().homeStyle != 302) {
                                    listView.setBackgroundColor(getResources().getColor(R.color.back));
                                }
                            });
                        }
                    }

                });
            } else if (sectionEvent.hasTransferInfo("localPlayListRadio")) {
                // The play history is read from the database on the calling thread, and only the
                // adapter update is posted to the UI thread.
                ChatHistroyDBUtil dbUtil = new ChatHistroyDBUtil();
                List chatList = new ArrayList<>();
                chatList.clear();
                chatList.addAll(dbUtil.getHistory("localradiotype"));
                mActivity.runOnUiThread(() -> {
                    if (mActivity != null) {
                        listAdapter.setData(chatList);
                    }
                    refreshLayout.setRefreshing(false);
                    if (AppConfiguration.get().homeStyle != 302) {
                        listView.setBackgroundColor(getResources().getColor(R.color.back));
                    }
                });
            } else if (sectionEvent.hasTransferInfo("localPlayListVideo")) {
                ChatHistroyDBUtil dbUtil = new ChatHistroyDBUtil();
                List chatList = new ArrayList<>();
                chatList.clear();
                chatList.addAll(dbUtil.getHistory("localvideotype"));
                mActivity.runOnUiThread(() -> {
                    if (mActivity != null) {
                        listAdapter.setData(chatList);
                    }
                    refreshLayout.setRefreshing(false);
                    if (AppConfiguration.get().homeStyle != 302) {
                        listView.setBackgroundColor(getResources().getColor(R.color.back));
                    }

                });
            } else {
                // Default path: the section's command with its geocode, page size and force flag.
                // The result handling matches the localERA branch above.
                EventProxy.getInstance().command(sectionId, command, geocode, null, null, quotesCount, force, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                if (mActivity != null) {
                                    List<Entry> list = getAll();
                                    needRedirect(list);
                                    if (event.ID == 1464317) {
                                        sortByTitle(event);
                                        Event dummy = new Event();
                                        dummy.ID = 0l;
                                        dummy.TransferInfo = "#t_lmenu";
                                        events.add(dummy);
                                    }
                                    if (sectionEvent.StartUp == 83) {
                                        sortByTitle(event);
                                    } else if ((sectionEvent.isTeam() && events.size() > 0) || sectionEvent.hasTransferInfo("hasIndex")) {
                                        sortByAccountName();
                                    } else if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")) || "53".equals(sectionEvent.getTransferInfo("Style"))) {
                                        sortByTitle(sectionEvent);
                                    }
                                    groupChat(chats);
                                    if (!"53".equals(sectionEvent.getTransferInfo("Style"))) {
                                        Collections.sort(chats, (chat1, chat2) -> {
                                            if (chat1.SubType == 100 && chat2.SubType == 100) {
                                                return 0;
                                            } else if (chat1.SubType != 100 && chat2.SubType != 100) {
                                                return 0;
                                            } else {
                                                return chat1.SubType == 100 ? -1 : 1;
                                            }
                                        });
                                    }

                                    if ("53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || event.ID == 1464317) {
                                        listAdapter.setData(list);
                                    } else if ("41".equals(sectionEvent.getTransferInfo("Style"))) {
                                        List<Entry> tmp = getAll();
                                        Chat photrait = new Chat();
                                        photrait.Type = -3;
                                        photrait.FileUrl = sectionEvent.CoverUrl;
                                        tmp.add(0, photrait);
                                        listAdapter.setData(tmp);
                                    } else if ("47".equals(sectionEvent.getTransferInfo("Style"))) {
                                        if (list.get(0) instanceof Event) {
                                            Event event = (Event) list.get(0);
                                            if (event.relationItems == null) {
                                                event.relationItems = new ArrayList<>();
                                            }
                                            ((List) event.relationItems).add(list.get(0));
                                            ((List) event.relationItems).add(list.get(1));
                                            ((List) event.relationItems).add(list.get(2));

                                            list.remove(2);
                                            list.remove(1);
                                            listAdapter.setData(list);
                                        }
                                    } else {
                                        listAdapter.setData(getAll());
                                    }

                                    if (shouldNotifyContentList) {

                                        if (getAll().size() > 0) {
                                            EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                                        }
                                    }
                                }
                                refreshLayout.setRefreshing(false);
                                // isAdded guards getResources, which throws once the fragment is
                                // detached.
                                if (AppConfiguration.get().homeStyle != 302 && isAdded()) {
                                    listView.setBackgroundColor(getResources().getColor(R.color.back));
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only when the loaded list is empty. With enableClaim, the integer value, or 1 if the
     * value is not an integer, is the limit. If fewer comments than that come back from the
     * free-claim query, the claim screen opens unless freeClaimType is 23; for example, "3" with 2
     * comments opens it.
     */
    private void needRedirect(List<Entry> list) {
        if (sectionEvent.hasTransferInfo("enableClaim")) {
            if (list.size() == 0) {

                String quotaCheck = sectionEvent.getTransferInfo("enableClaim");
                AtomicInteger maxGift = new AtomicInteger(0);

                if (Util.isInteger(quotaCheck)) {
                    maxGift.set(Integer.parseInt(quotaCheck));
                } else {
                    maxGift.set(1);
                }
                if (maxGift.get() > 0) {
                    CommentProxy.getInstance().getList(AppConfiguration.get().freeClaimId, null, 100, 81, null, true, 20, null, new CommentListCallback() {
                        @Override
                        public void callback(List<Comment> comments) {
                            if (mActivity != null && comments != null) {
                                if (comments.size() < maxGift.get()) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (AppConfiguration.get().freeClaimType != 23) {
                                                ContainerActivity.goClaimZodiac(mActivity);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        } else if (!sectionEvent.hasTransferInfo("nojump") && !sectionEvent.hasTransferInfo("lMenu") && list.size() == 0) {
            if (sectionEvent.hasTransferInfo("rtAct")) {
                String action = sectionEvent.getTransferInfo("rtAct");
                String ret = action.substring(action.contains("/") ? action.lastIndexOf("/") : 0, action.length());
                if (!TextUtils.isEmpty(ret) && ret.length() > 1) {
                    if (!TextUtils.isEmpty(action) && action.startsWith("redirect://")) {
                        ActivityHelper.executeActionCommand((FragmentActivity) mActivity, sectionEvent, action);
                    }
                }
            }
        }
    }

    /**
     * 将聊天分组
     *
     * @param chats
     */
    public void groupChat(List<Chat> chats) {
        // Only card sections are grouped. The first chat of each AccountID stays in the list and
        // later ones are removed through the iterator. Every chat's ID, the first's own included,
        // is appended to that first chat's relationItems. For example, A1(7), B(8), A2(7) becomes
        // [A1, B], with A1 holding A1 and A2.
        if (sectionEvent.hasTransferInfo("card")) {
            Map<Long, Chat> master = new HashMap<>();
            Iterator<Chat> it = chats.iterator();
            while (it.hasNext()) {
                Chat chat = it.next();
                Chat groupMaster;
                if (!master.containsKey(chat.AccountID)) {
                    master.put(chat.AccountID, chat);
                    groupMaster = chat;
                } else {
                    groupMaster = master.get(chat.AccountID);
                    it.remove();
                }
                if (groupMaster.relationItems == null) {
                    groupMaster.relationItems = new ArrayList<>();
                }
                ((List) groupMaster.relationItems).add(chat.ID);
            }
            master.clear();
        }
    }

    public void loadTag(String text) {
        loadTag(text, null);
    }

    /**
     * Shows a modal progress dialog, and every callback path dismisses it. tag must not be null.
     * localUser with an account name runs a user search. Otherwise local stories are searched
     * first, and the remote search API is used when the local results are empty or setSearchData
     * returns false.
     */
    final void loadKeySearch(String text, String tag, String searchAccountName) {
        String v = AppConfiguration.get().APP;
        String keys_name = Util.md5("eos_keys_" + v);
        // The storage name is the MD5 of "eos_keys_" plus the app name, and the key for the
        // current account is stored under "_user_pvk" plus the account id.
        SharedPreferences share = PersistStorage.getStorage(keys_name);
        String defaultKey = "_user_pvk" + AppConfiguration.get().ACCOUNT_ID;
        String priKey = share.getString(defaultKey, "");
        ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        if (tag.equals("localUser") && !TextUtils.isEmpty(searchAccountName)) {
            ChainUtil.searchUser(searchAccountName,
                    AppConfiguration.get().EOS_ACCOUNT_NAME,
                    priKey,
                    text,
                    tag,
                    new CommandCallback() {
                        @Override
                        public void callback() {
                            progress.dismiss();
                            listAdapter.setSearchData(getAll(), text);
                            footView.setLoading(FootView.STATE_NOMORE);
                            isLoadMore = false;
                        }
                    });
        } else {
            ChainUtil.searchLocalStory(String.valueOf(AppConfiguration.get().ACCOUNT_ID), new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (getAll().size() > 0) {
                            if (listAdapter.setSearchData(getAll(), text)) {
                                progress.dismiss();
                                footView.setLoading(FootView.STATE_NOMORE);
                                isLoadMore = false;
                            } else {
                                ChainUtil.searchApi(AppConfiguration.get().profileContractId,
                                        String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                        priKey,
                                        mBound + "",
                                        10000,
                                        tag,
                                        new CommandCallback() {
                                            @Override
                                            public void callback() {
                                                progress.dismiss();
                                                if (ret == 1) {
                                                    listAdapter.setSearchData(getAll(), text);
                                                    footView.setLoading(FootView.STATE_NOMORE);
                                                    isLoadMore = false;
                                                }
                                            }
                                        });
                            }

                        } else {
                            ChainUtil.searchApi(AppConfiguration.get().profileContractId,
                                    String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                    priKey,
                                    mBound + "",
                                    10000,
                                    tag,
                                    new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            progress.dismiss();
                                            if (ret == 1) {
                                                listAdapter.setSearchData(getAll(), text);
                                                footView.setLoading(FootView.STATE_NOMORE);
                                                isLoadMore = false;
                                            }
                                        }
                                    });
                        }
                    } else {
                        progress.dismiss();
                    }
                }
            });
        }
    }

    public void loadTag(String text, List<NameValue> nameValues) {

        // Normalizes the command to start with ":", so "news" becomes ":news" and null becomes
        // ":". Because the command stays in the field, later loadMore pages continue this query.
        if (text != null) {
            if (text.startsWith(":")) {
                command = text;
            } else {
                command = ":" + text;
            }
        } else {
            command = ":";
        }
        if (sectionEvent.hasTransferInfo("iCMD") && sectionEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        // Always a cached (non-forced) request with the section's QBCount as page size; the option
        // bar's name/value list is passed along.
        EventProxy.getInstance().command(sectionId, command, geocode, null, null, sectionEvent.getQBCount(), false, nameValues, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(() -> {

                    // This request treats ret 0 as success. The new list replaces the adapter
                    // data, and an empty result sets the footer to no-more.
                    if (ret == 0) {
                        List<Entry> list = getAll();
                        listAdapter.setData(list);
                        if (list.size() > 0) {
                            footView.setLoading(FootView.STATE_NORMAL);
                            isLoadMore = false;
                        } else {
                            footView.setLoading(FootView.STATE_NOMORE);
                            isLoadMore = false;
                        }
                    } else {
                        footView.setLoading(FootView.STATE_ERROR);
                        isLoadMore = false;
                    }
                });
            }
        });
    }

    public void loadMore() {

        // The flag and footer are set before the request so scroll callbacks that arrive meanwhile
        // do nothing.
        isLoadMore = true;
        footView.setLoading(FootView.STATE_LOADING);
        String searchWord = command;
        if (searchWord == null || ":".equals(searchWord)) {
            if (sectionEvent.hasTransferInfo("iCMD")) {
                searchWord = sectionEvent.getTransferInfo("iCMD");
            } else {
                searchWord = ":";
            }
        }
        if (sectionEvent.hasTransferInfo("iCMD") && sectionEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        // Local sources have no further pages, so the footer goes straight to no-more.
        if (sectionEvent.hasTransferInfo("localERA") || sectionEvent.hasTransferInfo("localStory") || sectionEvent.hasTransferInfo("localPhoto") || sectionEvent.hasTransferInfo("localVideo")) {
            footView.setLoading(FootView.STATE_NOMORE);
            isLoadMore = false;
        } else {
            // Paging uses the adapter's last item time and next page number. The result is handled
            // through listView.post, which runs on the UI thread, and chats are grouped before
            // being appended.
            EventProxy.getInstance().command(sectionId, searchWord, geocode, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), new CommandCallback() {

                @Override
                public void callback() {
                    if (mActivity == null) {
                        return;
                    }
                    listView.post(() -> {
                        if (ret == 1) {
                            groupChat(chats);
                            List<Entry> list = getAll();
                            if (list.size() > 0) {
                                listAdapter.appendData(list);
                                footView.setLoading(FootView.STATE_NORMAL);
                                isLoadMore = false;
                            } else {
                                footView.setLoading(FootView.STATE_NOMORE);
                                isLoadMore = false;
                            }
                        } else {
                            footView.setLoading(FootView.STATE_ERROR);
                            isLoadMore = false;
                        }
                    });
                }
            });
        }
    }

    @Override
    public long[] getChatDataIds() {
        // Returns null before onCreateView has built the adapter.
        if (listAdapter != null) {
            return listAdapter.getDataIds();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled here: 46 passes the first picked photo path, 47
        // passes a location and address to the form, and 50 forces a reload.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 46) {
                if (form60View != null) {
                    String[] photos = data.getStringArrayExtra("photos");
                    if (photos.length > 0) {
                        String photo = photos[0];
                        form60View.setPhotoPath(photo);
                    }
                }
            } else if (requestCode == 47) {
                if (form60View != null) {
                    form60View.setLocation(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0), data.getStringExtra("address"));
                }
            } else if (requestCode == 50) {
                refreshView(true);
            }
        }
        // The bottom bar receives every result, whatever the result code.
        if (bottomBarHelper != null) {
            bottomBarHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setAdsVisible(boolean visible) {
        // Affects only later configAds and whenSetListData calls; containers already shown stay as
        // they are.
        isADSVisible = visible;
    }

    @Subscribe
    public void whenUpdateActionBarPoints(PopFishEvent event) {
        if (event != null) {
            // Needs irc and ircFloat on the section. irc, ircInterval and ircMax come from
            // refreshView's irc step, so this runs correctly only after that step has posted.
            if (sectionEvent != null && sectionEvent.hasTransferInfo("irc") && sectionEvent.hasTransferInfo("ircFloat")) {
                mActivity.runOnUiThread(() -> {
                    int isFloat;
                    // A null ircFloat counts as 1. Type 1 creates a fish popup once and then
                    // reconfigures and restarts it. Type 2 builds a new diamond popup on each
                    // event.
                    if (sectionEvent.getTransferInfo("ircFloat") != null) {
                        isFloat = Integer.parseInt(sectionEvent.getTransferInfo("ircFloat"));
                    } else {
                        isFloat = 1;
                    }
                    if (isFloat == 1) {
                        if (popup == null) {
                            popup = new FishAnimationPopup(irc, mActivity);
                            popup.config(ircInterval, ircMax);
                        } else {
                            popup.config(ircInterval, ircMax);
                            popup.setIsStart(true);
                            popup.setCurrentTime();
                        }

                    } else if (isFloat == 2) {
                        DiamondAnimationPopup popup = new DiamondAnimationPopup(irc, mActivity);
                        popup.config(ircInterval, ircMax, null);
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set at attach time so that bus handlers running before onCreateView already have the
        // activity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }
}
