package com.garmeren.android.events.broadcast;

/**
 * Back Button Quit Event
 */
public class BackBtnActionEvent {
}
