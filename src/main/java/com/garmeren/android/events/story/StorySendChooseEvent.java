/*
 * Pairs a story Event with a list of Like entries; the list starts as an empty ArrayList, so
 * callers can add to it directly.
 */
package com.garmeren.android.events.story;

import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

public class StorySendChooseEvent {
    public Event storyEvent;
    public List<Like> friends=new ArrayList<>();
}
