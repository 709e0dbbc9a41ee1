/*
 * Carries nothing but its type; posting an instance is the signal.
 */
package com.garmeren.android.events;

public class FinishTwilioVideoRoomEvent {
}
