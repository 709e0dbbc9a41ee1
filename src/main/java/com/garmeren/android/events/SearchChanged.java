/*
 * Pairs a tab id with a text. Both are final, and the constructor takes tabId first.
 */
package com.garmeren.android.events;

public class SearchChanged {

    public final String text;
    public final Long tabId;

    public SearchChanged(Long tabId ,String text) {
        this.text = text;
        this.tabId = tabId;
    }
}
