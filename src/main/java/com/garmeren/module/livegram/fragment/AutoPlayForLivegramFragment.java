/*
 * Shows a vertical, swipeable feed of chat posts fetched near the device's location, with one
 * auto-playing page per post. onCreateView reads the section and contract from the arguments and
 * requests the posts through ChainUtil. It feeds them to AutoPlayAdapter, which picks a page
 * fragment by chat type and records each live page in fragmentMap by position. AutoPlayListener,
 * the lifecycle methods and stateCallback all reach pages through that map: the selected page is
 * started and the others paused. A finished page advances the pager, or finishes the host activity
 * on the last page, and an ExitEvent on the bus also finishes it.
 */
package com.garmeren.module.livegram.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.VerticalViewPager;
import com.garmeren.module.eos.activity.ShortVideoAndVoiceActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 微直播自动播放视频
 */
public class AutoPlayForLivegramFragment extends Fragment {


    private static final String TAG = "AutoPlayForLivegram";
    private Activity mActivity;
    public Long sectionId;
    public Long tabId;
    private String mContractName;
    private VerticalViewPager pagerView;
    private AutoPlayAdapter pagerAdapter;
    private long[] originalDatas;
    /**
     * Passed unchanged to each media and gift page that getItem creates.
     */
    private Long nagId;
    private PopupWindow popupWindow;
    private Button bt_addvideo;
    /**
     * Holds every chat fetched for this feed. It lives on the fragment instance, so a recreated
     * view reuses it and skips another fetch when it already has entries.
     */
    private List<Chat> mchats = new ArrayList();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; onCreateView replaces this reference with
        // getActivity() anyway.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        // Keeps the screen on while the feed plays.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.fragment_auto_playforlivegram, container, false);
        pagerView = (VerticalViewPager) view.findViewById(R.id.pager_view);
        // With a limit of 2, up to five pages stay instantiated (the current one and two on each
        // side), so fragmentMap usually holds that many entries.
        pagerView.setOffscreenPageLimit(2);
        pagerView.addOnPageChangeListener(new AutoPlayListener());
        pagerAdapter = new AutoPlayAdapter(getChildFragmentManager());
        bt_addvideo = (Button) view.findViewById(R.id.bt_addvideo);

