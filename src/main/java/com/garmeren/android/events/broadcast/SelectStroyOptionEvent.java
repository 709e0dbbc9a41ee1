/*
 * Empty marker class with no data; receivers act on its type alone.
 */
package com.garmeren.android.events.broadcast;

public class SelectStroyOptionEvent {//选择拍摄故事点击事件
}
