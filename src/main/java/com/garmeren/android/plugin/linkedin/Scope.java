// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.utils.Scope.
package com.garmeren.android.plugin.linkedin;

public class Scope {
    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String W_SHARE = "w_share";

    private final String[] permissions;

    private Scope(String... permissions) {
        this.permissions = permissions;
    }

    /**
     * Keeps the given permission names as passed, e.g. Scope.build(R_BASICPROFILE, W_SHARE).
     */
    public static Scope build(String... permissions) {
        return new Scope(permissions);
    }
}
