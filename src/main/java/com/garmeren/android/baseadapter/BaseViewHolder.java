/*
 * Row holder that finds child views by id once, caches them, and offers chainable setters so
 * convert can fill a row in one expression, e.g. holder.setText(...).setVisible(...). get either
 * inflates a new item view or returns the holder the constructor stored in a reused view's tag.
 * Every setter goes through getView, so the view at each id must be of the type that setter works
 * with.
 */
package com.garmeren.android.baseadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.glide.GlideImgManager;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private SparseArray<View> views; //存储ListView 每一个Item 中的View
    private View convertView;
    private Resources resources;
    private int mLayoutId;
    public BaseViewHolder(Context context, View itemView){
        super(itemView);
        this.context = context;
        convertView = itemView;
        resources = context.getResources();
        views = new SparseArray<>();
        // Storing the holder in the item view's tag is what lets get recover it from a reused
        // convertView without inflating again.
        convertView.setTag(this);
    }

    public static BaseViewHolder get(Context context, View convertView, ViewGroup parent,  int layoutId){
        BaseViewHolder baseViewHolder;
        if(convertView == null){
            // Inflating against parent with attachToRoot false gives the view the parent's layout
            // params while leaving RecyclerView to attach it; mLayoutId is recorded only on this
            // path, so a holder built straight through the constructor reports 0.
            View itemView = LayoutInflater.from(context).inflate(layoutId,parent,false);
            baseViewHolder = new BaseViewHolder(context, itemView);
            baseViewHolder.mLayoutId = layoutId;
        }else{
            baseViewHolder = (BaseViewHolder)convertView.getTag();
        }
        return baseViewHolder;
    }

    public <T extends View> T getView(int viewId){
        // The first lookup for an id walks the view tree and caches the result; later calls return
        // the cached view. The cast is unchecked, so the type comes from the caller's assignment.
        View view = views.get(viewId);
        if(view == null){
            view = convertView.findViewById(viewId);
            views.put(viewId,view);
        }
        return (T)view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value){
        TextView view = getView(viewId);
        // Null or empty text clears the view, so a recycled row does not keep the last row's
        // value.
        if(!TextUtils.isEmpty(value)) {
            view.setText(value);
        } else {
            view.setText("");
        }
        return this;
    }

    public BaseViewHolder setText(int viewId, int resId){
        TextView view = getView(viewId);
        // resId is resolved as a string resource here, not treated as a view id.
        view.setText(resources.getString(resId));
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int color){
        TextView view = getView(viewId);
        view.setTextColor(color);
        return this;
    }

    public BaseViewHolder setTextColorRes(int viewId, int textColorRes){
        TextView view = getView(viewId);
        view.setTextColor(context.getResources().getColor(textColorRes));
        return this;
    }

    /**
     * thumbnail is dereferenced directly, so it must not be null; the image loads through
     * GlideImgManager and the address is kept under the R.id.image_tag key.
     */
    public BaseViewHolder setImageView(int viewId, @NonNull String thumbnail){
        ImageView view = getView(viewId);
        if(!thumbnail.equals(view.getTag())) {
            GlideImgManager.loadImage(context, thumbnail, view);
            view.setTag(R.id.image_tag, thumbnail);
        }
        return this;
    }

    /**
     * Same as the plain overload but routed to the avatar loader; the boolean serves to pick this
     * overload.
     */
    public BaseViewHolder setImageView(int viewId, @NonNull String thumbnail, boolean avatar){
        ImageView view = getView(viewId);
        if(!thumbnail.equals(view.getTag())) {
            GlideImgManager.loadAvatarImage(context, thumbnail, view);
            view.setTag(R.id.image_tag, thumbnail);
        }
        return this;
    }

    /**
     * overrideSize is passed as both width and height, so 200 requests a 200 by 200 image.
     */
    public BaseViewHolder setImageView(int viewId, @NonNull String thumbnail, int overrideSize){
        ImageView view = getView(viewId);
        if(!thumbnail.equals(view.getTag())) {
            GlideImgManager.loadImage(context, thumbnail, overrideSize, overrideSize, view);
            view.setTag(R.id.image_tag, thumbnail);
        }
        return this;
    }

    public BaseViewHolder setImageView(int viewId, int resId){
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public BaseViewHolder setImageDrawable(int viewId, Drawable drawable){
        ImageView view = getView(viewId);
        view.setImageDrawable(drawable);
        return this;
    }

    public BaseViewHolder setCheck(int viewId, boolean checked) {
        View view = getView(viewId);
        // Only CompoundButton and CheckedTextView are changed; any other view type is left as it
        // is with no error.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(checked);
        } else if (view instanceof CheckedTextView) {
            ((CheckedTextView) view).setChecked(checked);
        }
        return this;
    }

    public BaseViewHolder setTag(int viewId, Object tag) {
        View view = getView(viewId);
        view.setTag(tag);
        return this;
    }

    public BaseViewHolder setTag(int viewId, int key, Object tag) {
        View view = getView(viewId);
        view.setTag(key, tag);
        return this;
    }

    public BaseViewHolder setBackgroundColor(int viewId, int color){
        View view = getView(viewId);
        view.setBackgroundColor(color);
        return this;
    }

    public BaseViewHolder setBackgroundRes(int viewId, int backgroundRes){
        View view = getView(viewId);
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    @SuppressLint("NewApi")
    public BaseViewHolder setAlpha(int viewId, float value){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getView(viewId).setAlpha(value);
        } else {
            // Pre-honeycomb hack to set Alpha value
            AlphaAnimation alpha = new AlphaAnimation(value, value);
            alpha.setDuration(0); // Make animation instant
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            // And then you get hold of the view you want to change
            getView(viewId).startAnimation(alpha);
        }
        return this;
    }

    public BaseViewHolder setVisible(int viewId, boolean visible){
        View view = getView(viewId);
        // false maps to GONE, not INVISIBLE, so a hidden view also gives up its layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder linkify(int viewId){
        TextView view = getView(viewId);
        Linkify.addLinks(view, Linkify.ALL);
        return this;
    }

    public BaseViewHolder setTypeface(Typeface typeface, int... viewIds){
        for(int viewId : viewIds){
            TextView view = getView(viewId);
            view.setTypeface(typeface);
            // OR-ing in the subpixel flag keeps any paint flags already set, such as underline or
            // strike-through.
            view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
        return this;
    }

    public BaseViewHolder setProgress(int viewId, int progress){
        ProgressBar view = getView(viewId);
        view.setProgress(progress);
        return this;
    }

    public BaseViewHolder setProgress(int viewId, int progress, int max){
        ProgressBar view = getView(viewId);
        // Max goes first because ProgressBar clamps progress to the current max: with an old max
        // of 100, setting progress 300 first would leave 100, while setting max 500 first keeps
        // 300.
        view.setMax(max);
        view.setProgress(progress);
        return this;
    }

    public BaseViewHolder setMax(int viewId, int max){
        ProgressBar view = getView(viewId);
        view.setMax(max);
        return this;
    }

    public BaseViewHolder setRating(int viewId, float rating) {
        RatingBar view = getView(viewId);
        view.setRating(rating);
        return this;
    }

    public BaseViewHolder setRating(int viewId, float rating, int max) {
        RatingBar view = getView(viewId);
        // Same order as setProgress, so the rating is not clamped by the previous maximum.
        view.setMax(max);
        view.setRating(rating);
        return this;
    }

    public BaseViewHolder setAdapter(int viewId, Adapter adapter) {
        AdapterView view = getView(viewId);
        view.setAdapter(adapter);
        return this;
    }

    public BaseViewHolder setRcvAdapter(int viewId, RecyclerView.Adapter adapter){
        // The adapter is set on every call, so using this from convert replaces the nested list's
        // adapter on each bind.
        RecyclerView rcv = getView(viewId);
        rcv.setAdapter(adapter);
        return this;
    }

    public int getLayoutId() {
        return mLayoutId;
    }
}
