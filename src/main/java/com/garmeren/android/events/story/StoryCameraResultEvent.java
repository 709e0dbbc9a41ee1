/*
 * Carries a file path and an int type, both set at construction.
 */
package com.garmeren.android.events.story;

public class StoryCameraResultEvent {
    public String path;
    public int type;

    public StoryCameraResultEvent(String path, int type) {
        this.path = path;
        this.type = type;
    }
}
