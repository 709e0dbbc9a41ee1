/*
 * Has no fields; sending an instance is all the signal there is.
 */
package com.garmeren.android.events;

public class ClearChatMessageEvent {
}
