// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.ApiListener.
package com.garmeren.android.plugin.linkedin;

/**
 * As APIHelper.postRequest is written, only onApiError is ever called on an implementation.
 */
public interface ApiListener {
    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError liApiError);
}
