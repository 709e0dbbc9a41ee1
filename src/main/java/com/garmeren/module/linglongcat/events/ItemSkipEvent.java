/*
 * Event carrying an int flag and an Entry, both set only by its constructor.
 */
package com.garmeren.module.linglongcat.events;

import com.garmeren.android.model.Entry;

public class ItemSkipEvent {
    public int flag;
    public Entry entry;



    public ItemSkipEvent(int flag, Entry entry) {
        this.flag = flag;
        this.entry = entry;
    }
}
