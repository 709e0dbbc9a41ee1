/*
 * Empty marker class with no data; receivers act on its type alone.
 */
package com.garmeren.android.events.broadcast;

public class ResumePlayEvent {//恢复播放事件
}
