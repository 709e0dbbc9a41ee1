/*
 * Pairs a final int item id with a final message string.
 */
package com.garmeren.android.events;

public class RefreshProfileItem {

    public final int itemId;
    public final String message;

    public RefreshProfileItem(int itemId, String message){
        this.itemId = itemId;
        this.message = message;
    }
}
