/*
 * Holds static tables of resource IDs: three index-aligned arrays of text, icon and color for the
 * welcome options, and a ten-entry emoji icon table read through wrapping index lookups.
 */
package com.garmeren.android.utils;

import com.garmeren.android.R;

public class ResConstant {

    /**
     * WELCOME_TEXTS, WELCOME_ICONS and WELCOME_COLORS are read by the same index, so an entry
     * added to one needs its partners at the same position.
     */
    public static final int[] WELCOME_TEXTS = new int[]{R.string.signup, R.string.app_name, R.string.facebook, R.string.twitter, R.string.weibo,
            R.string.wechat, R.string.phone, R.string.prompt_email, R.string.instagram, R.string.googleplus, R.string.linkedin,
            R.string.Magento, R.string.SnapChat, R.string.SnapChat};
    public static final int[] WELCOME_ICONS = new int[]{R.mipmap.people, R.mipmap.email, R.mipmap.facebook_white,
            R.mipmap.twitter_white, R.mipmap.weibo_white, R.mipmap.wechat_white, R.mipmap.phone, R.mipmap.email,
            R.mipmap.instagram, R.mipmap.googleplus, R.mipmap.linkedin, R.mipmap.magento, R.mipmap.ghostlogo, R.mipmap.ghostlogo};
    public static final int[] WELCOME_COLORS = new int[]{R.color.live_red, R.color.email_red, R.color.facebook_blue,
            R.color.twitter_blue, R.color.weibo_yellow, R.color.wechat_green, R.color.phone_pink, R.color.email_red,
            R.color.instagram_green, R.color.google_red, R.color.light_blue, R.color.orange_monster_color,
            R.color.orange_monster_color, R.color.yellow_ghost_color, R.color.yellow_ghost_color};

    public final static int[] EMOJI_RES = new int[]{R.mipmap.smile, R.mipmap.love, R.mipmap.grin, R.mipmap.shock,
            R.mipmap.shhh, R.mipmap.tormented, R.mipmap.shame, R.mipmap.mad, R.mipmap.thumbup, R.mipmap.thumbdown};

    /**
     * Takes the remainder before the int cast, so a large long id still lands in range; for
     * example 23 gives 23 % 10 = 3, the shock icon.
     */
    public static int getEmojiRes(long index) {
        return EMOJI_RES[(int) (index % EMOJI_RES.length)];
    }

    public static int getEmojiRes(int index) {
        return EMOJI_RES[index % EMOJI_RES.length];
    }
}
