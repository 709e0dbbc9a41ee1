/*
 * Plain span object that ChainCommonUtil attaches to mention text and reads back when sending.
 */
package com.garmeren.module.eos.utils;

/**
 * Marks a mention of a member ("@" plus nick) in a text, keeping the member's id.
 */
public class AtSpan {
    public String id;
    public String nick;

    public AtSpan(String id, String nick) {
        this.id = id;
        this.nick = nick;
    }
}
