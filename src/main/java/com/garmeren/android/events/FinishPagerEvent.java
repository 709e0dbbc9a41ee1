/*
 * Has no fields; the event type alone is the whole message.
 */
package com.garmeren.android.events;

public class FinishPagerEvent {
}
