/*
 * Backs a staggered-grid RecyclerView of Entry items in which Event entries become full-width
 * header tiles and every other entry becomes an AmaContentTile. getItemViewType picks the tile
 * type from the entry's class and position, onCreateViewHolder inflates the matching layout and
 * hands each holder the Activity, and onBindViewHolder applies the stored tile width before
 * binding. It also derives paging values from the loaded list: the last known time and a count
 * based on Chat entries.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AmaListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<Entry> dataList = new ArrayList<>();
    private static final int AMA_TILE_PROFILE = 0;
    private static final int AMA_TILE_SET = 1;
    private static final int AMA_TILE_ASK = 2;
    private static final int AMA_TILE_ENTRY = 3;

    private Activity mActivity;
    private int tileWidth;

    /**
     * Hold the most recently created header holders so outside code can reach them; each is
     * replaced whenever a new holder of that type is created.
     */
    public AmaProfileTile profileTile;
    public AmaSetTile setTile;
    public AmaAskTile askTile;

    public AmaListAdapter(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Takes effect only on the next bind; holders already on screen keep their old size until
     * rebound.
     */
    public void setTileWidth(int width) {
        this.tileWidth = width;
    }

    public void setDataList(List<Entry> list) {
        dataList.clear();
        dataList.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * Notifies the whole data set rather than the appended range, so every visible tile is
     * rebound.
     */
    public void appendDataList(List<Entry> list) {
        dataList.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case AMA_TILE_PROFILE:
                profileTile = new AmaProfileTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_profile, parent, false));
                profileTile.setActivity(mActivity);
                return profileTile;
            case AMA_TILE_SET:
                setTile = new AmaSetTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_set_point, parent, false));
                setTile.setActivity(mActivity);
                return setTile;
            case AMA_TILE_ASK:
                askTile = new AmaAskTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_ask, parent, false));
                askTile.setActivity(mActivity);
                return askTile;
            case AMA_TILE_ENTRY:
                AmaContentTile amaContentTile = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                amaContentTile.setActivity(mActivity);
                return amaContentTile;
        }
        // Not reached for any value getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Width goes first because AmaContentTile reads its preview's layout width while loading
        // the image in bindData.
        holder.setTileWidth(tileWidth);
        holder.bindData(dataList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        Entry entry = dataList.get(position);
        if (entry instanceof Event) {
            // Only an Event at index 0 becomes the profile header; later Events become the set
            // tile when their sign-stripped account is the current user, and the ask tile
            // otherwise.
            if (position == 0) {
                return AMA_TILE_PROFILE;
            } else {
                if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    return AMA_TILE_SET;
                } else {
                    return AMA_TILE_ASK;
                }
            }
        }
        return AMA_TILE_ENTRY;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        // Header tiles span all columns; the cast assumes the RecyclerView uses a
        // StaggeredGridLayoutManager.
        if (holder instanceof AmaProfileTile || holder instanceof AmaAskTile || holder instanceof AmaSetTile) {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            params.setFullSpan(true);
        }
    }

    public Long getLastItemTime() {
        // Walks from the last entry backwards and returns the first positive time, skipping null
        // or zero values; with times [5, 7, null] it returns 7, and it returns 0 when none qualify
        // or the list is empty.
        for (int i = 1; i <= dataList.size(); i++) {
            Entry entry = dataList.get(dataList.size() - i);
            if (entry.getTime() != null && entry.getTime() > 0) {
                return entry.getTime();
            }
        }
        return 0L;
    }

    public int getNextDataPage() {
        // Counts only Chat entries and adds one when any exist, so 20 chats give 21 and no chats
        // give 0.
        int count = 0;
        for (Entry item : dataList) {
            if (item instanceof Chat) {
                count++;
            }
        }
        if (count > 0) {
            count++;
        }

        return count;
    }
}
