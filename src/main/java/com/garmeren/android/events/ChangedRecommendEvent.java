/*
 * A marker with no fields, so the posted type itself is the message.
 */
package com.garmeren.android.events;

public class ChangedRecommendEvent {
}
