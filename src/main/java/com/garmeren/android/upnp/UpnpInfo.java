/*
 * Groups an external IP with its port mappings; the list starts empty and addEntry appends without
 * checking for duplicates.
 */
package com.garmeren.android.upnp;

import java.util.ArrayList;
import java.util.List;

public class UpnpInfo {
    public String externalIP;
    public List<UpnpEntry> entries;

    public UpnpInfo(String externalIP) {
        this.externalIP = externalIP;
        entries = new ArrayList();
    }

    public void addEntry(UpnpEntry entry) {
        entries.add(entry);
    }
}
