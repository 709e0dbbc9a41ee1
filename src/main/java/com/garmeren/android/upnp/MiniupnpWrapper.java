/*
 * Declares three native methods implemented in the miniupnp library, which the static block loads
 * when the class initializes.
 */
package com.garmeren.android.upnp;

public class MiniupnpWrapper {
    public native UpnpInfo getInfo();

    public native int addRedirect(String ip, String iport, String eport, String proto, String desc);

    public native int removeRedirect(String eport, String proto);

    static
    {
        System.loadLibrary("miniupnp");
    }
}
