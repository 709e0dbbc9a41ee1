/*
 * Three int constants, 0 to 2, named map, chats and cupid.
 */
package com.garmeren.android.utils;

public class From {

    public static final int FROM_MAP = 0;
    public static final int FROM_CHATS = 1;
    public static final int FROM_CUPID = 2;
}
