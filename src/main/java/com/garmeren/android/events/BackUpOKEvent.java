/*
 * Empty marker class whose type alone tells receivers what happened.
 */
package com.garmeren.android.events;

public class BackUpOKEvent {
}
