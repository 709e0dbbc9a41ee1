package com.garmeren.module.zorro.event;

/**
 * Marker event posted when the user gives up a quiz. Only its type matters to subscribers.
 */
public class GiveupEvent {
}
