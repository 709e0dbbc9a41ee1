/*
 * Empty marker class with no data; receivers act on its type alone.
 */
package com.garmeren.android.events.broadcast;

public class PausePlayEvent {//暂停播放事件
}
