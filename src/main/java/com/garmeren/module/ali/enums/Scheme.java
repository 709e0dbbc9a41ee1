/*
 * Prefixes for a host that has no scheme of its own; getValue includes the "://".
 */
package com.garmeren.module.ali.enums;

public enum Scheme {
    HTTP("http://"), HTTPS("https://"), WEBSOCKET("ws://");

    private final String value;

    Scheme(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
