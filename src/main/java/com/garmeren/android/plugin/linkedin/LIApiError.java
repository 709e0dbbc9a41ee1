// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIApiError.
package com.garmeren.android.plugin.linkedin;

/**
 * A checked exception holding only its message, which APIHelper.postRequest builds from the url.
 */
public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
