/*
 * Empty marker event; the constructor does nothing and no data is carried.
 */
package com.garmeren.android.events.story;

public class StoryProgressEvent {//发送进度
    public StoryProgressEvent() {

    }
}
