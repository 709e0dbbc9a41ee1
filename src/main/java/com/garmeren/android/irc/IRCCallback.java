/*
 * Events an IRCConnection reports to its owner: connect result, registration, disconnect, joins,
 * parts, quits and messages.
 */
package com.garmeren.android.irc;

public interface IRCCallback {
    void onConnect(boolean success);
    void onRegister();
    void onDisonnect();
    void onJoin(String sender);
    void onPart(String sender);
    void onQuit(String sender);
    void onMessage(String message);
}
