// Stand-in for FirebaseUI's IdpResponse: the outcome of a sign-in flow (phone number, or error code) carried in the result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.PHONE_NUMBER";
    public static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE";
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_NO_NETWORK = 1;

    private final String phoneNumber;
    private final int errorCode;

    private IdpResponse(String phoneNumber, int errorCode) {
        this.phoneNumber = phoneNumber;
        this.errorCode = errorCode;
    }

    /**
     * Reads two plain extras, where FirebaseUI reads one parcelable IdpResponse extra; a result
     * with neither gives null.
     */
    public static IdpResponse fromResultIntent(Intent resultData) {
        if (resultData == null || (!resultData.hasExtra(EXTRA_PHONE_NUMBER) && !resultData.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        return new IdpResponse(resultData.getStringExtra(EXTRA_PHONE_NUMBER), resultData.getIntExtra(EXTRA_ERROR_CODE, ERROR_UNKNOWN));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
