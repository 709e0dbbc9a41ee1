/*
 * A marker event with no data; its type alone is the signal.
 */
package com.garmeren.android.poker.core.event;

public class PlayFinishEvent {}
