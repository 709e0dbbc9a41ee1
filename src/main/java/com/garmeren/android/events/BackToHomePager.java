/*
 * Has no fields, so its type alone is the whole message.
 */
package com.garmeren.android.events;

public class BackToHomePager {
}
