/*
 * Declares the animator operations callers drive: set a duration, start or cancel it, register
 * update listeners, and read the current fraction while it runs.
 */
package com.garmeren.android.utils.animation;

import android.support.annotation.RestrictTo;

/**
 * A value animator independent of the animation implementation, restricted to use within this
 * library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ValueAnimatorCompat {

    void setDuration(long duration);

    void start();

    void cancel();

    void addUpdateListener(AnimatorUpdateListenerCompat animatorUpdateListener);

    float getAnimatedFraction();
}
