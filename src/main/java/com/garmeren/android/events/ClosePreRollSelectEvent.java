/*
 * Empty event class that carries nothing beyond its type.
 */
package com.garmeren.android.events;

public class ClosePreRollSelectEvent {
}
