/*
 * Hosts five bottom tabs in one child container and swaps their fragments with hide/show
 * transactions. onCreateView fetches four channel events; once all four succeed, loadConfig builds
 * a TabFragment for each, plus a fifth "more" or profile fragment, and adds them all with only
 * home visible. fragmentList is used as a stack: its first five entries are the tab fragments, and
 * any chat-item or wallet fragment opened by an ItemSkipEvent is appended above them, so a size
 * above five means a detail screen is on top. Back events pop that stack or lead to a double-press
 * exit. Each tab's cover bitmap is downloaded on a worker thread into mBackground and applied when
 * the tab is selected. The Otto bus registration made in onCreateView is paired with the
 * unregister in onDestroy.
 */
package com.garmeren.module.linglongcat.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.linglongcat.events.ItemBackEvent;
import com.garmeren.module.linglongcat.events.ItemSkipEvent;
import com.garmeren.module.linglongcat.events.RtMenuSelectEvent;
import com.garmeren.module.linglongcat.events.SerachCallBackEvent;
import com.garmeren.module.linglongcat.events.SetStatusBarEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.linglongcat.interfaces.FragmentBackListenner;
import com.garmeren.module.zodiac.WalletFragment;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainLingLongCatFragment extends Fragment implements View.OnClickListener,ActivationFragment,FragmentBackListenner{
    private static String TAG="MAINLINGLONGCATFRAGMENT";
    /**
     * Tab fragment slots, filled by the config methods and copied in tab order into fragments by
     * loadConfig.
     */
    private Fragment homeFragment;
    private Fragment chatFragment;
    private Fragment actionFragment;
    private Fragment activityFragment;
    private Fragment profileFragment;

    /**
     * Tab buttons, indexed the same as the fragments array and the events array.
     */
    private ImageView[] mImageTabs;
    /**
     * Cover bitmap per tab, written from worker threads in lodeBackground. A slot stays null until
     * its download succeeds, and setBackground skips null slots.
     */
    private Bitmap[] mBackground=new Bitmap[5];
    /**
     * Set in onAttach and again in onCreateView. Used for runOnUiThread, Picasso and the exit
     * toast.
     */
    private Activity mActivity;
    private View rootView;
    private FontTextView shopPoints;

    /**
     * Holder for the loaded channel events, one field per kind of channel.
     */
    private HomeCallback homeCallback = new HomeCallback() {};
    /**
     * Set by each tab's onSelected callback when that tab is the current one and the event is a
     * broadcast.
     */
    private Event currentChannel;
    /**
     * Size of fragmentList captured just before it is reset to the five tabs. A value above 5
     * tells setSelect that a pushed detail fragment, held in fragment, is the view to hide.
     */
    private int previousSize=0;
    /**
     * Tab chosen by the last click. whenItemSkip and backItem treat it as the tab that lies under
     * pushed detail fragments.
     */
    private int index;
    /**
     * Tab currently shown. It starts at 0, which matches loadConfig showing home first.
     */
    private int currentTabIndex;


    /**
     * Channel event per tab, passed to the detail fragments opened from that tab.
     */
    private Event[] events=new Event[5];
    /**
     * Always five entries in tab order. Null until loadConfig runs.
     */
    private Fragment[] fragments;
    private List<Fragment> fragmentList=new ArrayList<>();

    /**
     * The topmost pushed detail fragment, or after a pop the new last entry of fragmentList.
     */
    private Fragment fragment;
    /**
     * Results of loadChannels, indexed by position in the ids array.
     */
    private Event[] nEvents=new Event[4];
    /**
     * Results in arrival order. Only its size is checked, to see when all requests have answered.
     */
    private List<Event> mEvents=new ArrayList<>();

    public static MainLingLongCatFragment newInstance() {
        Bundle args = new Bundle();
        MainLingLongCatFragment fragment = new MainLingLongCatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_main_linglongcat,container,false);
        mActivity=getActivity();
        // Registration lets the @Subscribe methods below receive bus events. onDestroy
        // unregisters.
        EventBus.getBus().register(this);
        mImageTabs = new ImageView[5];
        mImageTabs[0] = (ImageView) rootView.findViewById(R.id.tab_home_button);
        mImageTabs[1] = (ImageView) rootView.findViewById(R.id.tab_chat_button);
        mImageTabs[2] = (ImageView) rootView.findViewById(R.id.tab_action_button);
        mImageTabs[3] = (ImageView) rootView.findViewById(R.id.tab_search_button);
        mImageTabs[4] = (ImageView) rootView.findViewById(R.id.tab_myself_button);
        shopPoints=(FontTextView)rootView.findViewById(R.id.shop_points);
        for (ImageView tab:mImageTabs) {
            tab.setOnClickListener(this);
        }
        // The order of these ids fixes the nEvents slots and therefore the tab each channel fills:
        // home, discover, action, activity.
        Long[] ids =new Long[]{AppConfiguration.get().homeId, AppConfiguration.get().discoverId, AppConfiguration.get().actionId, AppConfiguration.get().activityId};
        // Loading is asynchronous, so the tab fragments do not exist when this view is returned.
        loadChannels(ids);
        return rootView;
    }

    /**
     * Each id is requested separately. Each success is stored on the UI thread, so the size check
     * runs on a single thread. loadConfig runs only when the count reaches ids.length; a request
     * whose ret is not 1 leaves the count short, and loadConfig is then not reached.
     */
    private void loadChannels(final Long[] ids){
        // Clearing makes a repeat call count its arrivals from zero.
        mEvents.clear();
        for (int i = 0; i < ids.length; i++) {
            // A final copy of the loop index, so each callback writes its own nEvents slot.
            final int finalI = i;
            EventProxy.getInstance().getEvent(ids[i], true, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    super.callback(event);
                    if (ret==1){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nEvents[finalI]=event;
                                mEvents.add(event);
                                // With four ids, the fourth successful reply triggers loadConfig,
                                // whatever order the replies arrive in.
                                if (mEvents.size()==ids.length){
                                    loadConfig();
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Fetches the profile for the account and shows its Points on the UI thread. The update is
     * skipped if the activity or the label is not yet set.
     */
    public void updatePointOfShop(Long accountId) {
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (mActivity != null && ret == 1 && shopPoints != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Concatenating with an empty string turns the points value into text.
                            shopPoints.setText(event.Points + "");
                        }
                    });
                }
            }
        });

    }

    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints upDateActionBarPoints) {
        if (upDateActionBarPoints.isUpdatePoints) {
            updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
            CLog.e(TAG,"=================update success================");
        }
    }



    /**
     * Fallback fetch for one channel. The id is compared in turn with the configured home,
     * discover, action, activity and more ids, and the first match decides which holder field is
     * set and which config method builds the tab.
     */
    public void loadChannel(final Long channelId){
        EventProxy.getInstance().getEvent(channelId,new EventCallback() {
            @Override
            public void callback(Event homeEvent) {
                if (ret==1&&homeEvent!=null){
                    // Each configured id is null-checked before it is unboxed for the comparison.
                    if (AppConfiguration.get().homeId!=null&&channelId.longValue()==AppConfiguration.get().homeId.longValue()){
                        homeCallback.homeEvent=homeEvent;
                        configHomeFragment(homeCallback.homeEvent);
                    }else if (AppConfiguration.get().discoverId!=null&&channelId.longValue()==AppConfiguration.get().discoverId.longValue()){
                        homeCallback.discoverEvent=homeEvent;
                        configChatFragment(homeCallback.discoverEvent);
                    }else if (AppConfiguration.get().actionId!=null&&channelId.longValue()==AppConfiguration.get().actionId.longValue()){
                        homeCallback.actionEvent=homeEvent;
                        configActionFragment(homeCallback.actionEvent);
                    }else if (AppConfiguration.get().activityId!=null&&channelId.longValue()==AppConfiguration.get().activityId.longValue()){
                        homeCallback.activityEvent=homeEvent;
                        configActivityFragment(homeCallback.activityEvent);
                    }else if (AppConfiguration.get().moreId!=null&&channelId.longValue()==AppConfiguration.get().moreId.longValue()){
                        homeCallback.moreEvent=homeEvent;
                    }else if (channelId.longValue()==AppConfiguration.get().PROFILE_ID.longValue()){
                        homeCallback.moreEvent=homeEvent;
                    }
                }
            }
        });
    }

    /**
     * Fetches the event by id, then downloads its cover with Picasso's blocking get() on a new
     * thread. The bitmap is only cached in mBackground[index]; it becomes visible the next time
     * setBackground runs for that tab.
     */
    private void lodeBackground(Long eventId,final int index){
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret==1&&event!=null){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=null;
                            try {
                                // An empty cover URL leaves the slot null, so selecting this tab
                                // keeps whatever background is already set.
                                if (!TextUtils.isEmpty(event.CoverUrl)) {
                                    bitmap = Picasso.with(mActivity).load(event.CoverUrl).get();
                                    if (bitmap!=null){
                                        mBackground[index]=bitmap;
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId()== R.id.tab_home_button){
            this.index=0;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat1);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        }else if (v.getId()==R.id.tab_chat_button){
            this.index=1;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat1);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        }else if (v.getId()==R.id.tab_action_button){
            this.index=2;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat1);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        }else if (v.getId()==R.id.tab_search_button){
            this.index=3;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat1);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        }else if (v.getId()==R.id.tab_myself_button){
            this.index=4;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat1);
        }else {
            // Any other view falls back to the home tab.
            this.index=0;
        }
        // Example: with one detail pushed, the list holds 6 entries, so previousSize becomes 6 and
        // setSelect hides the detail instead of the tab.
        previousSize=fragmentList.size();
        // Pushed detail fragments drop out of the list here. Only the last one, held in fragment,
        // is hidden by setSelect.
        fragmentList.clear();
        for (int i=0;i<fragments.length;i++){
            fragmentList.add(fragments[i]);
        }

        setSelect(index);
    }

    /**
     * Does nothing while fragmentList is empty, that is, before loadConfig. Switching to a new tab
     * hides the current view, adds the target if it is not yet added, and shows it. Choosing the
     * current tab again either uncovers it from a detail fragment or asks it to refresh. Selected
     * states, the background and currentTabIndex are then updated.
     */
    public void setSelect(int position){
        if (fragmentList.size()>0) {
            if (currentTabIndex != position) {
                // fragmentList and fragments hold the same objects after the reset, so the cast on
                // fragments[position] targets the checked fragment.
                if (fragmentList.get(position) instanceof UserInfoFragment){
                    ((UserInfoFragment)fragments[position]).accountId = AppConfiguration.get().ACCOUNT_ID ;
                }
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // The old currentTabIndex must still be in place here, since it picks the tab to
                // hide when no detail was on top.
                ft.hide(previousSize>5?fragment:fragmentList.get(currentTabIndex));
                // A tab fragment is added to the container only the first time it is shown.
                if (!fragmentList.get(position).isAdded()) {
                    ft.add(R.id.container_mian_linglongcat, fragmentList.get(position));
                }
                ft.show(fragmentList.get(position)).commit();
            }else {
                // The current tab was covered by a detail fragment, so that fragment is hidden and
                // the tab is shown again.
                if (previousSize>5){
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // previousSize is above 5 in this branch, so the ternary always hides
                    // fragment.
                    ft.hide(previousSize>5?fragment:fragmentList.get(currentTabIndex));
                    ft.show(fragmentList.get(position)).commit();
                }else if (fragmentList.get(position) instanceof TabFragment) {
                    ((TabFragment) fragmentList.get(position)).scrollTopRefresh();
                }else if (fragmentList.get(position) instanceof UserInfoFragment){
                    ((UserInfoFragment)fragmentList.get(position)).refresh(true);
                }
            }

            // Index 5 or more has no tab button. In that case the previous selection is cleared by
            // posting RtMenuSelectEvent(false) instead.
            if (currentTabIndex < 5) {
                mImageTabs[currentTabIndex].setSelected(false);
            } else {
                EventBus.getBus().post(new RtMenuSelectEvent(false));
            }
            if (position < 5) {
                mImageTabs[position].setSelected(true);
            }
            // Applies the cached cover for the new tab, if one has been downloaded.
            setBackground(position);
            currentTabIndex = position;

        }


    }

    /**
     * Builds each of the first four tabs from its preloaded event, or fetches it again with
     * loadChannel when the slot is empty. Then it builds the fifth tab, fixes the fragments order,
     * and adds everything in one transaction in which only home is visible.
     */
    private void loadConfig(){
        if (nEvents[0]!=null){
            configHomeFragment(nEvents[0]);
        }else {
            loadChannel(AppConfiguration.get().homeId);
        }
        if (nEvents[1]!=null){
            configChatFragment(nEvents[1]);
        }else {
            loadChannel(AppConfiguration.get().discoverId);
        }
        // The action tab additionally requires an event ID above 10; otherwise the action channel
        // is fetched again.
        if (nEvents[2]!=null&&nEvents[2].ID>10){
            configActionFragment(nEvents[2]);
        }else {
            loadChannel(AppConfiguration.get().actionId);
        }
        if (nEvents[3]!=null){
            configActivityFragment(nEvents[3]);
        }else {
            loadChannel(AppConfiguration.get().activityId);
        }

        // moreId is unboxed here, so it must not be null. A positive moreId makes the fifth tab a
        // TabFragment that loads the moreId channel into homeCallback.moreEvent; otherwise the
        // profile factory supplies it.
        if (AppConfiguration.get().moreId>0){
            profileFragment=TabFragment.getInstance(AppConfiguration.get().moreId, new TabFragment.OnTabEventLoaded() {
                @Override
                public void onLoaded(Event event) {
                    // The loaded event is also stored in events[4], so detail fragments opened
                    // from the fifth tab receive it.
                    homeCallback.moreEvent=event;
                    events[4]=homeCallback.moreEvent;
                    if (mActivity!=null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a host photo URL, the fifth tab keeps its current icon.
                                if (!TextUtils.isEmpty(homeCallback.moreEvent.HostPhotoUrl))
                                    Picasso.with(mActivity).load(homeCallback.moreEvent.HostPhotoUrl).into(mImageTabs[4]);
                                lodeBackground(homeCallback.moreEvent.ID, 4);
                            }
                        });
                    }
                }

                @Override
                public void onSelected(Event event) {
                    // Records the channel only while the fifth tab is the one showing.
                    if (currentTabIndex==4&&event.isBroadcast()){
                        currentChannel=event;
                    }
                }
            });
        }else {
            // Fallback fifth tab, shown with the plain "me" icon.
            profileFragment = CustomeProfileFactory.newInstance();
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        }
        mImageTabs[4].setVisibility(View.VISIBLE);


        // The order must match the tab button indices 0 to 4.
        fragments=new Fragment[]{homeFragment,chatFragment,actionFragment,activityFragment,profileFragment};
        fragmentList.clear();
        for (int i=0;i<fragments.length;i++){
            fragmentList.add(fragments[i]);
        }

        // Chat, action and activity are added only when they were built. Profile and home are
        // added without a null check.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (chatFragment!=null) {
            ft.add(R.id.container_mian_linglongcat, chatFragment, "chat").hide(chatFragment);
        }
        if (actionFragment!=null) {
            ft.add(R.id.container_mian_linglongcat, actionFragment, "action").hide(actionFragment);
        }
        if (activityFragment!=null) {
            ft.add(R.id.container_mian_linglongcat, activityFragment, "activity").hide(activityFragment);
        }
        ft.add(R.id.container_mian_linglongcat, profileFragment, "profile").hide(profileFragment);
        ft.add(R.id.container_mian_linglongcat, homeFragment, "home").show(homeFragment);
        // Starts the asynchronous initial background load; it does not wait for the commit.
        configBackground();
        // commitAllowingStateLoss does not throw if the activity state has already been saved,
        // which can happen because this method is reached from an asynchronous callback.
        ft.commitAllowingStateLoss();

    }

    /**
     * Stores the event in slot 3 and builds its TabFragment. When the tab's content has loaded,
     * the host photo becomes the tab icon and the slot 3 cover is fetched on the UI thread.
     */
    private void configActivityFragment(final Event activityEvent) {
        events[3]=activityEvent;
        activityFragment= TabFragment.getInstance(activityEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (mActivity!=null){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(activityEvent.HostPhotoUrl))
                                Picasso.with(mActivity).load(activityEvent.HostPhotoUrl).into(mImageTabs[3]);
                            lodeBackground(activityEvent.ID,3);
                        }
                    });

                }
            }

            @Override
            public void onSelected(Event event) {
                // Records the channel only while this tab is the current one.
                if (currentTabIndex==3&&event.isBroadcast()){
                    currentChannel=event;
                }
            }
        });
        mImageTabs[3].setVisibility(View.VISIBLE);
    }

    /**
     * Same as configActivityFragment, but for slot 2.
     */
    private void configActionFragment(final Event actionEvent) {
        events[2]=actionEvent;
        actionFragment= TabFragment.getInstance(actionEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (mActivity!=null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(actionEvent.HostPhotoUrl))
                                Picasso.with(mActivity).load(actionEvent.HostPhotoUrl).into(mImageTabs[2]);
                            lodeBackground(actionEvent.ID,2);
                        }
                    });

                }


            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex==2&&event.isBroadcast()){
                    currentChannel=event;
                }
            }
        });
        mImageTabs[2].setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern for slot 1.
     */
    private void configChatFragment(final Event discoverEvent) {
        events[1]=discoverEvent;
        chatFragment= TabFragment.getInstance(discoverEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (mActivity!=null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(discoverEvent.HostPhotoUrl))
                                Picasso.with(mActivity).load(discoverEvent.HostPhotoUrl).into(mImageTabs[1]);
                            lodeBackground(discoverEvent.ID,1);
                        }
                    });

                }


            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex==1&&event.isBroadcast()){
                    currentChannel=event;
                }
            }
        });
        mImageTabs[1].setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern for slot 0, except that the home icon is set to its selected variant instead of
     * a host photo.
     */
    private void configHomeFragment(final Event homeEvent) {
        events[0]=homeEvent;
        homeFragment= TabFragment.getInstance(homeEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (mActivity!=null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Home is the tab shown first, so its selected icon is set here.
                            mImageTabs[0].setImageResource(R.mipmap.home_home_cat1);
                            lodeBackground(homeEvent.ID,0);
                        }
                    });

                }

            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex==0&&event.isBroadcast()){
                    currentChannel=event;
                }
            }
        });
        mImageTabs[0].setVisibility(View.VISIBLE);
    }

    /**
     * Sets the first background from the home channel's cover. Unlike lodeBackground, the bitmap
     * is applied at once and also posted as a SetStatusBarEvent, but it is not cached in
     * mBackground.
     */
    private void configBackground(){
        mImageTabs[0].setImageResource(R.mipmap.home_home_cat1);
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret==1&&event!=null&&!TextUtils.isEmpty(event.CoverUrl)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=null;
                            try {
                                // Picasso's blocking get() runs on this worker thread.
                                bitmap = Picasso.with(mActivity).load(event.CoverUrl).get();
                                if (bitmap!=null){
                                    final Bitmap finalBitmap = bitmap;
                                    // The view change and the bus post go back to the UI thread.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EventBus.getBus().post(new SetStatusBarEvent(finalBitmap));
                                            rootView.findViewById(R.id.main_linglong_cat).setBackground(new BitmapDrawable(finalBitmap));
                                        }
                                    });

                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        EventBus.getBus().unregister(this);
    }


    /**
     * No-op until the tab's cover is cached. Otherwise it sets the cover as the root background
     * and posts it for the status bar.
     */
    public void setBackground(int index){
        if (mBackground[index]!=null){
            rootView.findViewById(R.id.main_linglong_cat).setBackground(new BitmapDrawable(mBackground[index]));
            EventBus.getBus().post(new SetStatusBarEvent(mBackground[index]));
        }
    }

    @Subscribe
    public void whenItemSkip(ItemSkipEvent event){
        if (event!=null){
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (event.flag==1){
                if (event.entry!=null){
                    // The item receives the channel event of the tab chosen by the last click.
                    fragment=ChatItemFragment.newInstance(event.entry,events[index]);
                    ft.addToBackStack(null).add(R.id.container_mian_linglongcat,fragment)
                            .hide(fragmentList.size()>5?fragmentList.get(fragmentList.size()-1):fragmentList.get(index))
                            .show(fragment).commitAllowingStateLoss();
                    fragmentList.add(fragment);
                }
            }else if (event.flag==2){
                fragment=WalletFragment.newInstance(events[index]);
                ft.addToBackStack(null).add(R.id.container_mian_linglongcat,fragment)
                        .hide(fragmentList.size()>5?fragmentList.get(fragmentList.size()-1):fragmentList.get(index))
                        .show(fragment).commitAllowingStateLoss();
                fragmentList.add(fragment);
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setBackListener(this);
            mainActivity.setInterception(true);
        }
        // The check holds for any non-null activity.
        if (activity instanceof Activity){
            this.mActivity=activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBackListener(null);
            ((MainActivity) getActivity()).setInterception(false);
        }

    }

    @Override
    public void onbackForward() {
        if (fragmentList.size()>5){
            backItem();
        }else {
            exitApp();
        }
    }

    /**
     * Hides the top view and shows the one beneath it: the previous detail when more than one is
     * pushed (size above 6), otherwise the tab at index. Then it drops the last list entry.
     * Example: at size 7, entry 6 is hidden, entry 5 is shown, and the size becomes 6.
     */
    private void backItem(){
        if (fragmentList.size()==6){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.hide(fragmentList.size()>5?fragmentList.get(fragmentList.size()-1):fragmentList.get(index))
                .show(fragmentList.size()>6?fragmentList.get(fragmentList.size()-2):fragmentList.get(index)).commit();
        fragmentList.remove(fragmentList.size()-1);
        // Once only the tabs remain, this points at the fifth tab's fragment.
        fragment=fragmentList.get(fragmentList.size()-1);
    }


    /**
     * Time of the last exit toast. It starts at 0, so the first back press always shows the toast.
     */
    private long exitTime=0;
    /**
     * A second call within 1000 ms finishes the activity. Example: a call 600 ms after the toast
     * finishes it, while one 1500 ms after shows the toast again and restarts the timer.
     */
    public void exitApp(){
        if ((System.currentTimeMillis()-exitTime)>1000){
            Toast.makeText(mActivity,R.string.tip_click_once_more_to_exit,Toast.LENGTH_SHORT).show();
            exitTime=System.currentTimeMillis();
        }else {
            mActivity.finish();
        }
    }

    @Subscribe
    public void whenClickSearchOptionBar(SerachCallBackEvent event){
        if (event!=null){
            previousSize=fragmentList.size();
            fragmentList.clear();
            for (int i=0;i<fragments.length;i++){
                fragmentList.add(fragments[i]);
            }
            setSelect(3);
        }
    }

    @Subscribe
    public void whenClickItemBackBtn(ItemBackEvent event){
        if (event!=null){
            backItem();
        }
    }

    @Override
    public Result activate(Long accountId) {
        return null;
    }
}
