/*
 * Static helpers that wrap Glide request chains for loading images from URLs, files or resources
 * into image views or targets. They differ in placeholder, scaling, caching, animation and
 * transformation settings. Each method builds one request from Glide.with and ends with into,
 * which starts the load, so no state is shared between calls.
 */
package com.garmeren.android.utils.glide;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garmeren.android.R;

import java.io.File;

/**
 * 图片加载类：基于Glide
 */
public class GlideImgManager {

    /**
     * 加载图片
     */
    public static void loadImage(Context context, String url, ImageView mImageView) {
        // The background mipmap serves as both the placeholder and the error image, so a failed
        // load leaves the background showing.
        Glide.with(context)
                .load(url)
                .crossFade()
                .placeholder(R.mipmap.background)
                .error(R.mipmap.background)
                .into(mImageView);
    }

    /**
     * 加载图片
     */
    public static void loadImage(Context context, String url, @DrawableRes int errRes, @DrawableRes int placeRes, ImageView mImageView) {
        // The caller chooses the placeholder and error drawables, and no cross-fade is requested.
        Glide.with(context)
                .load(url)
                .placeholder(placeRes)
                .error(errRes)
                .into(mImageView);
    }

    /**
     * 加载不同来源的图片
     */
    public static void loadImage(Context context, File file, ImageView mImageView) {
        // No placeholder or error image is set, so the view keeps its previous content until the
        // file decodes.
        Glide.with(context)
                .load(file)
                .into(mImageView);
    }

    public static void loadImage(Context context, @DrawableRes int resourceId, ImageView mImageView) {
        Glide.with(context)
                .load(resourceId)
                .into(mImageView);
    }

    /**
     * 加载图片：is_center_inside 为 true 时使用 fitCenter，否则使用 centerCrop
     */
    public static void loadImage(Context context, String url, ImageView mImageView, boolean is_center_inside) {
        // The shared chain sets the placeholder and error image once, then the branch below picks
        // the final scaling for the view.
        DrawableRequestBuilder mDrawableRequestBuilder = Glide.with(context).load(url).fitCenter().crossFade().placeholder(R.mipmap.background).error(R.mipmap.background).dontAnimate();

        if (is_center_inside) { //直接显示 (悬浮图)
            mDrawableRequestBuilder.fitCenter().into(mImageView);
        } else { //重载=>(图片充满)
            mDrawableRequestBuilder.centerCrop().into(mImageView);
        }
    }


    /**
     * 按指定宽高加载图片(override)
     */
    public static void loadImageViewSize(Context mContext, String mImgUrl, int width, int height, ImageView mImageView) {
        // Decodes at the given pixel size instead of the view's measured size; for example, 200
        // and 100 request a 200x100 result.
        Glide.with(mContext)
                .load(mImgUrl)
                .override(width, height)
                .into(mImageView);
    }

    /**
     * 加载图片
     * skipMemoryCache(true):不缓存到内存
     */
    public static void loadImageViewCache(Context mContext, String mImgUrl, ImageView mImageView) {
        // Only the memory cache is bypassed; Glide's default disk caching still applies.
        Glide.with(mContext)
                .load(mImgUrl)
                .skipMemoryCache(true)
                .into(mImageView);
    }

    /**
     * 加载图片，并使用指定的动画资源显示
     */
    public static void loadImageViewAnim(Context mContext, String mImgUrl, int layoutId, ImageView mImageView) {
        // The int is handed to animate as the animation resource that plays when the image
        // appears.
        Glide.with(mContext)
                .load(mImgUrl)
                .animate(layoutId)
                .into(mImageView);
    }

    /**
     * 加载gif动画 : diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存原始数据
     */
    public static void loadGifImage(Context mContext, String mImgUrl, ImageView mImageView) {
        Glide.with(mContext)
                .load(mImgUrl)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.background)
                .error(R.mipmap.background)
                .into(mImageView);
    }

    /**
     * 加载gif动画：.asBitmap() 等于不加载gif图，知显示第一张图片
     */
    public static void loadStaticGifImage(Context mContext, String mImgUrl, ImageView mImageView) {
        Glide.with(mContext)
                .load(mImgUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存原始数据
                .placeholder(R.mipmap.background)
                .error(R.mipmap.background)
                .into(mImageView);
    }

    /**
     * 加载圆形图片
     */
    public static void loadCircleImage(Context mContext, String mImgUrl, ImageView mImageView) {
        // The shape comes from the transformation passed here, a new one being created with the
        // context on each call.
        Glide.with(mContext)
                .load(mImgUrl)
                .placeholder(R.mipmap.background)
                .error(R.mipmap.background)
                .transform(new BitmapTransformation[]{new GlideCircleTransform(mContext)})
                .into(mImageView);
    }

    /**
     * 加载圆角图片
     */
    public static void loadRoundCornerImage(Context mContext, String mImgUrl, ImageView mImageView, int size) {
        Glide.with(mContext)
                .load(mImgUrl)
                .placeholder(R.mipmap.background)
                .error(R.mipmap.background)
                .transform(new BitmapTransformation[]{new GlideRoundTransform(mContext, size)}) //dp
                .into(mImageView);
    }


    /**
     * 加载头像图片
     */
    public static void loadAvatarImage(Context context, String imgUrl, ImageView imageView) {
        Glide.with(context)
                .load(imgUrl)
                .crossFade()
                .placeholder(R.mipmap.background)
                .error(R.mipmap.background)
                .into(imageView);
    }


    /**
     * 获取bitmap
     */
    public static void loadBitmap(final Context mContext, String mImgUrl, SimpleTarget mSimpleTarget) {
        // asBitmap makes the target receive a Bitmap rather than a drawable.
        Glide.with(mContext)
                .load(mImgUrl)
                .asBitmap()
                .into(mSimpleTarget);
    }

    /**
     * 加载图片设置监听
     */
    public static void loadImageViewListener(Context mContext, String mImgUrl, ImageView mImageView, RequestListener<String, GlideDrawable> listener) {
        // Returning true from the listener's callbacks tells Glide the listener has handled the
        // result, so the view is not updated by Glide.
        Glide.with(mContext)
                .load(mImgUrl)
                .listener(listener)
                .into(mImageView);
    }

    /**
     * 以centerCrop方式加载图片到SimpleTarget
     */
    public static void loadImageViewContent(Context mContext, String mImgUrl, SimpleTarget<GlideDrawable> mSimpleTarget) {
        // The target receives a centre-cropped GlideDrawable instead of an image view being
        // filled.
        Glide.with(mContext)
                .load(mImgUrl)
                .centerCrop()
                .into(mSimpleTarget);
    }


    //不要在主线程中使用
    public static void GuideClearDiskCache(Context mContext) {
        // Glide deletes the disk cache files synchronously in this call, blocking until it
        // finishes.
        Glide.get(mContext).clearDiskCache();
    }

    //必须在主线程中清理
    public static void GuideClearMemory(Context mContext) {
        // Clears Glide's in-memory caches, so images loaded next are read again from disk or the
        // network.
        Glide.get(mContext).clearMemory();
    }
}
