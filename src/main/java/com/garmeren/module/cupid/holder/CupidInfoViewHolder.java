/*
 * Binds a user card: name, age, avatar, ethnicity and, in the detailed layout, a geocoded location
 * and a description. It also sets up a vertical story pager with a dot indicator. Pagers and bars
 * come from caller-owned lists matched by profile-ID tag, and they are moved into this holder's
 * containers on each bind. An empty pager triggers an EventProxy command request. On success, its
 * callback builds the pages on the UI thread: a cover page followed by Type 70 chats. The request
 * and geocode callbacks hold the pager, adapter or profile captured at call time, so late answers
 * do not land on a rebound holder.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.adapter.CupidLayoutAdapter;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CupidInfoViewHolder extends BaseInfoViewHolder<Event> {
    public Event profile;
    private FrameLayout vpContainer;
    private FrameLayout flipperBarLayout;
    private final boolean detailed;
    private RecyclerViewPager vpListView;
    private CupidLayoutAdapter vpAdapter;

    private final List<RecyclerViewPager> mItemListViews;
    private final List<PagerFlipperBar> mPagerFliperBars;
    private TextView name;
    private TextView ethnicity;
    private TextView age;
    private RoundedImageView headIcon;
    private TextView locationContent;
    private TextView aboutContent;

    public CupidInfoViewHolder(View itemView, final Activity activity, List<RecyclerViewPager> mItemListViews, List<PagerFlipperBar> mPagerFliperBars, boolean detailed) {
        super(itemView, activity);
        this.mItemListViews = mItemListViews;
        this.mPagerFliperBars = mPagerFliperBars;
        this.detailed = detailed;
        vpContainer = (FrameLayout) itemView.findViewById(R.id.vp_container);
        flipperBarLayout = (FrameLayout) itemView.findViewById(R.id.flipper_bar);
        // These fill the base class's public like/dislike indicator views for outside code.
        ivLikeLeft = (ImageView) itemView.findViewById(R.id.iv_like_left);
        ivDislikeRight = (ImageView) itemView.findViewById(R.id.iv_dislike_right);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        ethnicity = (TextView) itemView.findViewById(R.id.tv_ethnicity);
        age = (TextView) itemView.findViewById(R.id.tv_age);
        headIcon = (RoundedImageView) itemView.findViewById(R.id.head_icon);

        // The listener reads the profile field when the tap happens, so bindData must run before
        // any tap.
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(activity, 23, profile.getId(), profile.getAccountName());
            }
        });

        // The location and about views exist only in the detailed layout, and bindData uses them
        // only under the same flag.
        if (detailed) {
            locationContent = (TextView) itemView.findViewById(R.id.location_content);
            aboutContent = (TextView) itemView.findViewById(R.id.about_content);
        }

    }

    @Override
    public void bindData(Event profile) {
        this.profile = profile;
        //头像,名字,年龄
        name.setText(this.profile.getAccountName());
        // Rank is shown as the age. A Rank of 0 or less shows nothing, for example 27 gives "27"
        // and 0 gives "".
        age.setText((this.profile.Rank > 0 ? this.profile.Rank + "" : ""));
        FaceLoader.load(activity, this.profile.AccountID, Util.getShortName(this.profile.FirstName, this.profile.LastName), Util.getBackgroundColor(this.profile.AccountID), headIcon.getLayoutParams().width, headIcon);

        //右边是show Details页面的位置和个人描述信息内容
        if (detailed) {
            // Only coordinates that pass validateLocation are geocoded. Otherwise the
            // unknown-location string is set at once.
            if (Util.validateLocation(profile.getLat(), profile.getLng())) {
                // The geocoder answers off the UI thread, so the TextView is updated through
                // runOnUiThread. An answer that arrives after the holder was bound to another
                // profile is ignored.
                final Event boundProfile = profile;
                new GeocoderProxy(activity).searchAddressByGeo(profile.getLat(), profile.getLng(), new SearchAddressCallback() {
                    @Override
                    public void callback(final boolean ret, final GpsLocation loc) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This is a reference comparison, so rebinding the very same Event
                                // object still counts as current.
                                if (CupidInfoViewHolder.this.profile != boundProfile) {
                                    return;
                                }
                                if (ret) {
                                    // A successful lookup with an empty address falls back to the
                                    // same unknown-location string as a failure.
                                    locationContent.setText(TextUtils.isEmpty(loc.address) ? activity.getString(R.string.unknow_planet) : loc.address);
                                } else {
                                    locationContent.setText(activity.getString(R.string.unknow_planet));
                                }
                            }
                        });
                    }
                });
            } else {
                locationContent.setText(activity.getString(R.string.unknow_planet));
            }
            // An empty description shows a fixed placeholder text instead.
            aboutContent.setText(TextUtils.isEmpty(profile.Description) ? "Nothing here..." : profile.Description);
        }

        // FromID is a boxed number and is unboxed here. A null value throws NullPointerException,
        // and values of 0 or less leave the text empty.
        ethnicity.setText(this.profile.FromID > 0 ? DataUtils.getEthnicity(profile.FromID.intValue(), activity) : "");

        // The steps below match CollegeInfoViewHolder. Empty the containers, fetch or create the
        // tagged views, detach them from any old parent (a View can have only one), then attach
        // them here.
        vpContainer.removeAllViews();
        flipperBarLayout.removeAllViews();
        vpListView = getItemListView(profile.ID);
        PagerFlipperBar flipperBar = getItemFlipperBar(profile.ID);
        vpAdapter = (CupidLayoutAdapter) vpListView.getAdapter();
        vpAdapter.setType(detailed);

        if (vpListView.getParent() != null) {
            ((ViewGroup) vpListView.getParent()).removeView(vpListView);
        }
        if (flipperBar.getParent() != null) {
            ((ViewGroup) flipperBar.getParent()).removeView(flipperBar);
        }

        vpContainer.addView(vpListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        flipperBarLayout.addView(flipperBar);

        // Only an empty adapter starts a request. A cached pager with items keeps its stories, and
        // nothing is loaded again.
        if (vpAdapter.mItems.size() == 0) {
            loadStories(profile, flipperBar);
        }
    }

    /**
     * Sends an asynchronous command for the event, with ":@" plus its account id. Only a ret of 1
     * builds pages. Any other result leaves the pager as it is.
     */
    private void loadStories(final Event event, final PagerFlipperBar flipper) {
        final RecyclerViewPager pager = vpListView;
        final CupidLayoutAdapter adapter = vpAdapter;
        EventProxy.getInstance().command(event.getId(), ":@" + event.getAccountId(), null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page one is always a Type 2 Chat built from the event's cover URL
                            // and identity fields. Only Type 70 chats follow it; for example,
                            // chats of types 70, 3, 70 give three pages.
                            List<Chat> data = new ArrayList<Chat>();
                            Chat chat = new Chat();
                            chat.Type = 2;
                            chat.AccountID = event.getAccountId();
                            chat.ID = event.getId();
                            chat.PageUrl = event.CoverUrl;
                            chat.FollowingID = event.getFollowingId();
                            chat.m_FirstName = event.FirstName;
                            chat.m_LastName = event.LastName;
                            data.add(chat);
                            if (chats.size() > 0) {
                                for (int i = 0; i < chats.size(); i++) {
                                    if (chats.get(i).Type == 70) {
                                        data.add(chats.get(i));
                                    }
                                }
                            }
                            // Uses the pager and adapter held when the request was made, so the
                            // data goes to this profile's pager even if the holder was rebound.
                            pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
                                @Override
                                public void OnPageChanged(int oldPosition, int newPosition) {
                                    flipper.setIndex(newPosition);
                                }
                            });
                            adapter.setData(data);
                            flipper.removeAllViews();
                            // With only the cover page, the indicator stays without dots.
                            if (data.size() > 1) {
                                flipper.reset(data.size(), 0);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * get cached RecyclerViewPager by id, or create and cache a new one
     */
    private RecyclerViewPager getItemListView(Long id) {
        // A match is removed from the shared list and returned. Otherwise a new pager is created,
        // tagged with id, added to the list and returned. id is unboxed in the comparison.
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
        RecyclerViewPager viewPager = new RecyclerViewPager(activity);
        viewPager.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false));
        // Unlike the college pager, this adapter takes only the activity.
        viewPager.setAdapter(new CupidLayoutAdapter(activity));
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
        // Same tag match as the pager lookup. A new bar is sized by the pad or phone dimensions
        // and laid out vertically.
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
        if (DataUtils.isPad(activity)) {
            bar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle_pad), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_pad));
        } else {
            bar.setSize(activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius_middle), activity.getResources().getDimensionPixelSize(R.dimen.common_flipper_radius));
        }
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setTag(id);
        mPagerFliperBars.add(bar);
        return bar;
    }

}
