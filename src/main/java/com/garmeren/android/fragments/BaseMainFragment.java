/*
 * Builds the main screen's bottom tabs from configured channel events and switches between the
 * fragments behind them. loadConfig asks EventProxy for the app channel map and fills the slots of
 * a HomeCallback from it, fetching missing channels one at a time; if that request fails,
 * loadChannels fetches every configured id instead. Once every request has answered,
 * configDataView runs on the UI thread. It builds one tab entry and one child fragment per event,
 * adds all the fragments to the container with only the first shown, then hands off to the
 * subclass. setSelect, setCurrentPage, activate and onActivityResult all index into the shared
 * channels and fragments lists, and mTabLayout must be set by the subclass before configDataView
 * runs.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.httpproxy.callback.KeyCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.maintab.CustomTabEntity;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.garmeren.android.widget.maintab.TabEntity;
import com.garmeren.module.elridex.CobeIncubatorFragment;
import com.garmeren.module.elridex.ExploreFragment;
import com.garmeren.module.xingzuo.TrendFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 主页面的基类，主要是一些公共方法
 */
public abstract class BaseMainFragment extends Fragment implements ActivationFragment {
    //config
    protected HomeCallback homeCallback;
    //data
    protected List<Event> channels = new ArrayList<>();
    /**
     * Filled in step with channels in configDataView, one fragment per event, so index i of both
     * lists refers to the same tab content; no entry is added for the add button.
     */
    protected List<Fragment> fragments = new ArrayList<>();

    protected MainTabLayout mTabLayout;

    /**
     * The fragment last made visible, either by the first commit in configDataView or by
     * setSelect.
     */
    protected Fragment currentFragment;

