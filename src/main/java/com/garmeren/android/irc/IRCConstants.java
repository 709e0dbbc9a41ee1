/*
 * Default IRC server host and port; connect always uses IRC_PORT.
 */
package com.garmeren.android.irc;

public class IRCConstants {
    public final static String IRC_HOST = "irc.chathub.example";
    public final static int IRC_PORT = 8080;
}
