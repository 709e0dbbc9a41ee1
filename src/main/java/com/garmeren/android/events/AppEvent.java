/*
 * Carries every value of the app item form in public fields. The constructor assigns its thirteen
 * arguments in order, and each list is kept as the same object the caller passed, not a copy.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * App item form: flag is 1 when an existing item is edited, 0 when a new one is created.
 */
public class AppEvent {
    public List<String> imagePath;
    public String appName;
    public int type;
    public String appInfo;
    public String iosPath;
    public String androidPath;
    public String webPath;
    /**
     * lat and lng are boxed Doubles, so unlike type and flag they can be null.
     */
    public Double lat;
    public Double lng;
    public int flag;
    public Chat chat;
    public List<String> data;
    public List<Long> eventId;

    public AppEvent(List<String> imagePath, String appName, int type, String appInfo, String iosPath, String androidPath, String webPath, Double lat, Double lng, int flag, Chat chat, List<String> data, List<Long> eventId) {
        this.imagePath = imagePath;
        this.appName = appName;
        this.type = type;
        this.appInfo = appInfo;
        this.iosPath = iosPath;
        this.androidPath = androidPath;
        this.webPath = webPath;
        this.lat = lat;
        this.lng = lng;
        this.flag = flag;
        this.chat = chat;
        this.data = data;
        this.eventId = eventId;
    }
}
