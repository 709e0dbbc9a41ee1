package com.garmeren.android.utils.animation;

import android.support.annotation.RestrictTo;

/**
 * Frame callback for ValueAnimatorCompat, restricted to use within this library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AnimatorUpdateListenerCompat {

    /**
     * <p>Notifies the occurrence of another frame of the animation.</p>
     *
     * @param animation The animation which was updated.
     */
    void onAnimationUpdate(ValueAnimatorCompat animation);

}
