package com.garmeren.module.fund.event;

/**
 * Empty marker posted on the event bus when the confirm button is tapped.
 */
public class ConfirmStripeEvent {
}
