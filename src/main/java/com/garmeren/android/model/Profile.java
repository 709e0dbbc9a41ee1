/*
 * Adds a wallet balance and a reference id, both 0 until set, to an Event.
 */
package com.garmeren.android.model;

/**
 * The account's profile event together with its wallet balance.
 */
public class Profile extends Event {
    public Integer Wallet = 0;

    public Long ReferenceID = 0L;
}
