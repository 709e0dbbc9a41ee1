/*
 * Plain record of one port mapping, with all fields public and mutable.
 */
package com.garmeren.android.upnp;

public class UpnpEntry {
    public String address;
    public String inport;
    public String export;
    public String desc;
    public String protocol;

    /**
     * Takes protocol before desc, which differs from the field declaration order.
     */
    public UpnpEntry(String address, String inport, String export, String protocol, String desc) {
        this.export = export;
        this.inport = inport;
        this.address = address;
        this.desc = desc;
        this.protocol = protocol;
    }
}
