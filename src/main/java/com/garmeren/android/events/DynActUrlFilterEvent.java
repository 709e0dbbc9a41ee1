/*
 * Carries a command string and its NameValue parameter list, kept as the same list object passed
 * in.
 */
package com.garmeren.android.events;

import java.util.List;
import com.garmeren.android.httpproxy.NameValue;

public class DynActUrlFilterEvent {
    public String cmd;
    public List<NameValue> paras;

    public DynActUrlFilterEvent(String cmd, List<NameValue> paras) {
        this.cmd = cmd;
        this.paras = paras;
    }
}
