/*
 * Shows one user's profile as a single vertical list: a header, a story bar or a separator, the
 * profile's option entries, and, on the signed-in user's own profile, a verify row. refresh chains
 * up to three remote calls (getProfile, then an optional story command, then the options command),
 * and only the options step calls showList, which builds the rows and hands them to OptionAdapter
 * on the UI thread. OptionAdapter groups option chats by PhotoID and maps each row to a view type.
 * Its header holder creates the UserInfoHeadHelper that the bus handlers and onActivityResult
 * later use. Pull-to-refresh and bus events re-run refresh, and the bus registration made in
 * onCreateView ends in onDestroy.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.fragments.helper.UserInfoHeadHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.view.timeline.StoryBarView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.holder.WeproProfileBioHolder;
import com.garmeren.module.wepro.holder.WeproProfileInterestHolder;
import com.garmeren.module.wepro.holder.WeproProfileLinkHolder;
import com.garmeren.module.wepro.holder.WeproProfileMeetHolder;
import com.garmeren.module.wepro.holder.WeproProfileNormalHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeproUserInfoFragment extends Fragment {
    /**
     * Identifies whose profile is loaded. It is the only field saved and restored across
     * recreation.
     */
    public Long accountId;
    /**
     * Handed to the header helper each time a header holder is created; only the first factory
     * sets it.
     */
    public Long likeId;
    /**
     * Receives each successfully loaded profile, after the story and options chain has already
     * been started.
     */
    private UserInfoActivity.LoadUserCallback loadUserCallback;

    /**
     * Fields are set directly on the instance rather than through an arguments bundle. After the
     * system recreates the fragment, only accountId comes back (through onCreate); likeId, the
     * callback and isToBack keep their defaults.
     */
    public static WeproUserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback callback, Long likeId) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.accountId = accountId;
        fragment.likeId = likeId;
        fragment.loadUserCallback = callback;
        return fragment;
    }

    /**
     * Variant for headers built with the isToBack constructor of UserInfoHeadHelper; likeId stays
     * null here.
     */
    public static WeproUserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback callback, boolean isToBack) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = callback;
        fragment.isToBack=isToBack;
        return fragment;
    }

    private Activity mActivity;
    private View mContentView;
    private Event profile;

    private UserInfoHeadHelper userInfoHelper;
    private RecyclerView listView;
    private OptionAdapter listAdapter;

    private View errorLayout;
    private View errorBtn;

    /**
     * Holds the current profile's Type 82 chats, sorted by PhotoID. It is cleared and refilled
     * only on a successful options load, so a failed reload shows the previous options again.
     */
    private List<Entry> moduleOptions=new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is set only for Activity contexts; onCreate assigns it again from getActivity.
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides the value newInstance gave with the one saved by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            this.accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }

        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(com.garmeren.android.R.layout.fragment_userinfo, container, false);
        mContentView.setBackgroundColor(getResources().getColor(com.garmeren.android.R.color.backLight));
        errorLayout = mContentView.findViewById(com.garmeren.android.R.id.error_layout);
        errorBtn=mContentView.findViewById(com.garmeren.android.R.id.error_btn);
        // The error layout is shown only after getProfile reports error "99". The button logs out
        // locally and closes the host, except when the host is MainActivity, which stays open.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(mActivity);
                if (!(mActivity instanceof MainActivity)) {
                    mActivity.finish();
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(com.garmeren.android.R.id.refresh_pull_down_view);
        // Pull-down passes true, while the first load from onViewCreated passes false; the flag
        // reaches every proxy call in the chain unchanged.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        listView = (RecyclerView) mContentView.findViewById(com.garmeren.android.R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        listAdapter = new OptionAdapter();
        listView.setAdapter(listAdapter);

        // Pairs with the unregister in onDestroy, so the handlers below stay subscribed for the
        // fragment's whole life after its first view.
        EventBus.getBus().register(this);

        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putLong unboxes accountId, so it must be non-null whenever state is saved.
        outState.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresh(false);
    }

    /**
     * loaded counts finished option loads since the last refresh; showList builds rows only when
     * it equals loadMax.
     */
    int loadMax = 0;
    private int loaded = 0;

    public void refresh(final boolean asyn) {
        // Reset so that showList for this refresh waits for this refresh's own option load.
        this.loaded = 0;
        // Each refresh performs one option load, so every profile gets loadMax 1.
        loadMax = 1;
        // Success means the callback's ret is 1 and the event is non-null. Error "99" swaps the
        // list for the error layout, and any other failure changes nothing on screen, leaving the
        // refresh spinner running.
        UserProxy.getInstance().getProfile(accountId, asyn, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    profile = event;
                    loadStories(asyn);

                    // Called after loadStories has been started, so the caller sees the profile
                    // while the rows are still loading.
                    if (loadUserCallback != null) {
                        loadUserCallback.callback(profile);
                    }
                } else if ("99".equals(error)) {
                    if (mActivity != null) {
                        // View changes are posted through runOnUiThread, which runs them at once
                        // when already on the UI thread.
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
        });
    }

    private void loadStories(final boolean asyn) {
        // The story step runs only when profileStoryId is configured and positive; otherwise the
        // chain goes straight to the options.
        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@" + accountId, null, null, asyn, new CommandCallback() {
                @Override
                public void callback() {
                    // On failure the adapter keeps its previous stories. loadOptions runs either
                    // way, so the list is still rebuilt.
                    if (ret == 1) {
                        listAdapter.setStories(chats);
                    }
                    loadOptions(profile.getId(),asyn);
                }
            });
        } else {
            loadOptions(profile.getId(),asyn);
        }
    }

    private void loadOptions(Long eventId,boolean asyn) {
        EventProxy.getInstance().command(eventId, ":", null, null, asyn, new CommandCallback() {
            @Override
            public void callback() {
                // Counted before checking ret, so a failed load still reaches showList and stops
                // the spinner.
                loaded++;
                if (ret == 1) {
                    List<Chat> chats = this.chats;

                    moduleOptions.clear();

                    for (int i = 0; i < chats.size(); i++) {
                        // Only Type 82 chats become option rows; every other chat is dropped.
                        if (chats.get(i).Type.intValue() == 82){
                            moduleOptions.add(chats.get(i));
                        }
                    }

                    if (moduleOptions.size() > 0){
                        // Collections.sort is stable, so chats sharing a PhotoID stay adjacent in
                        // their received order, which setData relies on to group them. For
                        // example, PhotoIDs 3,1,3,2 become 1,2,3,3.
                        Collections.sort(moduleOptions, new Comparator<Entry>() {
                            @Override
                            public int compare(Entry o1, Entry o2) {
                                if (((Chat)o1).PhotoID > ((Chat)o2).PhotoID)
                                    return 1;
                                else if (((Chat)o1).PhotoID < ((Chat)o2).PhotoID)
                                    return -1;
                                else
                                    return 0;
                            }
                        });
                    }
                }

                showList();
            }
        });

    }

    private void showList() {
        if (loaded == loadMax) {
            // Row order is head, then story bar or separator, then the options followed by a
            // separator, then an optional verify row and separator. With stories, two options and
            // a verify row, that is 7 rows before grouping.
            final List allList = new ArrayList<>();
            allList.add(new HeadObject());

            // Without stories, a separator takes position 1 instead of the story bar.
            if (listAdapter.stories != null && listAdapter.stories.size() > 0)
                allList.add(new StoryObject());
            else
                allList.add(new BlankObject());

            if (moduleOptions != null && moduleOptions.size() > 0){
                allList.addAll(moduleOptions);
                allList.add(new BlankObject());
            }

            // The verify row appears only on the signed-in account's own profile, and only when
            // verifyId is configured and positive.
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                    && AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0) {
                // The verify row is a plain Event holding only ID and DeviceName. getItemViewType
                // gives it the separator type, as no option holder can bind an Event.
                Event event = new Event();
                event.ID = AppConfiguration.get().verifyId;
                event.DeviceName = getResources().getString(R.string.verify);
                allList.add(event);
                allList.add(new BlankObject());
            }

            if (mActivity != null) {
                // setRefreshing and setData run on the UI thread; if mActivity is null, the list
                // and spinner stay as they were.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout != null)
                            mSwipeRefreshLayout.setRefreshing(false);
                        if (listAdapter != null)
                            listAdapter.setData(allList);
                    }
                });
            }
        }
    }

    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent event) {
        // userInfoHelper exists only once the header holder has been created, so earlier events
        // are ignored.
        if (userInfoHelper != null) {
            userInfoHelper.refreshHeadIcon();
        }
    }

    @Subscribe
    public void ForBackToHomePager(BackToHomePager event) {
        // Pops the top entry of the host's back stack; getActivity must be non-null here.
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Subscribe
    public void whenStoryCreated(StoryCreateEvent event) {
        // Re-runs the whole profile, story and options chain.
        refresh(true);
    }

    private String path;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // For request code 30, only the first path in the "photos" array becomes the new cover
            // and the rest are ignored; the profile then reloads.
            if (requestCode == 30) {
                String[] resPaths = data.getStringArrayExtra("photos");
                if (resPaths.length > 0) {
                    path = resPaths[0];
                    userInfoHelper.uploadNewCover(path);
                    refresh(true);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Subscribe
    public void whenProfileChanged(WeprofileNeedRefreshEvent event) {
        // Re-runs the whole load chain when the profile is flagged as changed.
        refresh(true);
    }


    private class StoryObject extends ExtraObject {

    }

    private class BlankObject extends ExtraObject {

    }

    private class HeadObject extends ExtraObject {

    }


    /**
     * entries are the displayed rows. stories is kept apart because the story bar reads it when
     * its holder is created and again on every bind.
     */
    private class OptionAdapter extends RecyclerView.Adapter {
        public List<Entry> entries = new ArrayList<>();
        public List<Chat> stories = new ArrayList<>();
        /**
         * Replaces the list reference; showList reads it to decide whether the story row appears.
         */
        public void setStories(List<Chat> stories) {
            this.stories = stories;
        }

        // Consecutive chats sharing a PhotoID are grouped under the first one's chatList
        public void setData(List<Entry> list) {
            entries.clear();
            // Starting at -10 makes the first chat open a group unless its PhotoID is -10.
            // Non-Chat rows are added as they come and do not reset photoId.
            Long photoId = -10L;
            Entry entry = null;

            for (int i=0; i<list.size(); i++){
                if (list.get(i) instanceof Chat){
                    if (photoId!=((Chat)list.get(i)).PhotoID){
                        // A new PhotoID starts a group. Trace: head, blank, chat(1), chat(3a),
                        // chat(3b), blank gives 5 rows, and chat(3a)'s chatList holds only
                        // chat(3b), never the group head itself.
                        entry = list.get(i);
                        entries.add(entry);
                        ((Chat)entry).chatList = new ArrayList<>();
                        photoId = ((Chat)entry).PhotoID;
                    }else {
                        ((Chat)entry).chatList.add((Chat)list.get(i));
                        photoId = ((Chat)list.get(i)).PhotoID;
                    }
                }else {
                    entries.add(list.get(i));
                }
            }
            // The whole list is redrawn on each setData; nothing is diffed.
            notifyDataSetChanged();
        }

        /**
         * Types 0 (head), 1 (separator) and 2 (story bar) are used as literals; these constants
         * cover the option layouts.
         */
        private static final int INTEREST_TYPE = 3;
        private static final int BIO_TYPE = 4;
        private static final int NORMAL_TYPE = 5;
        private static final int MEET_TYPE = 6;
        private static final int LINKS_TYPE = 7;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Creating a header holder replaces the fragment's userInfoHelper, which head binding,
            // the bus handlers and onActivityResult all use.
            if (viewType == 0) {
                View materialLayout = LayoutInflater.from(getContext()).inflate(com.garmeren.android.R.layout.user_info_head, listView, false);
                if (isToBack){
                    userInfoHelper = new UserInfoHeadHelper(mActivity, materialLayout,isToBack);
                }else {
                    userInfoHelper = new UserInfoHeadHelper(mActivity, materialLayout);
                }

                userInfoHelper.initView();
                userInfoHelper.setLikeId(likeId);
                return new HeadHolder(materialLayout);
            }else if (viewType == 1){
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.seperator, listView, false);
                return new BlankHolder(materialLayout);
            }else if (viewType == 2){
                // The bar is built with style 3 and the current stories. The holder keeps it so
                // later binds can pass fresh stories.
                StoryBarView barView = new StoryBarView(mActivity);
                barView.getContentView();
                barView.setStyle(3);
                barView.setData(stories);

                StoryHolder holder = new StoryHolder(barView.getContentView());
                holder.setBarView(barView);
                return holder;
            }else if (viewType == INTEREST_TYPE){
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_interest, listView, false);
                BaseViewHolder holder = new WeproProfileInterestHolder(materialLayout);
                holder.setActivity(mActivity);

                return holder;
            }else if (viewType == BIO_TYPE){
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_bio, listView, false);
                BaseViewHolder holder = new WeproProfileBioHolder(materialLayout);
                holder.setActivity(mActivity);

                return holder;
            }else if (viewType == NORMAL_TYPE){
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_normal, listView, false);
                BaseViewHolder holder = new WeproProfileNormalHolder(materialLayout);
                holder.setActivity(mActivity);
                return holder;
            }else if (viewType == MEET_TYPE){
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_meet, listView, false);
                BaseViewHolder holder = new WeproProfileMeetHolder(materialLayout);
                holder.setActivity(mActivity);
                return holder;
            }else if (viewType == LINKS_TYPE){
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_link, listView, false);
                BaseViewHolder holder = new WeproProfileLinkHolder(materialLayout);
                holder.setActivity(mActivity);
                return holder;
            }else {
                View materialLayout = LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_normal, listView, false);
                BaseViewHolder holder = new WeproProfileNormalHolder(materialLayout);
                holder.setActivity(mActivity);
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            // showList always puts the HeadObject first, so position 0 is bound from profile.
            if (position == 0) {
                userInfoHelper.bindData(profile);
            }  else if (holder1 instanceof StoryHolder) {
                ((StoryHolder) holder1).barView.setData(stories);
            } else {
                // Separator rows, including the verify Event, match none of the checks and stay
                // unbound. The Chat casts apply only to option holders, whose rows are always
                // Chats.
                Entry entry = entries.get(position);
                if (holder1 instanceof WeproProfileInterestHolder) {
                    ((WeproProfileInterestHolder) holder1).bindData((Chat)entry);
                }
                if (holder1 instanceof WeproProfileBioHolder) {
                    ((WeproProfileBioHolder) holder1).bindData((Chat)entry);
                }
                if (holder1 instanceof WeproProfileNormalHolder) {
                    ((WeproProfileNormalHolder) holder1).bindData((Chat)entry);
                }
                if (holder1 instanceof WeproProfileMeetHolder) {
                    ((WeproProfileMeetHolder) holder1).bindData((Chat)entry);
                }
                if (holder1 instanceof WeproProfileLinkHolder) {
                    ((WeproProfileLinkHolder) holder1).bindData((Chat)entry);
                }
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = entries.get(position);
            // Stays NORMAL_TYPE unless a branch below picks another type.
            int viewType = NORMAL_TYPE;
            if (entry instanceof HeadObject) {
                viewType = 0;
            } else if (entry instanceof BlankObject) {
                viewType = 1;
            } else if (entry instanceof StoryObject) {
                viewType = 2;
            } else if (entry instanceof Chat){
                Chat chat = (Chat) entry;
                // PhotoID 1 maps to interest, 2 to bio, 4 to meet and 8 to links; 3, 5, 6, 7 and
                // any other value map to normal, so PhotoID 6 yields type 5.
                if (chat.PhotoID == 1){
                    viewType = INTEREST_TYPE;
                }else if (chat.PhotoID == 2){
                    viewType = BIO_TYPE;
                }else if (chat.PhotoID == 3){
                    viewType = NORMAL_TYPE;
                }else if (chat.PhotoID == 4){
                    viewType = MEET_TYPE;
                }else if (chat.PhotoID == 5){
                    viewType = NORMAL_TYPE;
                }else if (chat.PhotoID == 6){
                    viewType = NORMAL_TYPE;
                }else if (chat.PhotoID == 7){
                    viewType = NORMAL_TYPE;
                }else if (chat.PhotoID == 8){
                    viewType = LINKS_TYPE;
                }else {
                    viewType = NORMAL_TYPE;
                }
            } else {
                // Any other Entry, such as the verify Event, is drawn as a separator.
                viewType = 1;
            }
            return viewType;
        }
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        HeadHolder(View itemView) {
            super(itemView);
        }
    }

    private class BlankHolder extends RecyclerView.ViewHolder {
        BlankHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps its StoryBarView so onBindViewHolder can pass in the adapter's current stories.
     */
    private class StoryHolder extends RecyclerView.ViewHolder {
        private StoryBarView barView;

        StoryHolder(View itemView) {
            super(itemView);
        }

        void setBarView(StoryBarView barView) {
            this.barView = barView;
        }
    }
    /**
     * Only the second factory sets this; it picks which UserInfoHeadHelper constructor the header
     * holder uses.
     */
    private boolean isToBack=false;
}
