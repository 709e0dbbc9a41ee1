/*
 * Empty marker event with no fields, so only its type carries meaning.
 */
package com.garmeren.module.linglongcat.events;

public class ItemBackEvent {
}
