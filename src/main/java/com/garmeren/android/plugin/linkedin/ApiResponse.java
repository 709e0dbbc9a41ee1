// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.ApiResponse.
package com.garmeren.android.plugin.linkedin;

/**
 * Keeps only the status code given to its constructor.
 */
public class ApiResponse {
    private final int statusCode;

    public ApiResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
