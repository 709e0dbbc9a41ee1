/*
 * Holds its own list of members and drives the RecyclerView from it: callers get a bean from
 * createDataIfNull, fill its fields, then hand it to updateData, which replaces or appends by user
 * id. Every change method takes a notify flag; with false the list changes silently, and the
 * caller must notify the adapter before the grid is redrawn. Tile size is fixed when a holder is
 * created, from the width and span given to setLayoutManager.
 */
package com.garmeren.module.ali.webrtc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.module.ali.webrtc.bean.ChartUserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the members of a group call. Each tile shows the member's camera view, or the screen
 * share when there is no camera, with the name or id on top. Tiles are square.
 */
public class ChartUserAdapter extends RecyclerView.Adapter<ChartUserAdapter.UserHolder> {
    private final Context mContext;
    private final List<ChartUserBean> mData = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;

    public ChartUserAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Call this before the first tiles are created; without it each tile takes span 1 and the
     * screen width.
     */
    public void setLayoutManager(RecyclerView recyclerView, GridLayoutManager layoutManager) {
        this.mRecyclerView = recyclerView;
        this.mLayoutManager = layoutManager;
    }

    /**
     * Copies the elements into the adapter's own list, so later edits to the passed list are not
     * seen; a null list throws.
     */
    public void setData(List<ChartUserBean> list, boolean notify) {
        mData.clear();
        mData.addAll(list);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * The member with this id, or a new bean for it when the list has none; the new bean is not
     * added until updateData.
     */
    public ChartUserBean createDataIfNull(String uid) {
        int index = indexOf(uid);
        if (index >= 0) {
            return mData.get(index);
        }
        ChartUserBean bean = new ChartUserBean();
        bean.mUserId = uid;
        return bean;
    }

    /**
     * A matching mUserId replaces the member in place and redraws only that row; otherwise the
     * bean is appended and inserted at the end.
     */
    public void updateData(ChartUserBean bean, boolean notify) {
        int index = indexOf(bean.mUserId);
        if (index >= 0) {
            mData.set(index, bean);
            if (notify) {
                notifyItemChanged(index);
            }
        } else {
            mData.add(bean);
            if (notify) {
                notifyItemInserted(mData.size() - 1);
            }
        }
    }

    /**
     * An unknown uid changes nothing and notifies nothing.
     */
    public void removeData(String uid, boolean notify) {
        int index = indexOf(uid);
        if (index >= 0) {
            mData.remove(index);
            if (notify) {
                notifyItemRemoved(index);
            }
        }
    }

    /**
     * Linear search by id; TextUtils.equals treats two nulls as equal, so a null uid finds the
     * first member without an id.
     */
    private int indexOf(String uid) {
        for (int i = 0; i < mData.size(); i++) {
            if (TextUtils.equals(mData.get(i).mUserId, uid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout layout = new FrameLayout(mContext);
        int span = mLayoutManager != null ? mLayoutManager.getSpanCount() : 1;
        // Example: a RecyclerView 1080 px wide with 3 spans gives tiles of 360 by 360, and integer
        // division drops any remainder. A width of 0, before the first layout, falls back to the
        // screen width.
        int total = mRecyclerView != null && mRecyclerView.getWidth() > 0 ? mRecyclerView.getWidth()
                : parent.getResources().getDisplayMetrics().widthPixels;
        int width = total / span;
        layout.setLayoutParams(new RecyclerView.LayoutParams(width, width));
        layout.setBackgroundColor(Color.BLACK);
        return new UserHolder(layout);
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        ChartUserBean bean = mData.get(position);
        // A recycled holder may still hold an earlier member's surface, so the tile is emptied
        // first.
        holder.surfaceLayout.removeAllViews();
        SurfaceView surface = bean.mCameraSurface != null ? bean.mCameraSurface : bean.mScreenSurface;
        if (surface != null) {
            // A view can have only one parent, so the surface is taken out of any earlier tile
            // before it is added here.
            if (surface.getParent() instanceof ViewGroup) {
                ((ViewGroup) surface.getParent()).removeView(surface);
            }
            holder.surfaceLayout.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        holder.nameView.setText(!TextUtils.isEmpty(bean.mUserName) ? bean.mUserName : bean.mUserId);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        FrameLayout surfaceLayout;
        TextView nameView;

        UserHolder(FrameLayout itemView) {
            super(itemView);
            surfaceLayout = new FrameLayout(itemView.getContext());
            itemView.addView(surfaceLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            nameView = new TextView(itemView.getContext());
            nameView.setTextColor(Color.WHITE);
            itemView.addView(nameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        }
    }
}
