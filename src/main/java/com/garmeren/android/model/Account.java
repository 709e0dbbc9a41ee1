package com.garmeren.android.model;

/**
 * The account's profile event as the point requests return it; Points holds the balance.
 */
public class Account extends Event {
}
