package com.garmeren.module.linglongcat.events;

/**
 * event-----when pop window dismiss
 */

public class PopWindowDismissEvent {
}
