/*
 * Carries a list of Entry values with a boxed, possibly null channel id; the list reference is
 * stored as passed.
 */
package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

import java.util.List;

public class SetCategoryEntriesEvent {

    public List<Entry> datas;
    public Long relativeChannelId;

    public SetCategoryEntriesEvent(Long relativeChannelId, List<Entry> datas) {
        this.relativeChannelId = relativeChannelId;
        this.datas = datas;
    }
}
