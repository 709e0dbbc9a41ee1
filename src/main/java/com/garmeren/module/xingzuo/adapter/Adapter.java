/*
 * Feeds RecyclerCoverFlow one image for each entry of StringUtil.contellationArr3. Holders are
 * plain ImageViews built in code, and a position maps straight to an array index. The array's
 * order and length therefore decide which items appear and how many.
 */
package com.garmeren.module.xingzuo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.utils.StringUtil;

/**
 * The twelve constellation images for the cover flow, indexed from aries.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
    private Context mContext;

    public Adapter(Context context) {
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Converts 120 dp to pixels, for example 360 px at a density of 3, so the square looks the
        // same size on every screen.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, mContext.getResources().getDisplayMetrics());
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused, so the image must be set on every bind.
        holder.image.setImageResource(StringUtil.contellationArr3[position]);
    }

    @Override
    public int getItemCount() {
        return StringUtil.contellationArr3.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolder(ImageView itemView) {
            super(itemView);
            this.image = itemView;
        }
    }
}
