/*
 * Abstract base for record models such as Comment and Event. Subclasses map the declared getters
 * onto their own fields, share the state field, whose values are the STATE_ constants, and build
 * display names with joinName.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

public abstract class Entry {
    public String t_Spell;
    public int state = 0;
    public static final int STATE_SPECIAL = -1;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_FAILURE = 2;
    public static final String COMMAND_JOIN_ROOM = ":+";
    public static final String COMMAND_CREATE_CHAT_ROOM = ":?@";
    public static final String COMMAND_MAYBE_FRIENDS = ":??";
    public static final String COMMAND_NEARBY_FRIENDS = ":%5E";
    public static final String COMMAND_BELONG_2_SOMEONE = ":@";

    public abstract Long getTime();
    public abstract Long getId();
    public abstract Long getTakenTime();
    public abstract Long getFollowingId();
    public abstract Long getAccountId();
    public abstract String getTitle();
    public abstract String getContent();
    public abstract String getAccountName();
    public abstract Double getLat();
    public abstract Double getLng();
    public abstract int getItemType();

    /**
     * Adds each part only if it is neither null nor empty, and puts split between them only when
     * both are present: (Ann, Lee, space) gives Ann Lee, (null, Lee, space) gives Lee, and two
     * empty parts give an empty string, never null.
     */
    public static String joinName(String first, String second, String split){
        String name = "";
        if(!TextUtils.isEmpty(first)){
            name += first;
        }

        if(!TextUtils.isEmpty(second)){
            if(!TextUtils.isEmpty(name))
                name += split;
            name += second;
        }
        return name;
    }
}
