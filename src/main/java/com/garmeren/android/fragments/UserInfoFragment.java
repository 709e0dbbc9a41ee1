/*
 * Shows one account's profile as a single RecyclerView list: a header, an optional story bar,
 * option menus, a verify entry, failed stories and chain stories. refresh fetches the profile,
 * then loadStories picks one story source from configuration and starts the menu loads. Each
 * finished loadOptions raises loaded, and showList only builds rows once loaded equals loadMax.
 * showList mixes marker objects with Events and Chats into one list for OptionAdapter, which picks
 * a view type and holder per row. Bus events trigger refreshes, header icon updates or stream
 * playback, and OptionHolder routes menu taps to other screens.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.StoryResendSuccess;
import com.garmeren.android.events.TipFailedEosStoryEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.fragments.helper.UserInfoHeadHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.StyleHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.ChatEosHotHolder;
import com.garmeren.android.view.timeline.CommentEosStoryHolder;
import com.garmeren.android.view.timeline.ProfileStyleKmenuViewHolder;
import com.garmeren.android.view.timeline.StoryBarView;
import com.garmeren.android.view.timeline.UserKmenuViewHolder;
import com.garmeren.android.view.timeline.VIdeoEspeciallyViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaActivity;
import com.garmeren.module.businesscardcircle.BusinessCardUserInfoHelper;
import com.garmeren.module.businesscardcircle.MpLinkItemHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.ibaa.holder.RadioStationHolder;
import com.garmeren.module.linglongcat.events.RefreshProfileEvent;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class UserInfoFragment extends Fragment implements EventFragment {
    /**
     * Set in onAttach and again in onCreate. Used for every UI-thread post, inflation and
     * navigation below.
     */
    Activity mActivity;
    /**
     * Number of loadOptions completions showList waits for. refresh sets it to 2 for the signed-in
     * user's own profile and 1 for anyone else's.
     */
    int loadMax = 0;
    /**
     * Owner of the shown profile. It must be non-null before the view is created, because refresh
     * and onSaveInstanceState unbox it.
     */
    public Long accountId;
    private ImageView settingImage;
    private RecyclerView listView;
    private RelativeLayout actionLayout;
    private OptionAdapter listAdapter;
    private View mContentView;
    /**
     * Entries from the profileMenuId command. loadOptions replaces the list on each successful
     * load.
     */
    private List<Entry> moduleOptions;
    /**
     * Entries from the profileMeId command. For the own profile, loadChatOptionsforPersonage
     * appends the PROFILE_ID entries to them.
     */
    private List<Entry> staticOptions;
    /**
     * Chats from the chain list. They are replaced on each successful fetch and kept as they were
     * when a fetch fails.
     */
    private List<Chat> eosStoryOptions;
    /**
     * Null until getProfile first succeeds. showList, the adapter and the click handlers all
     * dereference it, so rows are only built after it is set.
     */
    private Event profile;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View errorLayout, errorBtn;
    private UserInfoHeadHelper userInfoHelper;
    private BusinessCardUserInfoHelper cardUserInfoHelper;
    /**
     * Used only when profileStyle is 99, where it is the whole option list below the header.
     */
    private List<Entry> chatOptions;
    /**
     * Path of the last cover photo picked in onActivityResult.
     */
    private String path;
    private IjkVideoView mVideoView;
    /**
     * Count of loadOptions callbacks finished since the last refresh. lodeMeChat sets it straight
     * to loadMax.
     */
    private int loaded = 0;
    /**
     * Copied from the last ZorroEvent. Nothing else in this class reads it.
     */
    int flag = 0;
    private RoundedImageView editMenu;
    /**
     * Receives the profile after each successful getProfile.
     */
    private UserInfoActivity.LoadUserCallback loadUserCallback;
    /**
     * Passed to the header helper constructors when a header holder is created.
     */
    private boolean isToBack = false;
    /**
     * Shared by every RadioStationHolder this adapter creates.
     */
    public List<Long> radioStationIDList = new ArrayList<>();
    /**
     * Passed to UserInfoHeadHelper.setisSearch once the non-card header is built.
     */
    private boolean isSearch = false;


    /**
     * The factories set fields directly rather than through an arguments Bundle. After the
     * fragment is recreated, only accountId comes back (via onSaveInstanceState), while the
     * callback and flags return to their defaults.
     */
    public static UserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }
    /**
     * Same as the first factory, but also marks the header as opened from search.
     */
    public static UserInfoFragment newInstance(Long accountId,boolean isSearch, UserInfoActivity.LoadUserCallback loadUserCallback) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = accountId;
        fragment.isSearch = isSearch;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }
    /**
     * Same as the first factory, with isToBack forwarded to the header helper.
     */
    public static UserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback,boolean isToBack) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        fragment.isToBack = isToBack;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // A saved id overrides whatever the factory set, so the same account is shown after
        // recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
        // Registered here and removed in onDestroy. Subscribers can therefore run at any point
        // between those two, including when no view exists yet.
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so mActivity is available this early.
        if (context instanceof Activity){
            mActivity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_userinfo, container, false);
        settingImage = (ImageView) mContentView.findViewById(R.id.setting_btn);
        actionLayout = (RelativeLayout) mContentView.findViewById(R.id.action_layout);
        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        mVideoView = (IjkVideoView)mContentView.findViewById(R.id.zorro_videoView);
        // The error button logs out locally. It closes the hosting activity unless that is
        // MainActivity, which stays open.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(mActivity);
                if (!(mActivity instanceof MainActivity)) {
                    mActivity.finish();
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh forces a reload. The spinner is only stopped in showList.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        // The adapter starts empty and is filled by showList through setData.
        listAdapter = new OptionAdapter();
        listView.setAdapter(listAdapter);

        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, 0);
            }
        });

        // With homeStyle 302 the action bar is shown and the card becomes an inset card below
        // action_layout, with 10dp side and bottom margins and a 16dp radius. Any other style just
        // sets a plain background. The same style value also suppresses separator rows in showList
        // and adds margins to option rows.
        if (AppConfiguration.get().homeStyle == 302) {
            actionLayout.setVisibility(View.VISIBLE);
            int padding = Util.dip2px(mActivity, 10);
            CardView cardView = (CardView) mContentView.findViewById(R.id.card_layout);
            cardView.setRadius(Util.dip2px(mActivity, 16));
            cardView.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70_1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(padding, 0, padding, padding);
            params.addRule(RelativeLayout.BELOW, R.id.action_layout);
            cardView.setLayoutParams(params);
            View view = mContentView.findViewById(R.id.contant_layout);
            // These padding values are raw pixels, not converted with dip2px like the margins
            // above.
            view.setPadding(0, 16, 0, 16);
            view.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70);
        } else {
            mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));
        }
        editMenu = (RoundedImageView) mContentView.findViewById(R.id.edit_menu_btn);

        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putLong unboxes accountId, which is why it has to be set before this runs.
        outState.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first load passes force=false. Pull-to-refresh and most bus events pass true.
        refresh(false);
    }

    /**
     * Resets the load counter and target before any callback can arrive. For example, on the own
     * profile loadMax is 2 because the profileMenuId and profileMeId loads both have to finish.
     */
    public void refresh(final boolean force) {
        loaded = 0;
        if (accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            loadMax = 2;
        } else {
            loadMax = 1;
        }
        UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
            public void callback(Event event) {
                // ret and error are read from the callback object itself. On success the profile
                // is stored before loadStories, since the later steps dereference it.
                if (ret == 1 && event != null) {
                    profile = event;
                    loadStories(force);
                    if (loadUserCallback != null) {
                        loadUserCallback.callback(profile);
                    }
                } else {
                    // Only error "99" swaps the list for the error layout. Other failures change
                    // nothing, so a running refresh spinner is not stopped.
                    if ("99".equals(error)) {
                        if (mActivity != null) {
                            // Posted to the UI thread because view changes must run there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    mSwipeRefreshLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                }


            }
        });

    }

    /**
     * The branches are exclusive and tried in order: chain contract (profileContractId non-empty
     * and freeClaimType not 100), then the profileStoryId command, then profileStyle 99, then
     * menus only. Every branch except style 99 ends by loading profileMenuId and, for the own
     * profile, profileMeId, which matches loadMax.
     */
    private void loadStories(final boolean force) {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId) && AppConfiguration.get().freeClaimType != 100) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A one-element JSON array holding the profile's account id as a string, for
                    // example ["42"].
                    JSONArray uinArray = new JSONArray();
                    uinArray.put(String.valueOf(profile.getAccountId()));
                    // Reads a stored value from preferences named by the md5 of "eos_keys_" plus
                    // APP. The default is an empty string when nothing is stored.
                    SharedPreferences tideAccount = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    String owner_pvk = tideAccount.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0L, false, AppConfiguration.get().EOS_ACCOUNT_NAME, profile.getId(),
                            String.valueOf(profile.getAccountId()), uinArray.toString(), owner_pvk,
                            AppConfiguration.get().profileContractId, profile.StartUp, 10.0, 0, "",
                            force, "60", "0", 999, new ChainListCallback() {
                                @Override
                                public void callback(final boolean ret, final List<Chat> chats) {
                                    // The chain callback is moved back onto the UI thread before
                                    // it touches the lists.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the previous eosStoryOptions stay. The
                                            // menus are still loaded, so the list is built either
                                            // way.
                                            if (ret) {
                                                if (eosStoryOptions == null) {
                                                    eosStoryOptions = new ArrayList<>();
                                                } else {
                                                    eosStoryOptions.clear();
                                                }
                                                eosStoryOptions.addAll(chats);
                                            }
                                            loadOptions(AppConfiguration.get().profileMenuId, force);
                                            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                                loadOptions(AppConfiguration.get().profileMeId, force);
                                            }
                                        }
                                    });
                                }
                            });
                }
            });
        } else if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            // The command suffix is ":@" plus the account id, for example ":@42". The returned
            // chats go to the adapter only when ret is 1, and the menus are loaded whatever the
            // result.
            EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@" + accountId, null, null, force, new CommandCallback() {
                public void callback() {
                    if (ret == 1) {
                        listAdapter.setStories(chats);
                    }

                    loadOptions(AppConfiguration.get().profileMenuId, force);
                    if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                        loadOptions(AppConfiguration.get().profileMeId, force);
                    }
                }
            });
        } else if (AppConfiguration.get().profileStyle == 99) {
            // Style 99 skips the menu loads entirely. lodeMeChat fills chatOptions instead.
            lodeMeChat(AppConfiguration.get().PROFILE_ID);
        } else {
            loadOptions(AppConfiguration.get().profileMenuId, force);
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                loadOptions(AppConfiguration.get().profileMeId, force);
            }
        }
    }

    /**
     * Always forces the fetch. It sets loaded to loadMax before anything else, so showList builds
     * rows even when the command fails; in that case only the header row is shown.
     */
    private void lodeMeChat(Long profileId) {
        EventProxy.getInstance().command(profileId, ":", null, null, true, new CommandCallback() {
            public void callback() {
                super.callback();
                loaded = loadMax;
                List<Entry> contractOptions;
                if (ret == 1) {
                    contractOptions = getAll();
                    chatOptions = contractOptions;
                }
                showList();
            }
        });
    }

    /**
     * loaded is raised before ret is checked, so a failed load still counts toward loadMax and the
     * list still appears. The result is stored by matching profileId against the configured ids;
     * if profileMenuId and profileMeId were equal, the first branch would take it as
     * moduleOptions.
     */
    private void loadOptions(final Long profileId, final boolean force) {
        EventProxy.getInstance().command(profileId, ":", null, null, force, new CommandCallback() {
            public void callback() {
                loaded++;
                List<Entry> contractOptions;
                if (ret == 1) {
                    if (profileId.longValue() == AppConfiguration.get().profileMenuId.longValue()) {
                        contractOptions = getAll();
                        moduleOptions = contractOptions;
                    } else if (profileId.longValue() == AppConfiguration.get().profileMeId.longValue()) {
                        contractOptions = getAll();
                        staticOptions = contractOptions;
                    }
                }
                // The chained PROFILE_ID fetch runs after every loadOptions result, and its
                // callback is what calls showList.
                loadChatOptionsforPersonage(profileId);
            }
        });

    }

    /**
     * Always fetches the PROFILE_ID command with force. Its entries are kept only for the
     * profileMeId request on the own profile, and for the profileMenuId request they are dropped.
     * showList runs after either request, which can lead to more than one rebuild once loaded
     * reaches loadMax, each one replacing the adapter data.
     */
    private void loadChatOptionsforPersonage(final Long profileId) {
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    // Relies on profile having been set in refresh before this chain started.
                    if (profileId.longValue() == AppConfiguration.get().profileMeId.longValue() && UserInfoFragment.this.profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                        if (staticOptions == null) {
                            // A failed profileMeId load leaves staticOptions null, so this creates
                            // the list rather than appending to it.
                            staticOptions = getAll();
                        } else {
                            staticOptions.addAll(getAll());
                        }
                    }

                }
                showList();
            }
        });
    }

    /**
     * Builds rows only once every expected load has finished. For example, take an own profile
     * with no stories, homeStyle not 302, 3 menu entries, 2 me entries and verifyId set. The list
     * becomes Head, Blank, 3 menu rows, Blank, 2 me rows, Blank, Verify, Blank, which is 11 rows.
     */
    private void showList() {
        if (loaded == loadMax) {
            // A raw list lets marker objects, Events and Chats sit together in the one list given
            // to setData.
            final List allList = new ArrayList<>();
            // The header is always row 0. onBindViewHolder and getItemViewType rely on that
            // position.
            allList.add(new HeadObject());
            if (AppConfiguration.get().profileStyle == 99) {
                // In profile style 99 only chatOptions are shown; if its command failed
                // chatOptions stays null and no options are added.
                if (chatOptions != null) {
                    allList.addAll(chatOptions);
                }
            } else {
                // Reads the stories set on the adapter by the profileStoryId branch.
                if (listAdapter.stories != null && listAdapter.stories.size() > 0) {
                    allList.add(new StoryObject());
                } else {
                    if (AppConfiguration.get().homeStyle != 302) {
                        allList.add(new BlankObject());
                    }
                }
                if (listAdapter.failedStories != null && listAdapter.failedStories.size() > 0) {
                    allList.addAll(listAdapter.failedStories);
                }
                if (moduleOptions != null && moduleOptions.size() > 0) {
                    // With profileStyle 2 the menu entries are replaced by one video row. With
                    // profileStyle 4, below, the me entries become one profile row with no
                    // separator after it.
                    if (AppConfiguration.get().profileStyle == 2) {
                        allList.add(new VideoObject());
                    } else {
                        allList.addAll(moduleOptions);
                    }
                    if (AppConfiguration.get().homeStyle != 302) {
                        allList.add(new BlankObject());
                    }
                }

                if (staticOptions != null && staticOptions.size() > 0) {
                    if (AppConfiguration.get().profileStyle == 4) {
                        allList.add(new ProfileObject());
                    } else {
                        allList.addAll(staticOptions);
                        if (AppConfiguration.get().homeStyle != 302) {
                            allList.add(new BlankObject());
                        }
                    }
                }
                // Adds a made-up Event carrying verifyId and the localized verify title. The click
                // handler matches it by ID and opens the verify center.
                if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    if (AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0) {
                        Event veriryEvent = new Event();
                        veriryEvent.ID = AppConfiguration.get().verifyId;
                        veriryEvent.DeviceName = getResources().getString(R.string.verify);
                        allList.add(veriryEvent);
                        if (AppConfiguration.get().homeStyle != 302) {
                            allList.add(new BlankObject());
                        }
                    }
                }

                // Chain stories always come last.
                if (eosStoryOptions != null && eosStoryOptions.size() > 0) {
                    allList.addAll(eosStoryOptions);
                }
            }
            // With no activity the rows are never handed to the adapter and the spinner keeps
            // running.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        if (listAdapter != null) {
                            listAdapter.setData(allList);
                        }
                    }
                });
            }
        }
    }

    /**
     * HeadObject and the four marker classes below carry no data. getItemViewType turns them into
     * types by instanceof: Head 0, Story 2, Blank 1, Video 15, Profile 16.
     */
    private class HeadObject extends ExtraObject {
    }

    private class StoryObject extends ExtraObject {
    }

    private class BlankObject extends ExtraObject {
    }

    private class VideoObject extends ExtraObject {
    }

    private class ProfileObject extends ExtraObject {
    }

    @Override
    public Event getCurrentEvent() {
        // Returns null until the first profile load succeeds.
        return profile;
    }

    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent event) {
        // The header helper that exists depends on profileStyle, so the refresh goes to the card
        // helper only in style 99.
        if (AppConfiguration.get().profileStyle == 99) {
            if (cardUserInfoHelper != null) {
                cardUserInfoHelper.refreshHeadIcon();
            }
        } else if (userInfoHelper != null) { // a main tab not shown yet has no head; it loads the new icon when shown
            userInfoHelper.refreshHeadIcon();
        }
    }

    @Subscribe
    public void ForBackToHomePager(BackToHomePager back) {
        ((FragmentActivity) mActivity).getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void whenStoryCreated(StoryCreateEvent event) {
        // A newly created story forces a full reload.
        refresh(true);
    }

    @Subscribe
    public void whenProfileRefresh(RefreshProfileEvent e) {
        // A forced reload, the same as pull-to-refresh.
        refresh(true);
    }

    @Subscribe
    public void whenResendStorySuccess(StoryResendSuccess event) {
        // Removes the failed copy by equals before reloading, so the resent story is not shown
        // twice.
        listAdapter.removeFailedItem(event.chat);
        refresh(true);
    }

    @Subscribe
    public void whenStoryFailed(TipFailedEosStoryEvent event) {
        // Only acts inside MainActivity. It builds a placeholder Chat for the failed story, keeps
        // it in the adapter's failedStories, and reloads so showList places it after the story
        // bar.
        if (mActivity instanceof MainActivity) {
            Chat chat = new Chat();
            chat.m_FirstName = event.accountName;
            // A profile Radius of 0 falls back to 7. getItemViewType sends chats with the onChain
            // extra info and Radius 7 to the chain layouts (type 6 or 7).
            chat.Radius = profile.Radius == 0 ? 7 : profile.Radius;
            if (!TextUtils.isEmpty(event.url)) {
                // For example, a url ending in "jpg" or "m4a" becomes FileUrl, any other non-empty
                // url becomes PageUrl, and an empty url sets neither.
                if (event.url.endsWith("jpg") || event.url.endsWith("m4a")) {
                    chat.FileUrl = event.url;
                } else {
                    chat.PageUrl = event.url;
                }
            }
            chat.ExtraInfo = "#onChain=" + event.onChain;
            chat.Message = event.message;
            chat.Type = 404;
            listAdapter.setFailedEosStories(chat);
            refresh(false);
        }
    }

    @Subscribe
    public void playzorrolive(ZorroEvent event) {
        // Any current playback is stopped and released before the new source is set up.
        flag = event.flag;

        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        // Loads the ijk native libraries, then begins native profiling, before the player is used.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView.setVideoPath(event.url);
        // Returns true for every error, which reports it as handled without taking any other
        // action.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                return true;
            }
        });
        // The broadcast also reaches stopped packages because of FLAG_INCLUDE_STOPPED_PACKAGES.
        // Its "name" extra carries the url when playing and the literal "name" when stopped.
        Intent intent = new Intent();
        intent.setAction("sendBroad");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (event.isPlay) {
            // For example, a url containing ".mp3" uses the Android player, and any other url uses
            // the ijk player.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 30 returns picked photos. Only the first path becomes the cover, and an
            // empty array is ignored. The upload goes through whichever header helper matches
            // profileStyle, and the forced refresh then reloads the profile.
            if (requestCode == 30) {
                String[] photoPathArr = data.getStringArrayExtra("photos");
                if (photoPathArr.length > 0) {
                    path = photoPathArr[0];
                    if (AppConfiguration.get().profileStyle == 99) {
                        cardUserInfoHelper.uploadNewCover(path);
                    } else {
                        userInfoHelper.uploadNewCover(path);
                    }
                    refresh(true);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no bus event reaches this fragment after it
        // is destroyed.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * entries holds the rows built by showList. stories and failedStories are separate feeds that
     * showList reads when it builds those rows.
     */
    public class OptionAdapter extends RecyclerView.Adapter {
        public List<Entry> entries = new ArrayList<>();
        public List<Chat> stories = new ArrayList<>();
        public List<Chat> failedStories = new ArrayList<>();

        public void setStories(List<Chat> stories) {
            // Keeps the given list itself and does not notify. The rows only change on the next
            // showList.
            this.stories = stories;
        }

        public void setFailedEosStories(Chat chat) {
            // Appends without checking for duplicates. The new row only appears after the next
            // showList.
            failedStories.add(chat);
        }

        public void removeFailedItem(Chat chat) {
            // Removes by equals, so it needs the same Chat the event refers to.
            failedStories.remove(chat);
        }

        public void setData(List<Entry> list) {
            // Copies the rows into this adapter's own list, then redraws everything.
            entries.clear();
            entries.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view;
                // In style 99 the card helper is built and initialised here. Other styles build
                // UserInfoHeadHelper, with or without isToBack, then call initView and
                // setisSearch.
                if (AppConfiguration.get().profileStyle == 99) {
                    view = LayoutInflater.from(mActivity).inflate(R.layout.business_card_head, listView, false);
                    cardUserInfoHelper = new BusinessCardUserInfoHelper(mActivity, view);
                    cardUserInfoHelper.initView();
                } else {
                    view = LayoutInflater.from(mActivity).inflate(R.layout.user_info_head, listView, false);
                    if (isToBack){
                        if (AppConfiguration.get().profileStyle == 99) {
                            cardUserInfoHelper = new BusinessCardUserInfoHelper(mActivity, view,isToBack);
                        } else {
                            userInfoHelper = new UserInfoHeadHelper(mActivity, view,isToBack);
                        }
                    }else {
                     if (AppConfiguration.get().profileStyle == 99) {
                        cardUserInfoHelper = new BusinessCardUserInfoHelper(mActivity, view);
                    } else {
                         userInfoHelper = new UserInfoHeadHelper(mActivity, view);
                    }
                }
                    userInfoHelper.initView();
                    userInfoHelper.setisSearch(isSearch);



                }
                return new HeadHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.seperator, listView, false);
                return new BlankHolder(view);
            } else if (viewType == 2) {
                // The bar is built with style 3 and the current stories. The holder keeps the bar
                // so later binds can give it fresh stories.
                StoryBarView view = new StoryBarView(mActivity);
                view.getContentView();
                view.setStyle(3);
                view.setData(stories);
                StoryHolder holder = new StoryHolder(view.getContentView());
                holder.setBarView(view);
                return holder;
            } else if (viewType == 5) {
                final View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_radiostation_ui, parent, false);
                // Each radio holder gets the shared id list and a reference to this adapter.
                final BaseViewHolder<Chat> holder = new RadioStationHolder(view,radioStationIDList,mActivity);
                holder.setActivity(mActivity);
                holder.setAdapter(listAdapter);
                return holder;
            } else if (viewType == 6) {
                final View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_eos_hot, parent, false);
                final BaseViewHolder<Chat> holder = new ChatEosHotHolder(view);
                holder.setActivity(mActivity);
                return holder;
            } else if (viewType == 12) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_userkmenu_ui, parent, false);
                // The profile is captured at creation, and onBindViewHolder binds it again at
                // position 1.
                BaseViewHolder<Event> holder = new UserKmenuViewHolder(view, profile,mActivity);
                holder.setActivity(mActivity);
                return holder;
            } else if (viewType == 13) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_mp_link, parent, false);
                BaseViewHolder<Chat> holder = new MpLinkItemHolder(view);
                holder.setActivity(mActivity);
                return holder;
            } else if (viewType == 7) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.comment_eos_story_item, parent, false);
                final BaseViewHolder<Chat> holder = new CommentEosStoryHolder(view);
                holder.setActivity(mActivity);
                return holder;
            } else if (viewType == 15) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_especially, parent, false);
                // Needs a FragmentActivity host. It receives the menu id and the profile owner's
                // id.
                BaseViewHolder<Event> holder = new VIdeoEspeciallyViewHolder(view, AppConfiguration.get().profileMenuId, profile.AccountID, (FragmentActivity) mActivity);
                holder.setActivity(mActivity);
                return holder;
            } else if (viewType == 16) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_userkmenu_ui, parent, false);
                // Built with the current staticOptions and rebound with them in onBindViewHolder.
                return new ProfileStyleKmenuViewHolder(view,staticOptions,mActivity);
            } else {
                // Type 3, and any type not matched above, gets the plain option row.
                View view = LayoutInflater.from(mActivity).inflate(R.layout.profile_option_menu, listView, false);
                return new OptionHolder(view);
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Row 0 is always the header, so it is bound through whichever helper matches
            // profileStyle, and the method returns early.
            if (position == 0) {
                if (AppConfiguration.get().profileStyle == 99) {
                    cardUserInfoHelper.bindData(profile);
                } else {
                    userInfoHelper.bindData(profile);
                }
                return;
            } else if (position == 1) {
                // This is the same condition getItemViewType used to return 12 for row 1, which is
                // what makes the cast valid.
                if (profile.hasTransferInfo("kMenu") && AppConfiguration.get().APP.equals("cloudradio")) {
                    UserKmenuViewHolder holder1 = (UserKmenuViewHolder) holder;
                    holder1.bindData(profile);
                }
            }
            if (holder instanceof ProfileStyleKmenuViewHolder) {
                ProfileStyleKmenuViewHolder holder1 = (ProfileStyleKmenuViewHolder) holder;
                holder1.bindData(staticOptions);
            }

            // Story rows have no entry of their own to bind; the bar just takes the current
            // stories.
            if (holder instanceof StoryHolder) {
                ((StoryHolder) holder).barView.setData(stories);
                return;
            }
            // The casts below hold only because getItemViewType chose each holder from the class
            // of the entry at this position.
            Entry option = entries.get(position);
            if (holder instanceof UserInfoFragment.OptionHolder) {
                ((OptionHolder) holder).bindData((Event) option);
            }

            // Tiles are sized to the full screen width.
            if (holder instanceof ChatEosHotHolder) {
                ((ChatEosHotHolder) holder).setTileWidth(SystemUtil.getScreenWidth(mActivity));
                ((ChatEosHotHolder) holder).bindData((Chat) option);
            }
            if (holder instanceof CommentEosStoryHolder) {
                ((CommentEosStoryHolder) holder).setTileWidth(SystemUtil.getScreenWidth(mActivity));
                ((CommentEosStoryHolder) holder).bindData((Chat) option);
            }
            if (holder instanceof RadioStationHolder) {
                ((RadioStationHolder) holder).bindData((Chat) option);
            }
            if (holder instanceof MpLinkItemHolder) {
                ((MpLinkItemHolder) holder).setTileWidth(SystemUtil.getScreenWidth(mActivity));
                ((MpLinkItemHolder) holder).bindData((Chat) option);
            }
            if (holder instanceof VIdeoEspeciallyViewHolder) {
                VIdeoEspeciallyViewHolder holder1 = (VIdeoEspeciallyViewHolder)holder;

            }

        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The order of checks matters. For example, in the "cloudradio" app with a profile
            // that has kMenu, row 1 becomes type 12 even when it holds a Blank or Story marker,
            // replacing that row.
            Entry entry = entries.get(position);
            if (entry instanceof UserInfoFragment.HeadObject) {
                return 0;
            } else if (position == 1 && profile.hasTransferInfo("kMenu") && AppConfiguration.get().APP.equals("cloudradio")) {
                return 12;
            } else if (entry instanceof UserInfoFragment.BlankObject) {
                return 1;
            } else if (entry instanceof UserInfoFragment.StoryObject) {
                return 2;
            } else if (entry instanceof UserInfoFragment.VideoObject) {
                return 15;
            } else if (entry instanceof UserInfoFragment.ProfileObject) {
                return 16;
            }

            if (entry instanceof Chat) {
                Chat chat = (Chat) entry;
                // Chain chats: an empty Address gives 6, an Address with an empty Message gives 6,
                // and an Address with a Message gives 7.
                if (chat.hasExtraInfo("onChain") && chat.Radius == 7) {
                    if (!TextUtils.isEmpty(chat.Address)) {
                        if (TextUtils.isEmpty(chat.Message)) {
                            return 6;
                        } else {
                            return 7;
                        }
                    }
                    return 6;
                }
            }
            // Style 99 shows every other row as a link item.
            if (AppConfiguration.get().profileStyle == 99) {
                return 13;
            } else {
                if (entry instanceof Chat) {
                    Chat chat = (Chat) entry;
                    // Type 14 chats with localRadio in "cloudradio" use the radio layout.
                    // Everything else falls back to the option row.
                    if (chat.Type ==14){
                        if (chat.hasExtraInfo("localRadio") && AppConfiguration.get().APP.equals("cloudradio")){
                            return 5;
                        }
                    }
                }
            }
            return 3;
        }
    }

    /**
     * A plain holder; the header's content is managed by the helper fields.
     */
    public class HeadHolder extends RecyclerView.ViewHolder {
        public HeadHolder(View view) {
            super(view);
        }
    }

    public class BlankHolder extends RecyclerView.ViewHolder {
        public BlankHolder(View view) {
            super(view);
        }
    }

    /**
     * Keeps the StoryBarView so onBindViewHolder can update it.
     */
    public class StoryHolder extends RecyclerView.ViewHolder {
        private StoryBarView barView;

        public StoryHolder(View view) {
            super(view);
        }

        public void setBarView(StoryBarView barView) {
            this.barView = barView;
        }
    }

    /**
     * One menu row. bindData stores the Event that the click listener reads.
     */
    public class OptionHolder extends RecyclerView.ViewHolder {
        final UserInfoFragment fragment = UserInfoFragment.this;
        public ImageView iconView;
        public TextView titleView, countView;
        public ImageView currencyView;
        public CardView card;
        private Event option;

        OptionHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon_view);
            titleView = (TextView) view.findViewById(R.id.title_view);
            countView = (TextView) view.findViewById(R.id.count_view);
            card = (CardView) view.findViewById(R.id.card_user_info);
            currencyView = (ImageView) view.findViewById(R.id.currency_view);
            view.setOnClickListener(clickListener);
            // With homeStyle 302 the row gets 8dp margins, a halved 4dp bottom margin and an 8dp
            // corner radius.
            if (AppConfiguration.get().homeStyle == 302) {
                int padding = Util.dip2px(mActivity, 8);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding, padding, padding, padding / 2);
                view.setLayoutParams(params);
                card.setRadius(Util.dip2px(mActivity, 8));
            }
        }

        /**
         * Fixed option IDs are checked first, then verifyId, then chain entries with Radius 20,
         * then virtual entries by Rank, then bot, autoJump and timeline targets.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (option.ID == 16) {
                    AmaActivity.goActivity(mActivity, 16L, profile.AccountID);
                } else if (option.ID == 19) {
                    PaymentActivity.goPay(mActivity);
                } else if (option.ID == 29) {
                    // Rows carrying "noEnter" transfer info do nothing on tap.
                    if (!option.hasTransferInfo("noEnter")){
                        PaymentActivity.goPay(mActivity,29L);
                    }
                } else if (option.ID == 39) {
                    if (!option.hasTransferInfo("noEnter")){
                        PaymentActivity.goPay(mActivity,39L);
                    }
                }else if (option.ID == 49) {
                    if (!option.hasTransferInfo("noEnter")){
                        PaymentActivity.goPay(mActivity,49L);
                    }
                }else if (option.ID == 59) {
                    if (!option.hasTransferInfo("noEnter")){
                        PaymentActivity.goPay(mActivity,59L);
                    }
                }else if (option.ID == 69) {
                    showShareFlagDialog();
                }  else if (option.ID == 18) {
                    // Builds a signed URL to "/trans" on webDomain with the udid and gid
                    // parameters, and opens it in the in-app browser.
                    String param = "udid=" + AppConfiguration.get().UDID + "&gid=" + AppConfiguration.get().GID;
                    String url = CodeUtil.getSigatureUrl("http://" + AppConfiguration.get().webDomain + "/trans", param);
                    BrowserActivity.goActivity(mActivity, getString(R.string.income), url);
                }
                else if (AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId.longValue() == option.ID.longValue()) {
                    VerifyCenterActivity.goCenter(mActivity);
                } else {
                    //onchain-radius=20
                    if (option.hasTransferInfo("onChain") && option.Radius==20) {
                        //未开启eventHostEnabled且创建者不是当前登录用户时，活动不可点击
                        if (option.hasTransferInfo("eventHostEnabled") || AppConfiguration.get().ACCOUNT_ID.longValue() == profile.AccountID.longValue()) {
                            // The default command is ":@". The profile owner's id is appended only
                            // when viewing someone else, so the own profile gives ":@" and account
                            // 42 gives ":@42".
                            String iCMD;
                            if (option.hasTransferInfo("iCMD")) {
                                iCMD = option.getTransferInfo("iCMD");
                            } else {
                                iCMD = ":@";
                            }
                            EventTimelineActivity.goActivity(mActivity, option.ID, profile.AccountID, option.DeviceName, iCMD + (AppConfiguration.get().ACCOUNT_ID.longValue() == profile.AccountID.longValue() ? "" : profile.AccountID));
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
                        }
                    } else if (option.isVirtual()) {
                        // Rank 70 opens the owner's profile when viewing oneself. Otherwise it
                        // fetches list 7 for the account and opens the first result; an empty
                        // result does nothing.
                        if (option.Rank == 70) {
                            if (accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                                UserInfoActivity.goActivity(mActivity, profile.AccountID, false);
                            } else {
                                EventProxy.getInstance().getList(accountId + "", 7, true, new EventCallback() {
                                    public void callback(List<Event> events) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1 && events.size() > 0) {
                                                    ContainerActivity.go(mActivity, 23, events.get(0).getId(), events.get(0).getAccountName());
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else if (option.Rank == 37) {
                            // Rank 37 shows the title and description in a dialog that ignores
                            // outside touches and closes through text_cancel.
                            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.detail_extra_info, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                            TextView titleTxt = (TextView) contentView.findViewById(R.id.text_title);
                            titleTxt.setText(option.DeviceName);
                            TextView txt = (TextView) contentView.findViewById(R.id.text_detail);
                            txt.setText(option.Description);
                            builder.setView(contentView);
                            builder.create();
                            final AlertDialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            View text_cancel = contentView.findViewById(R.id.text_cancel);
                            text_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            ActivityHelper.goEvent(mActivity, option);
                        }
                    } else {
                        // Needs botID plus either a configured profileBotId or onChain info. For
                        // example, with profileBotId empty and onChain "c1", the contract is "c1".
                        if (option.hasTransferInfo("botID") && (!TextUtils.isEmpty(AppConfiguration.get().profileBotId) || option.hasTransferInfo("onChain"))) {
                            String contractId = TextUtils.isEmpty(AppConfiguration.get().profileBotId) ? option.getTransferInfo("onChain") : AppConfiguration.get().profileBotId;
                            ChainChatRoomActivity.goBotChatRoom(mActivity, 4, contractId, option.getTransferInfo("botID"), String.valueOf(option.getAccountId()), option.DeviceName);
                        } else if (option.hasTransferInfo("autoJump") && Util.validateUrl(option.Address)) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(option.Address);
                            intent.setData(content_url);
                            mActivity.startActivity(intent);
                        } else {
                            // These StartUp values open the timeline with the bare ":" command.
                            // Any other value uses the same iCMD rule as the chain branch.
                            if (option.StartUp == 78 || option.StartUp == 79 || option.StartUp == 81 || option.StartUp == 14) {
                                EventTimelineActivity.goActivity(mActivity, option.ID, option.DeviceName, ":");
                            } else {
                                String iCMD;
                                if (option.hasTransferInfo("iCMD")) {
                                    iCMD = option.getTransferInfo("iCMD");
                                } else {
                                    iCMD = ":@";
                                }
                                EventTimelineActivity.goActivity(mActivity, option.ID, option.DeviceName, iCMD + (AppConfiguration.get().ACCOUNT_ID.longValue() == profile.AccountID.longValue() ? "" : profile.AccountID));
                            }
                        }
                    }
                }
            }
        };

        private void showShareFlagDialog() {
            // Fetches a fixed chat with force and passes the result to OptionHolderRedeemCallback.
            ChatProxy.getInstance().getChat(2418248L, true, new OptionHolderRedeemCallback(this));
        }

        public void bindData(Event option) {
            // The option must be stored before any tap, since the listener reads it. The option is
            // also passed to the header helper matching profileStyle.
            this.option = option;
            if (AppConfiguration.get().profileStyle == 99) {
                cardUserInfoHelper.bindData1(option);
            } else {
                userInfoHelper.bindData1(option);
            }
            StyleHelper styleHelper = StyleHelper.getStyle(option, profile);
            // A negative iconRes from StyleHelper means the icon comes from the signed
            // HostPhotoUrl; otherwise a local resource is used.
            if (styleHelper.iconRes < 0) {
                bindData(TransferMgr.signUrl(option.HostPhotoUrl), option.DeviceName, styleHelper.count, styleHelper.isAction, styleHelper.secondIconRes);
            } else {
                bindData(styleHelper.iconRes, option.DeviceName, styleHelper.count, styleHelper.isAction, styleHelper.secondIconRes);
            }
        }

        private void bindData(String url, String name, Integer count, boolean isAction, int currencyRes) {
            // An empty URL leaves whatever image the recycled view already had. A loaded image is
            // resized to the icon's layout size and center-cropped, falling back to askme on
            // error.
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(mActivity).load(url).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).centerCrop().error(R.mipmap.askme).into(iconView);
            }
            bindData(name, count, isAction, currencyRes);
        }

        private void bindData(int iconRes, String name, Integer count, boolean isAction, int currencyRes) {
            iconView.setImageResource(iconRes);
            bindData(name, count, isAction, currencyRes);
        }

        private void bindData(String name, Integer count, boolean isAction, int currencyRes) {
            titleView.setText(name);
            // A null count hides the counter. For ID 59 the text gets the "copies" string
            // appended, for example 3 followed by that string.
            if (count != null) {
                if (option.ID == 59){
                    countView.setText(count + getString(R.string.copies));
                } else {
                    countView.setText(count + "");
                }
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
            }
            // A positive currency resource shows its icon, and any other value hides it.
            if (currencyRes > 0) {
                currencyView.setImageResource(currencyRes);
                currencyView.setVisibility(View.VISIBLE);
            } else {
                currencyView.setVisibility(View.GONE);
            }
            // freeClaimType 23 always hides the currency icon, overriding the choice above.
            if (AppConfiguration.get().freeClaimType == 23) {
                currencyView.setVisibility(View.GONE);
            }
        }
    }
}
