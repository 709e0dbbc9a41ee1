/*
 * Decorates a Glide target with progress reporting tied to a model, the source being loaded, which
 * subclasses can use to match progress to this target. When the resource is a downloaded File,
 * onResourceReady first reports its length as both progress and total. Listeners therefore see
 * completion before the wrapped target receives the resource.
 */
package com.garmeren.android.utils;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * A target that reports the progress of loading its model; a loaded file reports itself as
 * complete.
 *
 * @param <T> the model type
 * @param <Z> the resource type
 */
public abstract class ProgressTarget<T, Z> extends WrappingTarget<Z> {

    private T model;

    public ProgressTarget(T model, Target<Z> target) {
        super(target);
        this.model = model;
    }

    public T getModel() {
        return model;
    }

    /**
     * Bytes loaded so far and the total, -1 when the total is not known.
     */
    public abstract void onProgress(long progress, long total);

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        if (resource instanceof File) {
            long length = ((File) resource).length();
            onProgress(length, length);
        }
        super.onResourceReady(resource, glideAnimation);
    }
}
