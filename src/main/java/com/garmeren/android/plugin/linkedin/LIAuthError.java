// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIAuthError.
package com.garmeren.android.plugin.linkedin;

/**
 * This is not a Throwable, only a message holder; toString returns the message, so string
 * concatenation and logging show it.
 */
public class LIAuthError {
    private final String message;

    public LIAuthError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
