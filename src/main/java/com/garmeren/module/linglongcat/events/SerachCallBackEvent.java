/*
 * Event pairing a cmd string with a NameValue list, both stored exactly as passed, with no copy or
 * null check.
 */
package com.garmeren.module.linglongcat.events;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

public class SerachCallBackEvent {
    public String cmd;
    public List<NameValue> list;

    public SerachCallBackEvent(String cmd, List<NameValue> list) {
        this.cmd = cmd;
        this.list = list;
    }
}
