/*
 * Carries no data; its class alone identifies the event.
 */
package com.garmeren.module.cupid.event;

public class ShowQuizEvent {
}
