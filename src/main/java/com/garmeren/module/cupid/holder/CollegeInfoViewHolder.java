/*
 * Binds a college card: name, optional owner/SAT text, location, and a vertical pager with a dot
 * indicator. Pagers and indicator bars are kept in lists shared by the caller and matched to a
 * profile by the view tag holding its ID. bindData looks up or creates both views, detaches them
 * from any previous parent and attaches them here. It fills the pager only when its adapter is
 * empty, with five copies of the same profile. The profile field is read again when the info area
 * is tapped, so the click always uses the latest bound profile.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.adapter.CollegeLayoutAdapter;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollegeInfoViewHolder extends RecyclerView.ViewHolder {
    public Event profile;
    private final Activity activity;
    FrameLayout vpContainer;
    FrameLayout flipperBarLayout;
    private final boolean detailed;
    RecyclerViewPager vpListView;
    private CollegeLayoutAdapter vpAdapter;
    private PagerFlipperBar flipperBar;
    private List<Event> events;

    /**
     * Shared caches owned by the caller. A lookup removes a matching view from its list, and a
     * newly created view is added to the list.
     */
    private final List<RecyclerViewPager> mItemListViews;
    private final List<PagerFlipperBar> mPagerFliperBars;
    private final Bundle savedInstanceState;
    TextView name;
    private TextView locationContent;
    private TextView aboutContent;
    /**
     * 卡片滑动消失方向
     */
    public int swipeOutDirect = 2;

    public CollegeInfoViewHolder(View itemView, final Activity activity, List<RecyclerViewPager> mItemListViews, List<PagerFlipperBar> mPagerFliperBars, boolean detailed, Bundle savedInstanceState) {
        super(itemView);
        this.activity = activity;
        this.mItemListViews = mItemListViews;
        this.mPagerFliperBars = mPagerFliperBars;
        this.detailed = detailed;
        this.savedInstanceState = savedInstanceState;
        vpContainer = (FrameLayout) itemView.findViewById(R.id.vp_container);
        flipperBarLayout = (FrameLayout) itemView.findViewById(R.id.flipper_bar);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        locationContent = (TextView) itemView.findViewById(R.id.tv_location);

        // The listener reads the profile field when the tap happens, not when the holder is built.
        // So it needs bindData to have run at least once, and it follows later rebinds.
        itemView.findViewById(R.id.rl_right_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(activity, 23, profile.getId(), profile.getAccountName());
            }
        });

        // aboutContent is only found in the detailed layout, and bindData touches it under the
        // same flag.
        if (detailed) {
            aboutContent = (TextView) itemView.findViewById(R.id.about_content);
        }
    }

    public void bindData(Event profile) {
        this.profile = profile;
        name.setText(this.profile.DeviceName);

        if (detailed) {
            // A TotalLike of 0 prints "N/A". For example, 1200 gives "SAT :1200".
            aboutContent.setText("College Owner:" + DataUtils.getCollegeOwnerData(this.profile.InviteFlag) + "\nSAT :" + (this.profile.TotalLike == 0 ? "N/A" : this.profile.TotalLike));
        }
        if (!TextUtils.isEmpty(profile.Address)) {
            // FromID goes through its string form into int. Integer.parseInt throws
            // NumberFormatException if that value lies outside int range.
            Integer fromID = Integer.parseInt(String.valueOf(profile.FromID));
            // When the state lookup is empty, the suffix is "", so the text ends as "Address , ".
            locationContent.setText(profile.Address + " , " + (TextUtils.isEmpty(DataUtils.getCollegeStateData(fromID)) ? "" : DataUtils.getCollegeStateData(fromID)));
        } else {
            locationContent.setText(activity.getString(R.string.unknow_planet));
        }

        // The containers are emptied first, so that only this profile's pager and bar remain after
        // the addView calls below.
        vpContainer.removeAllViews();
        flipperBarLayout.removeAllViews();
        vpListView = getItemListView(profile.ID);
        flipperBar = getItemFlipperBar(profile.ID);
        vpAdapter = (CollegeLayoutAdapter) vpListView.getAdapter();
        vpAdapter.setType(detailed);

        // A View can have only one parent. A cached pager may still sit in another holder's
        // container, and addView would throw IllegalStateException without this detach.
        if (vpListView.getParent() != null) {
            ((ViewGroup) vpListView.getParent()).removeView(vpListView);
        }
        if (flipperBar.getParent() != null) {
            ((ViewGroup) flipperBar.getParent()).removeView(flipperBar);
        }

        vpContainer.addView(vpListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        flipperBarLayout.addView(flipperBar);

        // A pager from the cache that already holds items keeps them, so reloading happens only
        // for an empty adapter.
        if (vpAdapter.mItems.size() == 0) {
            loadData(profile, flipperBar);
        }
    }

    /**
     * Builds five identical pages of the same event. It wires page changes to the indicator, gives
     * the list to the adapter, and rebuilds the indicator dots.
     */
    private void loadData(Event event, final PagerFlipperBar flipper) {
        if (events == null) {
            events = new ArrayList<>();
        }
        // The list is reused across calls and cleared, so repeated loads do not pile up entries.
        events.clear();
        for (int i = 0; i < 5; i++) {
            events.add(event);
        }
        // Each call adds another listener to the current pager. Each one moves the given flipper
        // to the new page index.
        vpListView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                flipper.setIndex(newPosition);
            }
        });
        vpAdapter.setData(events);
        flipper.removeAllViews();
        // With five copies this is always true here. A single page would get no dots.
        if (events.size() > 1) {
            flipper.reset(events.size(), 0);
        }
        vpAdapter.notifyDataSetChanged();
    }

    /**
     * get cached RecyclerViewPager by id, or create and cache a new one
     */
    private RecyclerViewPager getItemListView(Long id) {
        // The tag is compared as a long after an isLong check, so tags that do not parse are
        // skipped. id is unboxed, which throws if it is null.
        if (mItemListViews.size() > 0) {
            Iterator<RecyclerViewPager> iterator = mItemListViews.iterator();
            while (iterator.hasNext()) {
                RecyclerViewPager viewPager = iterator.next();
                if (viewPager.getTag() != null && Util.isLong(viewPager.getTag().toString())
                        && Long.parseLong(viewPager.getTag().toString()) == id) {
                    iterator.remove();
                    return viewPager;
                }
            }
        }
        // This runs when no cached pager matches. The new pager scrolls vertically, flings one
        // page at a time and is tagged with the id for later lookup.
        RecyclerViewPager viewPager = new RecyclerViewPager(activity);
        viewPager.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false));
        viewPager.setAdapter(new CollegeLayoutAdapter(activity, savedInstanceState, viewPager));
        viewPager.setTag(id);
        viewPager.setSinglePageFling(true);
        viewPager.setTriggerOffset(0.1f);
        viewPager.setClipToPadding(false);
        mItemListViews.add(viewPager);
        return viewPager;
    }

    /**
     * get PagerFlipperBar from list by id
     */
    private PagerFlipperBar getItemFlipperBar(Long id) {
        if (mPagerFliperBars.size() > 0) {
            Iterator<PagerFlipperBar> iterator = mPagerFliperBars.iterator();
            while (iterator.hasNext()) {
                PagerFlipperBar bar = iterator.next();
                if (bar.getTag() != null && Util.isLong(bar.getTag().toString())
                        && Long.parseLong(bar.getTag().toString()) == id) {
                    iterator.remove();
                    return bar;
                }
            }
        }
        PagerFlipperBar bar = new PagerFlipperBar(activity);
        // Tablets get their own pair of dot sizes from the pad dimension resources.
        if (DataUtils.isPad(activity)) {
            bar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle_pad), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_pad));
        } else {
            bar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius));
        }
        bar.setOrientation(LinearLayout.VERTICAL);
        // The tag is what getItemFlipperBar matches on later, so it must be the same id as the
        // pager's.
        bar.setTag(id);
        mPagerFliperBars.add(bar);
        return bar;
    }
}
