/*
 * Pairs a path with a localPath, stored exactly as passed.
 */
package com.garmeren.android.events;

public class ShortVideoResultEvent {
    public String path;
    public String localPath;

    public ShortVideoResultEvent(String path, String localPath) {
        this.path = path;
        this.localPath = localPath;
    }

}
