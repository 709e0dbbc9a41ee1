/*
 * Backs a RecyclerView with one flat list of Entry items and picks each row's holder from the
 * item's runtime type: Event gives the header, Comment and Chat give their tiles, and anything
 * else gives the footer. The append methods keep one shared foot marker as the last item by taking
 * it out, adding the new entries, then putting it back, and then redraw the whole list. Every
 * holder gets the fund, this adapter and the activity when it is created, so setFund only reaches
 * holders created after it runs. getLastItemTime walks the list from its end to find the newest
 * usable timestamp.
 */
package com.garmeren.module.fund.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.fragments.helper.JustViewHolder;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.fund.holder.FundHeadViewHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundItemCommentViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ContentListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * View-type codes returned by getItemViewType and matched again in onCreateViewHolder; the two
     * methods must agree on these values.
     */
    private final int TYPE_HEAD = 0;
    private final int TYPE_COMMENT = 1;
    private final int TYPE_CHAT = 2;

    private final int TYPE_FOOT = 3;
    /**
     * Last header holder created, kept for getHeader; it is null until a TYPE_HEAD row is created
     * and is replaced each time another one is created.
     */
    private FundHeadViewHolder headerHolder;
    private Event fund;
    /**
     * Replaced on every footer holder creation, so it refers only to the most recent footer view.
     */
    private FootView footView;

    /**
     * Single shared footer marker; it lives in the entry list, and contains/remove find it through
     * equals.
     */
    private FootObject footObject = new FootObject();
    private List<Entry> mDatas = new ArrayList<>();
    private Activity mActivity;
    private ViewGroup mContainer;
    private int width;

    public ContentListAdapter(Activity mActivity, ViewGroup mContainer, int width) {
        this.mActivity = mActivity;
        this.mContainer = mContainer;
        this.width = width;
    }

    public void setFund(Event fund) {
        this.fund = fund;
    }

    public void appendData(Entry entry) {
        // The marker comes out first so that it ends up last again; e.g. [E, F] plus comment C
        // becomes [E, C, F], not [E, F, C, F].
        if (mDatas.contains(footObject)) {
            mDatas.remove(footObject);
        }
        mDatas.add(entry);
        mDatas.add(footObject);
        // A full refresh rebinds every row, the footer included.
        notifyDataSetChanged();
    }

    public void appendDatas(List<Entry> entryList) {
        if (mDatas.contains(footObject)) {
            mDatas.remove(footObject);
        }
        // An empty list still moves the marker to the end, and entries already present are not
        // filtered out, so they appear twice.
        mDatas.addAll(entryList);
        mDatas.add(footObject);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        if (viewType == TYPE_HEAD) {
            // The layout is inflated against mContainer with attachToRoot false, so the container
            // only supplies layout params and the RecyclerView attaches the view itself.
            headerHolder = new FundHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_head, mContainer, false));
            viewHolder = headerHolder;
        } else if (viewType == TYPE_COMMENT) {
            viewHolder = new FundItemCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_comment, mContainer, false));
        } else if (viewType == TYPE_CHAT) {
            viewHolder = new FundItemChatViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_chat, mContainer, false));
        } else {
            footView = new FootView(mActivity);
            viewHolder = new JustViewHolder(footView.getContentView());
        }
        // The fund passed here is the one set at creation time; a later setFund does not change
        // holders that already exist.
        viewHolder.setChannel(fund);
        viewHolder.setAdapter(this);
        viewHolder.setActivity(mActivity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Width is set before bindData so that binding can size the tile.
        holder.setTileWidth(width);
        holder.bindData(mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching check wins; the foot marker and any other Entry type fall through to
        // TYPE_FOOT.
        if (mDatas.get(position) instanceof Event) {
            return TYPE_HEAD;
        } else if (mDatas.get(position) instanceof Comment) {
            return TYPE_COMMENT;
        } else if (mDatas.get(position) instanceof Chat) {
            return TYPE_CHAT;
        }
        return TYPE_FOOT;
    }

    public FundHeadViewHolder getHeader() {
        return headerHolder;
    }

    /**
     * Scans backwards and skips null or non-positive times, so a foot marker at the end without a
     * time is passed over; e.g. times [5, 9, null] give 9, and an empty list or one with no
     * positive time gives null.
     */
    public Long getLastItemTime() {
        for (int i = mDatas.size() - 1; i >= 0; i--) {
            Entry entry = mDatas.get(i);
            if (entry.getTime() == null) continue;
            if (entry.getTime() > 0) {
                return entry.getTime();
            }
        }
        return null;
    }
}
