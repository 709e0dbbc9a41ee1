/*
 * Carries list data tagged with a channel id; each constructor fills a different subset of the
 * fields and leaves the rest null.
 */
package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;

import java.util.ArrayList;
import java.util.List;

public class SetListDataEvent {

    public List<Entry> datas;
    public Entry category;
    public List<Chat> chats;
    public Long relativeChannelId;

    /**
     * Only this constructor creates its own empty datas list, so datas is non-null even when just
     * a category is given.
     */
    public SetListDataEvent(Long relativeChannelId, Entry category) {
        this.relativeChannelId = relativeChannelId;
        this.category = category;
        this.datas = new ArrayList<>();
    }

    public SetListDataEvent(Long relativeChannelId, List<Entry> datas) {
        this.relativeChannelId = relativeChannelId;
        this.datas = datas;
    }

    public SetListDataEvent(Long relativeChannelId, List<Chat> chats, List<Entry> datas) {
        this.relativeChannelId = relativeChannelId;
        this.chats = chats;
    }
}
