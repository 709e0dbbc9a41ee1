/*
 * Contract for a fragment that receives a list of entries to display.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * A fragment that shows a list of entries handed to it.
 */
public interface ShowEntryListFragment {
    void setDatas(List<Entry> datas);
}
