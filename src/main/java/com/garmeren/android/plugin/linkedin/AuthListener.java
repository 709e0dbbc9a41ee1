// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.AuthListener.
package com.garmeren.android.plugin.linkedin;

/**
 * LISessionManager.init always calls onAuthError, never onAuthSuccess.
 */
public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
