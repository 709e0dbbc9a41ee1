/*
 * Empty marker event; the constructor does nothing and no data is carried.
 */
package com.garmeren.android.events.story;

public class StoryToSendEvent {//发送Story点击事件
    public StoryToSendEvent() {

    }
}
