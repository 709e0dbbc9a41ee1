/*
 * Shows one college as a short run of cards inside a RecyclerViewPager, where the card's position,
 * not the item's content, decides what it shows. Position 0 is a static map image with a pin that
 * opens the map screen, and positions 1 to 4 are coloured info cards built from fields of the
 * event at that same position. Tapping any card moves the pager to the next one and wraps to the
 * first after the last. The context must be an Activity, because it is cast to read the screen
 * size.
 */
package com.garmeren.module.cupid.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CollegeLayoutAdapter extends RecyclerView.Adapter<CollegeLayoutAdapter.SimpleViewHolder> {

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    /**
     * Each position reads its own fields from the event at that index.
     */
    public List<Event> mItems;

    private Context mContext;
    private RecyclerViewPager itemListView;
    private boolean landscape = false;
    private Bundle savedInstanceState;



    public CollegeLayoutAdapter(Context context, Bundle savedState, RecyclerViewPager view) {
        savedInstanceState = savedState;
        itemListView = view;
        mContext = context;
        mItems = new ArrayList<>();
    }

    public void setType(boolean landscape) {
        this.landscape = landscape;

    }

    /**
     * Copies the given items into the adapter's own list without notifying, so the RecyclerView
     * shows them only once the caller notifies it or attaches the adapter.
     */
    public void setData(List<Event> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every card; its map and message parts are shown or hidden per position
        // in onBindViewHolder.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_college_layout, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The listener captures the position from bind time. With five items, tapping position 2
        // smoothly scrolls to 3, while tapping position 4 jumps straight back to 0 without
        // animation.
        holder.rlCoverItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position + 1 == mItems.size()) {
                    itemListView.scrollToPosition(0);
                } else if (position + 1 < mItems.size()) {
                    itemListView.smoothScrollToPosition(position + 1);
                }
            }
        });
        // Both branches set the map, pin and message visibilities, so a recycled holder does not
        // keep the layout of a card at another position.
        if (position == 0){
            holder.mapContainer.setVisibility(View.VISIBLE);
            holder.llMessageView.setVisibility(View.GONE);
            holder.mapPinBtn.setVisibility(View.VISIBLE);
            // The map image URL asks for the screen size converted with dip2px, and Picasso then
            // resizes the result to the raw screen width and height.
            String url = MapProxy.parseMapUrl(mItems.get(position).Lat, mItems.get(position).Log, "",
                    Util.dip2px(holder.mapContainer.getContext(), SystemUtil.getScreenWidth((Activity) mContext)),
                    Util.dip2px(holder.mapContainer.getContext(), SystemUtil.getScreenHeight((Activity) mContext)));
            Picasso.with(mContext)
                    .load(url)
                    .resize(SystemUtil.getScreenWidth((Activity) mContext), SystemUtil.getScreenHeight((Activity) mContext))
                    .into(holder.mapContainer);
            holder.mapPinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A location of exactly 0,0 counts as unset, so the pin does nothing for it;
                    // any other pair opens the map screen.
                    if (mItems.get(position).getLat() != 0 || mItems.get(position).getLng() != 0) {
                        MapShowActivity.goActivity(mContext,mItems.get(position).getLat(),mItems.get(position).getLng());
                    }
                }
            });
        }else {
            holder.mapPinBtn.setVisibility(View.GONE);
            holder.mapContainer.setVisibility(View.GONE);
            holder.llMessageView.setVisibility(View.VISIBLE);
            // Content text is shown and the link hidden by default; only position 4 swaps them.
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvLinkWeb.setVisibility(View.GONE);
            if (position == 1) {
                holder.rlCoverItem.setBackgroundColor(Color.parseColor("#4b9cdf"));
                holder.tvTitle.setText(mContext.getString(R.string.school_info));
                // A TotalLike of 0 shows N/A; for example 1400 gives a second line reading SAT
                // :1400.
                holder.tvContent.setText("College Owner:"+
                        DataUtils.getCollegeOwnerData(mItems.get(position).InviteFlag)+"\nSAT :"+
                        (mItems.get(position).TotalLike != 0 ? mItems.get(position).TotalLike : "N/A"));
            } else if (position == 2) {
                holder.rlCoverItem.setBackgroundColor(Color.parseColor("#52c7a2"));
                holder.tvTitle.setText(mContext.getString(R.string.admission));
                // Only a positive CashPoints gets a dollar sign, so 30000 shows as $30000 and 0 or
                // less shows N/A; position 3 treats Points the same way.
                holder.tvContent.setText("College Tuition: "+
                        (mItems.get(position).CashPoints > 0 ? "$"+mItems.get(position).CashPoints : "N/A"));
            } else if (position == 3) {
                holder.rlCoverItem.setBackgroundColor(Color.parseColor("#ea8f45"));
                holder.tvTitle.setText(mContext.getString(R.string.future_job));
                holder.tvContent.setText("Employment Salary: "+
                        (mItems.get(position).Points > 0 ? "$"+mItems.get(position).Points : "N/A"));
            } else if (position == 4) {
                holder.rlCoverItem.setBackgroundColor(Color.parseColor("#cc5a5e"));
                holder.tvTitle.setText(mContext.getString(R.string.website_info));
                // The link view replaces the content text on this card; other info cards reset
                // these visibilities before they bind.
                holder.tvLinkWeb.setText(!TextUtils.isEmpty(mItems.get(position).Info) ? mItems.get(position).Info : "N/A");
                holder.tvLinkWeb.setVisibility(View.VISIBLE);
                holder.tvContent.setVisibility(View.GONE);
                holder.tvLinkWeb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The browser opens only when Info is non-empty, matching the N/A shown
                        // otherwise.
                        if (!TextUtils.isEmpty(mItems.get(position).Info)) {
                            BrowserActivity.goActivity(mContext, mItems.get(position).getTitle(), mItems.get(position).Info);
                        }
                    }
                });

            }

        }

    }

    @Override
    public int getItemViewType(int position) {
        return landscape ? ITEM_TYPE_LANDSCAPE : ITEM_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        ImageView mapContainer,mapPinBtn;
        LinearLayout llMessageView;
        RelativeLayout rlCoverItem;
        TextView tvTitle, tvContent,tvLinkWeb;

        SimpleViewHolder(View view) {
            super(view);
            mapContainer = view.findViewById(R.id.map_container);
            mapPinBtn = view.findViewById(R.id.map_pin_btn);
            llMessageView = view.findViewById(R.id.ll_message_view);
            rlCoverItem = view.findViewById(R.id.rl_cover_item);
            tvTitle = view.findViewById(R.id.tv_title);
            tvContent = view.findViewById(R.id.tv_content);
            tvLinkWeb = view.findViewById(R.id.tv_link_web);
            // Underlines the link text once per holder, when it is created.
            tvLinkWeb.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        }
    }

    /**
     * Copies an event's ID, coordinates, title, content and item type into a MapPoint with a zero
     * radius.
     */
    private MapPoint getMapPoint(Event event){
        MapPoint mapPoint = new MapPoint();
        mapPoint.id = event.ID;
        mapPoint.lat = event.getLat();
        mapPoint.lng = event.getLng();
        mapPoint.radius = 0.0;
        mapPoint.title = event.getTitle();
        mapPoint.descripteion = event.getContent();
        mapPoint.type = event.getItemType();
        return mapPoint;
    }
}
