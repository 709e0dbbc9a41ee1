/*
 * Bundles the settings for starting a broadcast: title, cover path, shop URL, filter and record
 * mode codes, and five boolean flags. The constructor fills ten fields; content, tag, point,
 * cashpoint and passcode start null and quality starts at 0.
 */
package com.garmeren.android.events.broadcast;

public class StartBroadcastEvent {
    public StartBroadcastEvent(String title, String coverPath, String shopUrl, int filter, int recordMode,
                               boolean canComment, boolean canDownload, boolean withLocation, boolean isPrivate,
                               boolean isLive) {
        this.title = title;
        this.coverPath = coverPath;
        this.shopUrl = shopUrl;
        this.filter = filter;
        this.recordMode = recordMode;
        this.canComment = canComment;
        this.canDownload = canDownload;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
        this.isLive = isLive;
    }

    public String title;
    public String coverPath;
    public String shopUrl;
    public int filter;
    public int recordMode;
    public boolean canComment;
    public boolean canDownload;
    public boolean withLocation;
    public boolean isPrivate;
    /**
     * These five strings and quality are not constructor parameters, so they keep their defaults
     * unless assigned directly on the instance.
     */
    public String content;
    public String tag;
    public String point;
    public String cashpoint;
    public String passcode;
    public float quality=0f;
    public boolean isLive;
}