    /**
     * Starts from an empty HomeCallback whose event slots get filled below; configDataView reads
     * those slots once all pending loads have answered.
     */
    protected void loadConfig(){
        homeCallback = new HomeCallback() {
            @Override
            public void callback() {

            }
        };

        // A return code of 1 on the map request is treated as success; any other value falls back
        // to loading each configured id on its own.
        EventProxy.getInstance().getAppChannels(new KeyCallback() {

            // total counts the slots that must resolve and ready counts those already resolved;
            // they are shared by the map check and by every loadChannel answer.
            AtomicInteger total = new AtomicInteger(0);
            AtomicInteger ready = new AtomicInteger(0);

            @Override
            public void callback() {
                // Each configured slot adds one to total and either takes its event from the map
                // (ready plus one) or is queued in extra with its slot cleared. Example: homeId 5
                // in the map and discoverId 7 not in it gives total 2, ready 1 and extra [7].
                if (ret == 1) {
                    // take channels from the returned map, load the missing ones one by one
                    boolean completed = true;
                    List<Long> extra = new ArrayList<>();
                    if (AppConfiguration.get().homeId != null && AppConfiguration.get().homeId > 0) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().homeId)) {
                            homeCallback.homeEvent = null;
                            extra.add(AppConfiguration.get().homeId);
                            completed = false;
                        } else {
                            homeCallback.homeEvent = eventMap.get(AppConfiguration.get().homeId);
                            ready.set(ready.get() + 1);
                        }
                    }
                    if (AppConfiguration.get().discoverId != null && AppConfiguration.get().discoverId > 0) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().discoverId)) {
                            homeCallback.discoverEvent = null;
                            extra.add(AppConfiguration.get().discoverId);
                            completed = false;
                        } else {
                            homeCallback.discoverEvent = eventMap.get(AppConfiguration.get().discoverId);
                            ready.set(ready.get() + 1);
                        }
                    }

                    // Only action ids above 30 count here; at 30 or below the action slot is
                    // skipped and configDataView shows the add button in its place.
                    if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId > 30) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().actionId)) {
                            homeCallback.actionEvent = null;
                            extra.add(AppConfiguration.get().actionId);
                            completed = false;
                        } else {
                            homeCallback.actionEvent = eventMap.get(AppConfiguration.get().actionId);
                            ready.set(ready.get() + 1);
                        }
                    }

                    if (AppConfiguration.get().activityId != null && AppConfiguration.get().activityId > 0) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().activityId)) {
                            homeCallback.activityEvent = null;
                            extra.add(AppConfiguration.get().activityId);
                            completed = false;
                        } else {
                            homeCallback.activityEvent = eventMap.get(AppConfiguration.get().activityId);
                            ready.set(ready.get() + 1);
                        }
                    }
                    //更多的
                    if (AppConfiguration.get().moreId != null && AppConfiguration.get().moreId > 0) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().moreId)) {
                            homeCallback.moreEvent = null;
                            extra.add(AppConfiguration.get().moreId);
                            completed = false;
                        } else {
                            homeCallback.moreEvent = eventMap.get(AppConfiguration.get().moreId);
                            ready.set(ready.get() + 1);
                        }
                    } else {//更多不存在时默认展示的
                        // With no positive moreId, PROFILE_ID is always queued as the more slot,
                        // so this path never builds the view directly and always waits on a fetch.
                        total.set(total.get() + 1);
                        extra.add(AppConfiguration.get().PROFILE_ID);
                        completed = false;
                    }
                    // A post id missing from the map leaves completed true, but ready then stays
                    // below total, so the check below still takes the loading branch.
                    if (AppConfiguration.get().postId != null && AppConfiguration.get().postId > 0) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().postId)) {
                            homeCallback.postEvent = null;
                            extra.add(AppConfiguration.get().postId);
                        } else {
                            homeCallback.postEvent = eventMap.get(AppConfiguration.get().postId);
                            ready.set(ready.get() + 1);
                        }
                    }

                    // The view is built at once only when every counted slot came from the map;
                    // otherwise each id in extra is fetched and complete() builds the view when
                    // the last answer arrives.
                    if (ready.get() == total.get() && completed) {
                        configDataView(homeCallback);
                    } else {
                        for (Long channelId : extra) {
                            loadChannel(channelId);
                        }
                    }
                } else {
                    // load every configured channel separately
                    Long[] ids = new Long[6];
                    // Slots left at 0 mean nothing is configured there, and loadChannels skips
                    // them.
                    Arrays.fill(ids, 0L);
                    if (AppConfiguration.get().homeId != null)
                        ids[0] = AppConfiguration.get().homeId;
                    if (AppConfiguration.get().discoverId != null)
                        ids[1] = AppConfiguration.get().discoverId;
                    if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId > 30)
                        ids[2] = AppConfiguration.get().actionId;
                    if (AppConfiguration.get().activityId != null)
                        ids[3] = AppConfiguration.get().activityId;
                    // The same PROFILE_ID fallback as the map branch, so slot 4 is always
                    // requested.
                    if (AppConfiguration.get().moreId != null && AppConfiguration.get().moreId > 0)
                        ids[4] = AppConfiguration.get().moreId;
                    else
                        ids[4] = AppConfiguration.get().PROFILE_ID;

                    if (AppConfiguration.get().postId != null )
                        ids[5] = AppConfiguration.get().postId;

                    loadChannels(ids);
                }
            }

            // Fetches one missing channel. Failed or empty answers still raise ready, so one
            // failed request does not stop the view from being built; that slot simply stays null.
            public void loadChannel(Long channelId) {
                EventProxy.getInstance().getEvent(channelId, new EventCallback() {
                    @Override
                    public void callback(Event homeEvent) {
                        if (ret == 1 && homeEvent!=null) {
                            if (AppConfiguration.get().homeId != null && channelId.longValue() == AppConfiguration.get().homeId.longValue()) {
                                homeCallback.homeEvent = homeEvent;
                            } else if (AppConfiguration.get().discoverId != null && channelId.longValue() == AppConfiguration.get().discoverId.longValue()) {
                                homeCallback.discoverEvent = homeEvent;
                            } else if (AppConfiguration.get().actionId != null && channelId.longValue() == AppConfiguration.get().actionId.longValue()) {
                                homeCallback.actionEvent = homeEvent;
                            } else if (AppConfiguration.get().activityId != null && channelId.longValue() == AppConfiguration.get().activityId.longValue()) {
                                homeCallback.activityEvent = homeEvent;
                            } else if (AppConfiguration.get().moreId != null && channelId.longValue() == AppConfiguration.get().moreId.longValue()) {
                                homeCallback.moreEvent = homeEvent;
                            } else if (AppConfiguration.get().postId != null && channelId.longValue() == AppConfiguration.get().postId.longValue()) {
                                homeCallback.postEvent = homeEvent;
                            } else if (channelId.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                                //更多不存在时默认展示的
                                homeCallback.moreEvent = homeEvent;
                            }
                        }
                        // The increment and the completion check happen together under the lock on
                        // ready, so two answers arriving at once cannot both miss, or both hit,
                        // the moment when ready equals total.
                        synchronized (ready) {
                            ready.set(ready.get() + 1);
                            complete();
                        }
                    }
                });
            }

            // Builds the view only once ready has caught up with total; the direct call in the
            // success branch covers the case where nothing had to be fetched.
            public synchronized void complete() {
                if (total.get() == ready.get()) {
                    configDataView(homeCallback);
                }
            }
        });
    }

    // called when the app channels request did not succeed
    protected void loadChannels(Long[] ids){
        // Replaces homeCallback with a fresh one, so the events gathered here land in a new
        // object, and that object is what activate later checks for null.
        homeCallback = new HomeCallback(){
            @Override
            public void callback() {
                super.callback();
            }
        };

        // Only positive ids are requested. Example: ids {5,7,0,0,9,0} start three requests, and
        // each answer sets its own slot to 0.
        for(int i = 0; i < ids.length; i++){
            if(ids[i] > 0) {
                EventCallback callback = new EventCallback() {
                    @Override
                    public void callback(Event homeEvent) {
                        if (ret == 1 && homeEvent!=null) {
                            // index is the slot number given through setIndex below, so each
                            // answer fills the matching event slot without comparing ids.
                            if (index == 0) {
                                homeCallback.homeEvent = homeEvent;
                            } else if (index == 1) {
                                homeCallback.discoverEvent = homeEvent;
                            } else if (index == 2) {
                                homeCallback.actionEvent = homeEvent;
                            } else if (index == 3) {
                                homeCallback.activityEvent = homeEvent;
                            } else if (index == 4) {
                                homeCallback.moreEvent =homeEvent;
                            } else if (index == 5) {
                                homeCallback.postEvent = homeEvent;
                            }
                        }
                        // The slot is cleared whether or not the request succeeded, so the
                        // completion count always advances.
                        ids[index] = 0L;
                        complete();
                    }

                    // The view is built once every slot is 0; slots that started at 0 already
                    // count as done. In the example above, the third answer makes counter 6 of 6
                    // and builds the view.
                    private void complete() {
                        synchronized (this) {
                            int counter = 0;
                            for (int i = 0; i < ids.length; i++) {
                                if (ids[i] == 0)
                                    counter++;
                            }

                            if (counter == ids.length) {
                                configDataView(homeCallback);
                            }
                        }
                    }
                };

                callback.setIndex(i);
                EventProxy.getInstance().getEvent(ids[i], true, callback);
            }
        }
    };

    /**
     * Returns the resource id the theme attribute resolves to, not the color itself; setTabStyle
     * passes it to getResources().getColor, so the attribute must point to a color resource. Needs
     * an attached activity.
     */
    public int getColorPrimary(){
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.custom_attr_app_tab_bg, typedValue, true);
        return typedValue.resourceId;
    }

    public int getColortabFore(){
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.custom_attr_app_tab_fore, typedValue, true);
        return typedValue.resourceId;
    }

    public int getColortabForeLight(){
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.custom_attr_app_tab_fore_light, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Applies the theme's tab colors and fixed sizes; an indicator height of 0 hides the
     * indicator. Labels are hidden when tabText is 0 and shown for any other value.
     */
    protected void setTabStyle() {

        mTabLayout.setIconHeight(20);
        mTabLayout.setIconWidth(20);
        mTabLayout.setIndicatorColor(getResources().getColor(getColorPrimary()));
        mTabLayout.setTextSelectColor(getResources().getColor(getColortabFore()));
        mTabLayout.setTextUnselectColor(getResources().getColor(getColortabForeLight()));
        mTabLayout.setIndicatorHeight(0);
        mTabLayout.setTextsize(10);
        mTabLayout.setTipBackgroundColor(Color.RED);
        mTabLayout.setTipIsRadiusHalfHeight(true);
        mTabLayout.setTipStrokeColor(Color.WHITE);
        mTabLayout.setTipStrokeWidth(Util.dip2px(getContext(), 1));
        if(AppConfiguration.get().tabText==0){
            mTabLayout.setShowText(false);
        }else{
            mTabLayout.setShowText(true);

        }
    }

    protected abstract void afterChannelsLoaded(HomeCallback callback);

    /**
     * The lists are cleared right away, even when the activity is already gone and nothing will be
     * rebuilt. Tab order is always home, discover, action or add button, activity, more. postEvent
     * gets no tab here and reaches subclasses only through afterChannelsLoaded.
     */
    protected void configDataView(HomeCallback callback) {
        fragments.clear();
        channels.clear();
        if (getActivity() == null)
            return;

        // Event answers may arrive off the main thread, so the tab and fragment changes are posted
        // to the UI thread.
        getActivity().runOnUiThread(() -> {
            if (getActivity() == null) // the screen closed before the channels answered
                return;
            TabEntity addentity = null;

            List<CustomTabEntity> entities = new ArrayList<>();
            if (callback.homeEvent != null) {

                channels.add(callback.homeEvent);
                entities.add(new TabEntity(false, callback.homeEvent.DeviceName, R.mipmap.home_home, callback.homeEvent));
                fragments.add(combineFragment(callback.homeEvent));
            }

            if (callback.discoverEvent != null) {
                channels.add(callback.discoverEvent);
                entities.add(new TabEntity(false, callback.discoverEvent.DeviceName, R.mipmap.home_chat, callback.discoverEvent));
                fragments.add(combineFragment(callback.discoverEvent));
            }
            // The action tab appears only when both the configured id and the loaded event's ID
            // are above 30. Otherwise an add-button entity takes its place, built even when
            // actionEvent is null.
            if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId > 30) {
                if (callback.actionEvent != null && callback.actionEvent.ID > 30) {
                    channels.add(callback.actionEvent);
                    entities.add(new TabEntity(false, callback.actionEvent.DeviceName, R.mipmap.home_search, callback.actionEvent));
                    fragments.add(combineFragment(callback.actionEvent));
                } else {
                    addentity = new TabEntity(true, "", R.mipmap.home_broadcast, callback.actionEvent);
                    entities.add(addentity);
                }
            } else {
                addentity = new TabEntity(true, "", R.mipmap.home_broadcast, callback.actionEvent);
                entities.add(addentity);
            }
            if (callback.activityEvent != null) {
                channels.add(callback.activityEvent);
                entities.add(new TabEntity(false, callback.activityEvent.DeviceName, R.mipmap.home_activity , callback.activityEvent));
                fragments.add(combineFragment(callback.activityEvent));
            }
            if ( callback.moreEvent != null) {
                channels.add(callback.moreEvent);
                // A profile event gets the localized "me" label instead of the event's DeviceName.
                if (callback.moreEvent.isUserProfile()) {
                    entities.add(new TabEntity(false, getString(R.string.me) , R.mipmap.home_myself, callback.moreEvent));
                } else {
                    entities.add(new TabEntity(false, callback.moreEvent.DeviceName, R.mipmap.home_myself, callback.moreEvent));
                }
                fragments.add(combineFragment(callback.moreEvent));
            }

            // The add entity is passed both on its own and inside the list, so the tab layout can
            // tell which entry is the button.
            mTabLayout.setTabData(addentity, entities);

            //设置添加按钮点击事件
            if (addentity != null) {
                configAddBtn();
            }

            // All fragments are added in one transaction with only the first visible; later
            // switches in setSelect only show and hide them, so they are never re-added.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (i == 0) {
                    transaction.add(R.id.fragment_container, fragment).show(fragment);
                    currentFragment = fragment;
                } else {
                    transaction.add(R.id.fragment_container, fragment).hide(fragment);
                }
            }
            // Allowing state loss lets the commit go through even when the answer arrives after
            // the activity saved its state.
            transaction.commitAllowingStateLoss();

            afterChannelsLoaded(callback);

            // Runs after the commit and after the subclass hook, so the configured start tab is
            // applied to the finished tab data.
            setCurrentPage(AppConfiguration.get().tabInitIndex);
        });
    }

    protected abstract void configAddBtn();

    /**
     * Moves the tab highlight, then swaps the visible fragment without triggering a refresh.
     */
    public void setCurrentPage(int index) {
        mTabLayout.setCurrentTab(index);
        setSelect(index, false);
    }


    ///根据事件的样式返回不同的Fragment
    private Fragment combineFragment(Event homeEvent) {
        // The checks run in order, so an event that is a user profile wins over any transfer-info
        // style, and an event with no matching style falls through to TabFragment.
        if (homeEvent.isUserProfile()) {
            return CustomeProfileFactory.newInstance();
        } else if(homeEvent.hasTransferInfo("exploreStyle")){
            return ExploreFragment.newInstance(homeEvent);
        } else if(homeEvent.hasTransferInfo("incubateStyle")){
            return CobeIncubatorFragment.newInstance(1);
        } else if(homeEvent.hasTransferInfo("localFortune")){
            return TrendFragment.newInstance(homeEvent);
        }else{
            return TabFragment.getInstance(homeEvent);
        }
    }

    /**
     * A position at or beyond the fragment count does nothing. With refresh false it shows the
     * chosen fragment and hides the rest, first handing a UserInfoFragment the current ACCOUNT_ID.
     * With refresh true it only asks the chosen fragment to reload and returns with the visibility
     * unchanged.
     */
    public void setSelect(int position, boolean refresh) {
        if (fragments.size() > position) {
            if (!refresh) {
                if (fragments.get(position) instanceof UserInfoFragment) {
                    UserInfoFragment userInfoFragment = (UserInfoFragment) fragments.get(position);
                    userInfoFragment.accountId = AppConfiguration.get().ACCOUNT_ID;
                }
            } else {
                if (fragments.get(position) instanceof TabFragment) {
                    TabFragment tabFragment = (TabFragment) fragments.get(position);
                    tabFragment.scrollTopRefresh();
                } else if (fragments.get(position) instanceof UserInfoFragment) {
                    UserInfoFragment userInfoFragment = (UserInfoFragment) fragments.get(position);
                    userInfoFragment.refresh(true);
                }
                return;
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragments.indexOf(fragment) == position) {
                    transaction.show(fragment);
                    currentFragment = fragment;
                } else {
                    transaction.hide(fragment);
                }
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns NO until a load has created homeCallback. Each tab is checked first for a direct ID
     * match and then, if its fragment is itself an ActivationFragment, by asking it, so ids nested
     * inside a tab also select that tab. fragments.get(i) relies on channels and fragments being
     * filled in pairs.
     */
    @Override
    public Result activate(Long channelId) {
        if (homeCallback == null) return Result.NO;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).ID.longValue() == channelId.longValue()) {
                if (mTabLayout.getCurrentTab() != i) {
                    mTabLayout.setCurrentTab(i);
                    setSelect(i, false);
                }
                return Result.YES;
            }
            if (fragments.get(i) instanceof ActivationFragment) {
                ActivationFragment activationFragment = (ActivationFragment) fragments.get(i);
                if (activationFragment.activate(channelId) == Result.YES) {
                    if (mTabLayout.getCurrentTab() != i) {
                        mTabLayout.setCurrentTab(i);
                        setSelect(i, false);
                    }
                    return Result.YES;
                }
            }
        }
        return Result.NO;
    }

    /**
     * Only RESULT_OK results are forwarded. They go to the fragment at the current tab index, or
     * to the last fragment when that index is past the list. Example: with 4 fragments and tab 4
     * current, fragment 3 receives the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (fragments.size() > mTabLayout.getCurrentTab()) {
                fragments.get(mTabLayout.getCurrentTab()).onActivityResult(requestCode, resultCode, data);
            } else if (fragments.size() > 0) {
                fragments.get(fragments.size() - 1).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
