/*
 * Lets a fragment expose the ids of its chat data as a long array.
 */
package com.garmeren.android.fragments;

public interface ChatIdsFragment {
    public long[] getChatDataIds();
}
