/*
 * Supplies empty compat value animators and clears interpolators from views.
 */
package com.garmeren.android.utils.animation;

import android.view.View;

interface AnimatorProvider {

    ValueAnimatorCompat emptyValueAnimator();

    void clearInterpolator(View view);
}
