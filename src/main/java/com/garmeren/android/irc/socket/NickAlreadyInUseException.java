/*
 * Checked exception whose message is the server line that turned down the requested nick.
 */
package com.garmeren.android.irc.socket;

/**
 * Thrown by IRCClient.connect when the server refuses the nick and auto nick change is off.
 */
public class NickAlreadyInUseException extends Exception {

    public NickAlreadyInUseException(String line) {
        super(line);
    }
}
