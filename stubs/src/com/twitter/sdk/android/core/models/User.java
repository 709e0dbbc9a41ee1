// Stand-in for the Twitter kit's User: a Twitter account's avatar URLs.
package com.twitter.sdk.android.core.models;

public class User {
    /**
     * Carries only the avatar URLs; the kit's User has many more fields.
     */
    public final String profileImageUrl;
    public final String profileImageUrlHttps;

    public User(String profileImageUrl, String profileImageUrlHttps) {
        this.profileImageUrl = profileImageUrl;
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
