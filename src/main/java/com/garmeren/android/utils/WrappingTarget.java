/*
 * Forwards each Glide Target call to a wrapped target, checking for null first so a null target
 * turns each call into a no-op. Subclasses reach the wrapped target through the protected field
 * and can override single methods to change one step while the rest still pass through. The
 * request is also kept locally, so getRequest answers from this wrapper rather than asking the
 * target.
 */
package com.garmeren.android.utils;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

/**
 * Target decorator that contains a target and delegates all operations to it.
 *
 * @param <Z> Generic target resource type
 */
@SuppressWarnings("WeakerAccess")
public class WrappingTarget<Z> implements Target<Z> {

    /**
     * Set only through setRequest; null until a request is first attached.
     */
    private Request request;

    protected final Target<Z> target;

    public WrappingTarget(Target<Z> target) {
        this.target = target;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        if (target != null) {
            target.getSize(cb);
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        if (target != null) {
            target.onLoadStarted(placeholder);
        }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable placeholder) {
        if (target != null) {
            target.onLoadFailed(e, placeholder);
        }
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        if (target != null) {
            target.onResourceReady(resource, glideAnimation);
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        if (target != null) {
            target.onLoadCleared(placeholder);
        }
    }

    /**
     * Returns the stored field; the wrapped target's getRequest is never consulted.
     */
    @Override
    public Request getRequest() {
        return request;
    }

    /**
     * Stores the request before forwarding, so getRequest still works when target is null.
     */
    @Override
    public void setRequest(Request request) {
        this.request = request;
        if (target != null) {
            target.setRequest(request);
        }
    }

    @Override
    public void onStart() {
        if (target != null) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        if (target != null) {
            target.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (target != null) {
            target.onDestroy();
        }
    }

}
