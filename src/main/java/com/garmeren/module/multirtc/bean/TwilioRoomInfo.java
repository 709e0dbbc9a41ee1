/*
 * The token has no setter and stays null until it is filled from the answer.
 */
package com.garmeren.module.multirtc.bean;

/**
 * Server answer to a room token request; only the access token is read.
 */
public class TwilioRoomInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
