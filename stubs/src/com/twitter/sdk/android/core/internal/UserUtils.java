// Stand-in for the Twitter kit's UserUtils: screen-name and avatar-URL helpers.
package com.twitter.sdk.android.core.internal;

import com.twitter.sdk.android.core.models.User;

public class UserUtils {

    /**
     * Only two sizes here; the kit also offers mini, reasonably small and original.
     */
    public enum AvatarSize {
        NORMAL("_normal"),
        BIGGER("_bigger");

        final String suffix;

        AvatarSize(String suffix) {
            this.suffix = suffix;
        }
    }

    public static CharSequence formatScreenName(CharSequence screenName) {
        if (screenName == null || screenName.length() == 0 || screenName.charAt(0) == '@') {
            return screenName;
        }
        return "@" + screenName;
    }

    /**
     * The HTTPS avatar URL of the user, its size suffix swapped for the one asked for.
     */
    public static String getProfileImageUrlHttps(User user, AvatarSize size) {
        if (user == null || user.profileImageUrlHttps == null) {
            return null;
        }
        String url = user.profileImageUrlHttps;
        if (size == null || !url.contains(AvatarSize.NORMAL.suffix)) {
            return url;
        }
        return url.replace(AvatarSize.NORMAL.suffix, size.suffix);
    }
}
