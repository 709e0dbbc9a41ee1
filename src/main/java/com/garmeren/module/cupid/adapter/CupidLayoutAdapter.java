/*
 * Shows a person's media as full-screen cover images, one per Chat item. Items whose Type is 2
 * show a page image, falling back to a generated face from the person's initials and account
 * colour when no page URL exists. Other items show their file image through a signed URL and open
 * the auto-play screen when tapped. The map container is hidden for every item, and the context
 * must be an Activity because it is cast to read the screen size.
 */
package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CupidLayoutAdapter extends RecyclerView.Adapter<CupidLayoutAdapter.SimpleViewHolder> {

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    public List<Chat> mItems;

    private Context mContext;
    private boolean landscape = false;

    public CupidLayoutAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    public void setType(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Replaces the contents without notifying; the caller must notify the RecyclerView for the
     * change to appear.
     */
    public void setData(List<Chat> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_cupid_layout, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // Type 2 marks items that show a page image and ignore taps; every other type is treated
        // as playable media.
        if (mItems.get(position).Type == 2) {
            holder.mapContainer.setVisibility(View.GONE);
            holder.ivCoverBg.setVisibility(View.VISIBLE);
            // With no page URL the cover is drawn by FaceLoader from the short name and a
            // background colour derived from the account ID, at screen width.
            if (TextUtils.isEmpty(mItems.get(position).PageUrl)) {
                FaceLoader.load(mContext, mItems.get(position).AccountID,
                        Util.getShortName(mItems.get(position).m_FirstName, mItems.get(position).m_LastName),
                        Util.getBackgroundColor(mItems.get(position).AccountID),
                        SystemUtil.getScreenWidth((Activity) mContext), holder.ivCoverBg);
            } else {
                Picasso.with(mContext)
                        .load(mItems.get(position).PageUrl)
                        .resize(SystemUtil.getScreenWidth((Activity) mContext), SystemUtil.getScreenHeight((Activity) mContext))
                        .centerCrop()
                        .into(holder.ivCoverBg);
            }
        } else {
            holder.mapContainer.setVisibility(View.GONE);
            holder.ivCoverBg.setVisibility(View.VISIBLE);
            // An empty file URL loads nothing; the view is cleared so a recycled one keeps no
            // image from an earlier item.
            if (!TextUtils.isEmpty(mItems.get(position).FileUrl)) {
                // The stored file URL goes through TransferMgr.signUrl before loading, and the
                // image is cropped to fill the screen size.
                String url = TransferMgr.signUrl(mItems.get(position).FileUrl);
                Picasso.with(mContext)
                        .load(url)
                        .centerCrop()
                        .resize(SystemUtil.getScreenWidth((Activity) mContext), SystemUtil.getScreenHeight((Activity) mContext))
                        .into(holder.ivCoverBg);
            } else {
                Picasso.with(mContext).cancelRequest(holder.ivCoverBg);
                holder.ivCoverBg.setImageDrawable(null);
            }
        }

        // The position is captured at bind time, and the tapped item's ID is sent as a one-element
        // array.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItems.get(position).Type != 2) {
                    long[] idList = {mItems.get(position).ID};
                    AutoPlayActivity.goPlay(mContext, idList);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Both view types share one layout, so the type only keeps landscape and portrait holders
        // from being reused for each other.
        return landscape ? ITEM_TYPE_LANDSCAPE : ITEM_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        FrameLayout mapContainer;
        ImageView ivCoverBg;

        SimpleViewHolder(View view) {
            super(view);
            ivCoverBg = view.findViewById(R.id.iv_cover);
            mapContainer = view.findViewById(R.id.map_container);
        }
    }
}
