/*
 * Shows a vertically paged, auto-playing feed of nearby chain posts, with a UI overlay fragment
 * and a popup grid of the streamable items. onCreateView reads the arguments, attaches an
 * AutoPlayAdapter and starts an asynchronous chain query whose results are appended to the
 * adapter. The adapter builds one autoplay fragment per Chat and caches the live ones by position
 * in fragmentMap, which page selection, resume, destroy and the delayed first start all use to
 * start, pause or dispose players. Finishing playback advances to the next page or closes the
 * activity, and the EventBus handlers toggle the overlay or exit.
 */
package com.garmeren.module.livegram.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoPlayUIFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveFragment extends Fragment {
    private final static String TAG = "AutoPlayForLivegram";

    private ViewPager pagerView;
    private Button bt_addlive;
    private AutoPlayUIFragment uiFragment;
    private AutoPlayAdapter pagerAdapter;
    private long[] originalDatas;

    /**
     * Passed unchanged to every media and gift fragment the adapter creates.
     */
    private Long nagId;

    //向页面传递参数
    public Long sectionId;
    public Long tabId;
    private String mContractName;

    private FragmentActivity mActivity;
    /**
     * Accumulates every loaded post alongside the adapter's own chatList; both lists are only ever
     * appended to.
     */
    private List<Chat> mchats = new ArrayList<>();
    /**
     * The grid popup currently shown, or null once it has been dismissed through the close button
     * or a tile click.
     */
    private PopupWindow popupWindow;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentActivity){
            // Overwritten again by getActivity() in onCreateView, so either source yields the same
            // host.
            mActivity = (FragmentActivity)context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        //keep screen on
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View view = inflater.inflate(R.layout.fragment_auto_living, container, false);

        // The overlay is added to the activity's fragment manager rather than a child manager,
        // into R.id.ui_fragment_layout under the tag "ui", and reports grid requests back through
        // uiCallback.
        uiFragment = AutoPlayUIFragment.newInstance(uiCallback, true);
        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.ui_fragment_layout, uiFragment, "ui")
                .show(uiFragment)
                .commit();

        pagerView = (ViewPager) view.findViewById(R.id.pager_view);
        //同时加载的fragment的个数
        pagerView.setOffscreenPageLimit(5);
        pagerView.addOnPageChangeListener(new AutoPlayListener());

        // The pager fragments also live in the activity's fragment manager, alongside the overlay.
        pagerAdapter = new AutoPlayAdapter(mActivity.getSupportFragmentManager());

        bt_addlive = (Button) view.findViewById(R.id.bt_addlive);
        bt_addlive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sectionId is read when the button is tapped, so it sees the value assigned from
                // the arguments below.
                HLSRecorderActivity.goActivity(mActivity, sectionId, null, 0);
            }
        });

        //设置链上合约对应的字段
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        // getInstance never stores TAB_EVENT_ID, so for fragments built there Bundle.getLong
        // yields its default of 0.
        tabId = getArguments().getLong("TAB_EVENT_ID");
        mContractName = getArguments().getString("ContractName");

        // The adapter must be attached before initData runs so that the asynchronous callback's
        // notifyDataSetChanged reaches a pager that already uses it; at this point mchats is still
        // empty, so nothing is added yet.
        pagerAdapter.setData(mchats);
        pagerView.setAdapter(pagerAdapter);
        initData();

        // Registered last; onDestroy unregisters, so the two @Subscribe handlers only fire between
        // these points.
        EventBus.getBus().register(this);

        return view;
    }

    /**
     * Loads nearby posts from the chain contract with the key stored for the current account,
     * falling back to an empty string when none is stored. Results are appended to mchats and to
     * the adapter's own list.
     */
    private void initData() {
        String userKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getPostsbyLocation(mContractName, "getPostsbyLocation",
                userKey, true, "60", AppConfiguration.get().lat,AppConfiguration.get().lng, 15000.0,
                new ChainListCallback(){
                    @Override
                    public void callback(boolean success, List<Chat> data) {
                        // Each successful or failed callback appends the returned list to both
                        // mchats and the adapter's chatList, then refreshes the pager so new pages
                        // appear after any existing ones.
                        mchats.addAll(data);
                        pagerAdapter.setData(data);
                        pagerAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Builds the fragment with the section id and contract name that onCreateView later reads from
     * the arguments.
     */
    public static LiveFragment getInstance(Long codeId, String contractName){
        LiveFragment fragment= new LiveFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("SECTION_EVENT_ID", codeId);
        bundle.putString("ContractName", contractName);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void onPostCreate() {
        // The Handler binds to the calling thread's looper, so handleMessage runs on that thread
        // one second after this call.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The first page is started only if the chain data has arrived and the pager has
                // already instantiated page 0; otherwise nothing happens and no retry is
                // scheduled.
                if (pagerAdapter.chatList.size() > 0) {
                    AbstractAutoplayFragment playFragment = pagerAdapter.getFragment(0);
                    if (playFragment != null) {
                        playFragment.start();
                    }
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both references are set in onCreateView, so this guard lets a resume before view
        // creation do nothing; otherwise the current page's player, if cached, is restarted.
        if (pagerAdapter != null && uiFragment != null) {
            AbstractAutoplayFragment playFragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (playFragment != null) {
                playFragment.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Disposes every player still cached by the adapter; players already removed in
        // destroyItem were disposed there.
        for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
            fragment.dispose();
        }

        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
        if (uiFragment.isVisible()) {
            mActivity.getSupportFragmentManager().beginTransaction().hide(uiFragment).commit();
        }
        else {
            mActivity.getSupportFragmentManager().beginTransaction().show(uiFragment).commit();
        }
    }

    @Subscribe
    public void whenExit(ExitEvent event) {
        mActivity.finish();
    }

    public AutoPlayUIFragment.AutoplayUICallback uiCallback = new AutoPlayUIFragment.AutoplayUICallback() {
        @Override
        public void showGridLayout() {
            if (pagerAdapter.chatList != null) {
                List<Chat> chats = new ArrayList<>();
                for (Chat chat : pagerAdapter.chatList) {
                    // only streamable chat types are listed in the grid
                    if (chat != null && (chat.Type.intValue() == 14
                            || chat.Type.intValue() == 11
                            || chat.Type.intValue() == 51
                            || chat.Type.intValue() == 70)) {
                        chats.add(chat);
                    }
                }

                if (chats.size() > 0) {
                    popupChatGridWindow(chats);
                }
            }
        }
    };


    public AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished() {
            nextItem();
        }

        @Override
        public void onProgress(final int progress) {
            // Posting through runOnUiThread lets players report progress from any thread while the
            // overlay is updated on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiFragment.updateProgress(progress);
                }
            });
        }
    };

    private class AutoPlayListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
                fragment.pause();
            }

            pagerAdapter.getFragment(position).start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Example: with 4 pages and current item 2, 2 < 3 so the pager moves to item 3; at item 3 the
     * condition fails and the activity finishes.
     */
    public void nextItem() {
        if (pagerView.getCurrentItem() < pagerAdapter.getCount() -1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        }
        else {
            mActivity.finish();
        }
    }

    private class AutoPlayAdapter extends FragmentStatePagerAdapter {
        /**
         * Only grows through setData; items are appended in arrival order and never removed or
         * replaced.
         */
        private List<Chat> chatList = new ArrayList<>();
        /**
         * Maps pager position to the fragment currently instantiated there, kept in step with
         * instantiateItem and destroyItem.
         */
        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();

        public AutoPlayAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Appends rather than replaces, so calling it twice with the same list duplicates those
         * pages.
         */
        public void setData(List<Chat> chatList) {
            for (Chat chat : chatList) {
                this.chatList.add(chat);
            }
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        public AbstractAutoplayFragment getFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either restores a saved fragment or calls getItem; the result is
            // recorded by position so other code can reach the live player.
            Object obj = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment)obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The fragment leaves the map and is disposed as soon as the pager drops it beyond the
            // offscreen limit.
            AbstractAutoplayFragment fragment = fragmentMap.remove(position);
            if (fragment != null) {
                fragment.dispose();
            }
        }

        @Override
        public Fragment getItem(int position) {
            AbstractAutoplayFragment fragment = null;
            Chat chat = chatList.get(position);
            if (chat != null) {
                // Types 14, 11, 51 and 70 get the media player; type 1 with positive CashPoints
                // gets the gift fragment; every other chat gets an ad fragment.
                if (chat.Type.intValue() == 14
                        || chat.Type.intValue() == 11
                        || chat.Type.intValue() == 51
                        || chat.Type.intValue() == 70) {
                    fragment= MediaLiveGramFragment.newInstance(nagId, chat);
                }
                else if (chat.Type.intValue() == 1 && chat.CashPoints.intValue() > 0) {
                    fragment= AutoplayGiftFragment.newInstance(nagId, chat);
                }
                else {
                    fragment= AutoplayADFragment.newInstance();
                }
                // Only fragments created for a non-null chat receive stateCallback, so the ad
                // created for a null entry never triggers nextItem.
                fragment.setPlayStateCallback(stateCallback);
                return fragment;
            }
            else {
                fragment = AutoplayADFragment.newInstance();
            }
            return fragment;
        }
    }

    public void popupChatGridWindow(final List<Chat> chats) {
        View popLayout = LayoutInflater.from(mActivity).inflate(R.layout.auto_play_grid_list, null, false);
        TextView titleView = (TextView) popLayout.findViewById(R.id.title_view);
        // Example: three streamable chats give the title "3 Streams".
        titleView.setText(chats.size() + " Streams");
        
        popLayout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        
        RecyclerView listView = (RecyclerView) popLayout.findViewById(R.id.list_view);
        int orientation = getResources().getConfiguration().orientation;
        // Portrait uses two columns and landscape three; the tile width is the screen width
        // divided by that count, e.g. 1080 / 3 = 360 pixels in landscape.
        int spanCount = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 3;
        }
        listView.setLayoutManager(new GridLayoutManager(mActivity, spanCount));
        listView.setAdapter(new ChatItemListAdapter(chats, SystemUtil.getScreenWidth(mActivity) / spanCount));
        popupWindow = new PopupWindow(popLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Focusability, outside touchability and a background drawable together let a tap outside
        // the content dismiss the popup.
        popupWindow.setFocusable(true);// this menu is dismissed when touch outside;
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public class ChatItemViewHolder extends RecyclerView.ViewHolder {
        private Chat item;
        private View maskView;
        private TextView nameView;
        private TextView actionView;
        private TextView viewerView;
        private TextView distanceView;
        private ImageView themeView;
        private ImageView viewerIcon;
        private ImageView distanceIcon;
        private View actionLayout;
        /**
         * Side length in pixels of the square tile, shared by the item height and the Picasso
         * resize.
         */
        private int width;

        public ChatItemViewHolder(View itemView, int width) {
            super(itemView);
            this.width = width;
            maskView = itemView.findViewById(R.id.mask_view);
            nameView = (TextView) itemView.findViewById(R.id.user_name_view);
            actionView = (TextView) itemView.findViewById(R.id.action_view);
            distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
            viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);
            themeView = (ImageView) itemView.findViewById(R.id.theme_view);
            distanceIcon = (ImageView) itemView.findViewById(R.id.location_distance_icon);
            viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);

            // Tiles are square: height equals the computed column width, and the mask covers the
            // top or bottom half, e.g. 180 pixels for a 360-pixel tile.
            itemView.getLayoutParams().height = width;

            maskView.getLayoutParams().height = width / 2;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the HLS player for the tapped chat's FollowingID and ID, then closes
                    // the grid and clears popupWindow so the close button sees no open popup.
                    HLSPlayerActivity.play(mActivity, item.FollowingID, item.ID, null, null, null);
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            });
        }

        public void bindData(Chat item) {
            // Stored so the click listener set up once in the constructor always acts on the chat
            // most recently bound to this recycled holder.
            this.item = item;

            if (item.FileUrl != null && item.FileUrl.length() > 0) {
                // A non-empty FileUrl is signed, loaded at width by width with centre cropping,
                // and animated once the image arrives; load errors leave the view as it is.
                Picasso.with(themeView.getContext()).
                        load(TransferMgr.signUrl(item.FileUrl)).
                        resize(width, width).centerCrop().into(themeView, new Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(themeView).start();
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                // Without a file, a generated face is drawn from the account's short name and a
                // background colour derived from the account id.
                FaceLoader.load(mActivity, this.item.AccountID,
                        Util.getShortName(this.item.m_FirstName, this.item.m_LastName),
                        Util.getBackgroundColor(this.item.AccountID.longValue()), width, themeView);
            }

            this.nameView.setText(item.getAccountName());
            if (Util.validateLocation(item.Lat, item.Log)) {
                // The distance is measured from the app's stored latitude and longitude to the
                // chat's position and formatted for display.
                Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, item.Lat, item.Log);
                distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
                distanceView.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.VISIBLE);
            } else {
                // An invalid location hides both the distance text and its icon.
                distanceView.setText(R.string.unknow_planet);
                distanceView.setVisibility(View.GONE);
                distanceIcon.setVisibility(View.GONE);
            }

            // The viewer count and its icon appear only for a positive count; a null or zero count
            // hides both.
            if (item.ViewerCount != null && item.ViewerCount.intValue() > 0) {
                viewerView.setText(item.ViewerCount + "");
                viewerView.setVisibility(View.VISIBLE);
                viewerIcon.setVisibility(View.VISIBLE);
            } else {
                viewerView.setVisibility(View.GONE);
                viewerIcon.setVisibility(View.GONE);
            }

            // The action label is hidden for every tile.
            actionView.setVisibility(View.GONE);
        }
    }

    public class ChatItemListAdapter extends RecyclerView.Adapter<ChatItemViewHolder> {
        private List<Chat> items;
        private int width;

        public ChatItemListAdapter(List<Chat> data, int width) {
            // Keeps the list passed in; the grid shows exactly these items in their given order.
            this.items = data;
            this.width = width;
        }

        @Override
        public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChatItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_brief, parent, false), width);
        }

        @Override
        public void onBindViewHolder(ChatItemViewHolder holder, int position) {
            holder.bindData(this.items.get(position));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }

}
