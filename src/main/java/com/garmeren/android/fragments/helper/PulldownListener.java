/*
 * Callback that tells an implementer to show or hide its pulldown.
 */
package com.garmeren.android.fragments.helper;

public interface PulldownListener {
    void showPulldown(boolean show);
}
