/*
 * Shows a user's profile screen: a header (business-card or standard style) above a child
 * ProFIleStyleFragment holding the menus. onViewCreated and the bus events call refresh. refresh
 * fetches the profile, binds it to the header, then loadStories picks a path by configuration:
 * story command, chain list, or chat fetch for style 99. Each path except the style-99 one ends in
 * loadOptions for the menu event, and for the user's own profile also for the profile-me event.
 * Every option load chains into loadChatOptionsforPersonage, and that and lodeMeChat end in
 * showList, which embeds the child fragment. The fragment is registered on the event bus from
 * onCreate until onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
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
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.businesscardcircle.BusinessCardUserInfoHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProfileStyleUserInfoFragment extends Fragment implements EventFragment {
    /**
     * Account being shown; when it equals the configured ACCOUNT_ID this is the user's own
     * profile. It survives recreation through the ACCOUNT_ID saved-state key.
     */
    public Long accountId;
    private ProFIleStyleFragment proFIleStyleFragment;
    private UserInfoActivity.LoadUserCallback loadUserCallback;
    private View mContentView;
    private Activity mActivity;
    private Event profile;
    /**
     * Number of option loads expected per refresh: 2 for one's own profile (menu and profile-me),
     * 1 otherwise.
     */
    int loadMax = 0;
    /**
     * Reset to 0 by refresh, incremented by each option response, and set straight to loadMax by
     * lodeMeChat.
     */
    private int loaded = 0;
    private List<Entry> moduleOptions;
    private List<Entry> staticOptions;
    int flag = 0;
    private ImageView settingImage;
    private RelativeLayout actionLayout;
    private View errorLayout;
    private View errorBtn;
    private String path;
    private List<Entry> eosStoryOptions;
    private List<Entry> chatOptions;
    private BusinessCardUserInfoHelper cardUserInfoHelper;

    /**
     * Sets fields directly with no arguments bundle, so after recreation only accountId comes back
     * (from saved state), while the callback and isToBack keep their defaults.
     */
    public static ProfileStyleUserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback) {
        ProfileStyleUserInfoFragment fragment = new ProfileStyleUserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }

    private RoundedImageView editMenu;
    private UserInfoHeadHelper userInfoHelper;
    private boolean isToBack = false;

    public static ProfileStyleUserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback, boolean isToBack) {
        ProfileStyleUserInfoFragment fragment = new ProfileStyleUserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        fragment.isToBack = isToBack;
        return fragment;
    }

    /**
     * Restores accountId before any load and registers for bus events; the matching unregister is
     * in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ACCOUNT_ID")) {
                accountId = savedInstanceState.getLong("ACCOUNT_ID");
            }
        }
        EventBus.getBus().register(this);
    }

    /**
     * Keeps mActivity current even if onAttach runs with a new activity after onCreate has stored
     * one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_userinfo_profilestyle, container, false);
        settingImage = (ImageView) mContentView.findViewById(R.id.setting_btn);
        actionLayout = (RelativeLayout) mContentView.findViewById(R.id.action_layout);
        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        // The error button logs out locally; it also finishes the host unless the host is
        // MainActivity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(mActivity);
                if (!(mActivity instanceof MainActivity)) {
                    mActivity.finish();
                }
            }
        });
        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, 0);
            }
        });

        // Home style 302 turns the layout into a floating card. The card sits below the action bar
        // with 10dp margins on the sides and bottom and a 16dp corner radius. The content padding
        // of 16 is in raw pixels because setPadding takes pixels.
        if (AppConfiguration.get().homeStyle == 302) {
            actionLayout.setVisibility(View.VISIBLE);
            int margin = Util.dip2px(mActivity, 10);
            CardView cardView = (CardView) mContentView.findViewById(R.id.card_layout);
            cardView.setRadius(Util.dip2px(mActivity, 16));
            cardView.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70_1);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(margin, 0, margin, margin);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.action_layout);
            cardView.setLayoutParams(layoutParams);
            View contentLayout = mContentView.findViewById(R.id.contant_layout);
            contentLayout.setPadding(0, 16, 0, 16);
            contentLayout.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70);
        } else {
            mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));
        }
        editMenu = (RoundedImageView) mContentView.findViewById(R.id.edit_menu_btn);
        initHeadView(mContentView);

        return mContentView;
    }

    private void initHeadView(View view) {
        View headView = view.findViewById(R.id.head_view);
        // Style 99 builds only the business card helper and leaves userInfoHelper null.
        if (AppConfiguration.get().profileStyle == 99) {
            cardUserInfoHelper = new BusinessCardUserInfoHelper(mActivity, headView);
            cardUserInfoHelper.initView();
        } else {
            // isToBack only chooses the constructor variant that carries the flag into the header
            // helper.
            if (isToBack) {
                if (AppConfiguration.get().profileStyle == 99) {
                    cardUserInfoHelper = new BusinessCardUserInfoHelper(mActivity, headView, isToBack);
                } else {
                    userInfoHelper = new UserInfoHeadHelper(mActivity, headView, isToBack);
                }
            } else {
                if (AppConfiguration.get().profileStyle == 99) {
                    cardUserInfoHelper = new BusinessCardUserInfoHelper(mActivity, headView);
                } else {
                    userInfoHelper = new UserInfoHeadHelper(mActivity, headView);
                }
            }
            userInfoHelper.initView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // accountId is unboxed here, so it must be set before the state is saved.
        outState.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every new view triggers a forced reload of profile, stories and options.
        refresh(true);
    }


    /**
     * The force flag is passed unchanged to every load in the chain this call starts.
     */
    public void refresh(final boolean force) {
        loaded = 0;
        if (accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            loadMax = 2;
        } else {
            loadMax = 1;
        }
        UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
            @Override
            public void callback(Event event) {

                // The profile is stored before loadStories and the header binding run, because
                // both read it. The header is bound on the main thread with the helper that
                // matches profileStyle.
                if (ret == 1 && event != null) {
                    profile = event;
                    loadStories(force);
                    if (loadUserCallback != null) {
                        loadUserCallback.callback(profile);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfiguration.get().profileStyle == 99) {
                                cardUserInfoHelper.bindData(profile);
                            } else {
                                userInfoHelper.bindData(profile);
                            }
                        }
                    });
                } else if ("99".equals(error)) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The branches are tried in order: a positive profileStoryId, then a non-empty contract ID
     * with freeClaimType other than 100, then profileStyle 99, then a plain option load. Only the
     * style-99 branch skips the menu and profile-me loads.
     */
    private void loadStories(final boolean force) {
        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            // The command text is ":@" plus the account ID, for example ":@42". Its result is
            // ignored, and the option loads start whatever ret is.
            EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@" + accountId, null, null, force, new CommandCallback() {
                @Override
                public void callback() {
                    int ret = super.ret;
                    loadOptions(AppConfiguration.get().profileMenuId, force);
                    if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                        loadOptions(AppConfiguration.get().profileMeId, force);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId) && AppConfiguration.get().freeClaimType != 100) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The account list holds one string ID, for example ["42"]. The stored string
                    // under "_user_pvk" plus the own account ID is read from storage named by the
                    // MD5 of "eos_keys_" plus the app name, with "" as default.
                    JSONArray accountIds = new JSONArray();
                    accountIds.put(String.valueOf(profile.getAccountId()));
                    String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                            .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                    ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0L, false, AppConfiguration.get().EOS_ACCOUNT_NAME,
                            profile.getId(), String.valueOf(profile.getAccountId()), accountIds.toString(), pvk,
                            AppConfiguration.get().profileContractId, profile.StartUp, profile.Radius == 0 ? 7 : profile.Radius,
                            0, "", force, "60", "0", 999, new ChainListCallback() {
                                @Override
                                public void callback(boolean ret, List<Chat> chats) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // eosStoryOptions is replaced only on success; on
                                            // failure the options still load.
                                            if (ret) {
                                                eosStoryOptions = new ArrayList<>();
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

        } else if (AppConfiguration.get().profileStyle == 99) {
            lodeMeChat(AppConfiguration.get().PROFILE_ID);
        } else {
            loadOptions(AppConfiguration.get().profileMenuId, force);
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                loadOptions(AppConfiguration.get().profileMeId, force);
            }
        }


    }

    /**
     * A single fetch stands for all expected loads, so it sets loaded to loadMax. showList runs
     * whether or not the fetch succeeded.
     */
    private void lodeMeChat(Long profileId) {
        EventProxy.getInstance().command(profileId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                loaded = loadMax;
                if (ret == 1) {
                    chatOptions = getAll();
                }
                showList();
            }
        });
    }

    /**
     * The response fills moduleOptions when eventId is the menu ID, else staticOptions when it is
     * the profile-me ID; if both IDs are equal the menu list wins. loaded is counted even on
     * failure, and the chat load follows in every case.
     */
    private void loadOptions(final Long eventId, boolean force) {
        EventProxy.getInstance().command(eventId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                loaded++;
                if (ret == 1) {
                    if (eventId.longValue() == AppConfiguration.get().profileMenuId.longValue()) {
                        moduleOptions = getAll();
                    } else if (eventId.longValue() == AppConfiguration.get().profileMeId.longValue()) {
                        staticOptions = getAll();
                    }
                }
                loadChatOptionsforPersonage(eventId);

            }
        });
    }

    /**
     * Runs once per option load. The chat entries are added to staticOptions only for the
     * profile-me load of one's own profile: they replace a null list and are appended otherwise.
     * showList follows even when the fetch fails.
     */
    private void loadChatOptionsforPersonage(final Long eventId) {
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (eventId.longValue() == AppConfiguration.get().profileMeId.longValue()
                            && profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                        if (staticOptions == null) {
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

    private void showList() {
        // Each call replaces the ProFIleStyleFragment under the tag "menu", so repeated refreshes
        // keep a single instance in the container.
        // Both option loads answer on their own threads, so the transaction runs on the main thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null view means the view is already destroyed, so there is no container to
                // fill.
                if (getView() == null) {
                    return;
                }
                // The profile's AccountID becomes the user ID that the child appends to each page
                // command.
                ProFIleStyleFragment menu = proFIleStyleFragment = ProFIleStyleFragment.newInstance(AppConfiguration.get().profileMenuId, AppConfiguration.get().profileMeId, profile.AccountID);
                // Committing with state loss avoids an exception when the answer arrives after the
                // host saved its state.
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, menu, "menu").show(menu).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public Event getCurrentEvent() {
        return profile;
    }

    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent event) {
        // The header icon is refreshed through whichever helper initHeadView created for the
        // current profile style.
        if (AppConfiguration.get().profileStyle == 99) {
            cardUserInfoHelper.refreshHeadIcon();
        } else {
            userInfoHelper.refreshHeadIcon();
        }
    }

    @Subscribe
    public void ForBackToHomePager(BackToHomePager pager) {
        ((FragmentActivity) mActivity).getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void whenStoryCreated(StoryCreateEvent event) {
        // A new story changes the profile's content, so everything is reloaded with force.
        refresh(true);
    }

    @Subscribe
    public void whenResendStorySuccess(StoryResendSuccess success) {
        refresh(true);
    }

    @Subscribe
    public void whenStoryFailed(TipFailedEosStoryEvent event) {
        // Only a MainActivity host reacts, and it ends in a non-forced refresh.
        if (mActivity instanceof MainActivity) {
            Chat chat = new Chat();
            chat.m_FirstName = event.accountName;
            chat.Radius = profile.Radius == 0 ? 7 : profile.Radius;
            if (!TextUtils.isEmpty(event.url)) {
                // URLs ending in jpg or m4a go into FileUrl; any other non-empty URL goes into
                // PageUrl.
                if (event.url.endsWith("jpg") || event.url.endsWith("m4a")) {
                    chat.FileUrl = event.url;
                } else {
                    chat.PageUrl = event.url;
                }
            }
            chat.ExtraInfo = "#onChain=" + event.onChain;
            chat.Message = event.message;
            chat.Type = 404;
            refresh(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 30:
                if (resultCode == Activity.RESULT_OK) {
                    // The first returned photo path is uploaded as the new cover, then the profile
                    // is reloaded; an empty array does nothing.
                    String[] photos = data.getStringArrayExtra("photos");
                    if (photos.length > 0) {
                        path = photos[0];
                        if (AppConfiguration.get().profileStyle == 99) {
                            cardUserInfoHelper.uploadNewCover(path);
                        } else {
                            userInfoHelper.uploadNewCover(path);
                        }
                        refresh(true);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here matches the register in onCreate, so no bus events reach a destroyed
        // fragment.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