        // The listener reads sectionId at click time, so it sees the value set from the arguments
        // below.
        bt_addvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                     ShortVideoAndVoiceActivity.go(mActivity,sectionId,2);
            }
        });
        // Both factories store their id under SECTION_EVENT_ID and neither puts TAB_EVENT_ID, so
        // getLong yields its default of 0 for tabId.
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        mContractName = getArguments().getString("ContractName");

        // With an empty list the posts near the current location are loaded; initData adds five
        // placeholder chats, which all follow the current section and belong to the current
        // account, when there are none.
        if(mchats.size()==0){
            initData();
        }
        // setData appends to the adapter's own list, so the adapter copies whatever mchats holds
        // at this moment; the fetch callback appends again when its results arrive.
        pagerAdapter.setData(mchats);
        pagerView.setAdapter(pagerAdapter);

        return view;
    }

    private void initData() {
        // The account's private key is read from PersistStorage, from a store named by the md5 of
        // the app-specific prefix, and passed to the chain query.
        String privateKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Queries posts around the configured latitude and longitude; the callback fills mchats
        // and refreshes the pager.
        ChainUtil.getPostsbyLocation(mContractName, "getPostsbyLocation", privateKey, true,"60" , AppConfiguration.get().lat, AppConfiguration.get().lng, 15000, new ChainListCallback() {
            @Override
            public void callback(boolean isSuccess, List<Chat> response) {
                mchats.addAll( response);
                if(mchats.size()==0){
                    for(int i=0;i<5;i++){
                        Chat chat =new Chat();
                        // Type 14 routes these chats to MediaLiveGramFragment in getItem.
                        chat.Type=14;
                        chat.Title="没有数据的显示假";
                        chat.PageUrl="http://cache.utovr.com/201508270528174780.m3u8";
                        chat.FileUrl="";
                        chat.FollowingID=sectionId;
                        chat.AccountID= AppConfiguration.get().ACCOUNT_ID;
                        chat.m_FirstName="sample";
                        chat.m_LastName="user";
                        mchats.add(chat);
                    }
                }
                // setData appends every chat in mchats to the adapter list, then
                // notifyDataSetChanged makes the pager re-read getCount.
                pagerAdapter.setData(mchats);
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Builds the fragment with the section id and contract name that onCreateView reads back.
     */
    public static AutoPlayForLivegramFragment getInstance(Long sectionId, String ContractName) {
        AutoPlayForLivegramFragment fragment = new AutoPlayForLivegramFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("SECTION_EVENT_ID", sectionId);
        bundle.putString("ContractName", ContractName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores tabId under the section key, so a fragment from this overload treats it as sectionId;
     * the boolean is not stored.
     */
    public static AutoPlayForLivegramFragment getInstance(Long tabId, String ContractName, boolean UpDateMapViewToFull) {
        AutoPlayForLivegramFragment fragment = new AutoPlayForLivegramFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("SECTION_EVENT_ID", tabId);
        bundle.putString("ContractName", ContractName);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String media;
        // Only request code 53 with a successful result is handled; the returned media string
        // goes, with the section, contract and current location, to the add-video screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 53) {
            media = data.getStringExtra("videoOrImage");
            AddVideoPostjsActivity.goAddVideoForJsActivity(mActivity, sectionId, "add video", mContractName, AppConfiguration.get().lat, AppConfiguration.get().lng, media);
        }
    }

    /**
     * Starts page 0 one second after the call, but only if the adapter has chats and that page is
     * already instantiated. The no-argument Handler binds to the calling thread's looper, so this
     * must run on a thread that has one, such as the main thread.
     */
    public void onPostCreate() {
        // 延迟1秒后启动第一项
        Handler pStartHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (pagerAdapter.chatList.size() > 0) {
                    AbstractAutoplayFragment item = pagerAdapter.getFragment(0);
                    if (item != null) {
                        item.start();
                    }
                }
            }
        };
        pStartHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only the page currently shown; its fragment may not be instantiated yet, hence
        // the null check.
        if (null != pagerAdapter) {
            AbstractAutoplayFragment item = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (item != null) {
                item.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != pagerAdapter) {
            // Pausing just the current page is enough because onPageSelected already paused the
            // others.
            AbstractAutoplayFragment item = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (item != null) {
                item.pause();
            }

        }
    }

    @Override
    public void onDestroy() {
        // Disposes every page still in fragmentMap; pages the adapter already destroyed were
        // disposed in destroyItem.
        Iterator<AbstractAutoplayFragment> iterator = pagerAdapter.fragmentMap.values().iterator();
        while (iterator.hasNext()) {
            AbstractAutoplayFragment fragment = iterator.next();
            fragment.dispose();
        }
        // Pairs with the registration in onCreate, so the bus stops delivering events to this
        // fragment.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Given to every page built for a non-null chat in getItem; a page reporting that it finished
     * moves the feed on through nextItem.
     */
    public AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onFinished() {
            nextItem();
        }

        @Override
        public void onProgress(final int percent) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    };

    /**
     * An ExitEvent closes the whole host activity, not just this fragment.
     */
    @Subscribe
    public void whenExit(ExitEvent playState) {
        mActivity.finish();
    }

    /**
     * Advances one page, or finishes the host activity on the last page. With five chats and the
     * pager at index 4, the check 4 < 4 fails and the activity finishes.
     */
    public void nextItem() {
        if (pagerView.getCurrentItem() < pagerAdapter.getCount() - 1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        } else {
            mActivity.finish();
        }
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
    }

    private class AutoPlayListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Pauses every instantiated page, including the newly selected one, then starts only the
         * selected page, so it is the only page in fragmentMap left playing.
         */
        @Override
        public void onPageSelected(int position) {
            Iterator<AbstractAutoplayFragment> iterator = pagerAdapter.fragmentMap.values().iterator();
            while (iterator.hasNext()) {
                AbstractAutoplayFragment fragment = iterator.next();
                fragment.pause();
            }
            AbstractAutoplayFragment item = pagerAdapter.getFragment(position);
            item.start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    /**
     * Creates one page per chat; fragmentMap mirrors the pages the pager currently holds, keyed by
     * adapter position.
     */
    private class AutoPlayAdapter extends FragmentStatePagerAdapter {
        private List<Chat> chatList = new ArrayList<>();

        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();

        public AutoPlayAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Appends rather than replaces: each call adds every chat in the given list to chatList.
         */
        public void setData(List<Chat> chats) {
            for (Chat chat : chats) {
                chatList.add(chat);
            }
        }


        @Override
        public int getCount() {
            return chatList.size();
        }

        /**
         * Returns null for a position whose page is not currently instantiated.
         */
        public AbstractAutoplayFragment getFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a restored fragment without calling getItem, and recording
            // it here keeps fragmentMap in step either way. The cast assumes every page is an
            // AbstractAutoplayFragment.
            Object object = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) object);
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing and disposing here releases pages that scroll beyond the offscreen limit.
            AbstractAutoplayFragment fragment = fragmentMap.remove(position);
            if (fragment != null) fragment.dispose();
        }

        @Override
        public Fragment getItem(int position) {
            AbstractAutoplayFragment autoplayFragment;
            Chat chat = chatList.get(position);
            if (chat != null) {
                // Types 14, 11, 51 and 70 get a media page, type 1 with positive CashPoints gets a
                // gift page, and any other chat gets an ad page. A type 1 chat with CashPoints 0,
                // for example, falls through to AutoplayADFragment.
                if (chat.Type == 14 || chat.Type == 11 || chat.Type == 51 || chat.Type == 70) {
                    autoplayFragment = MediaLiveGramFragment.newInstance(nagId, chat);
                } else {
                    if (chat.Type == 1 && chat.CashPoints > 0)
                        autoplayFragment = AutoplayGiftFragment.newInstance(nagId, chat);
                    else autoplayFragment = AutoplayADFragment.newInstance();
                }
                autoplayFragment.setPlayStateCallback(stateCallback);
                return autoplayFragment;
            }
            // A null entry in chatList yields an ad page without the state callback set here.
            return AutoplayADFragment.newInstance();
        }

    }

}
