/*
 * Result of a story edit, chosen by action: ACTION_SAVE, ACTION_STORY or ACTION_SEND, written in
 * hex but equal to 0, 1 and 2. It carries text, an image path, two video path fields, a host URL
 * and location and privacy flags.
 */
package com.garmeren.android.events.story;

public class StoryEditResultEvent {
    public int action;
    public String text;
    public String imagePath;
    public String viceoPath;
    public String videoPath;
    public String hostUrl;
    public boolean withLocation;
    public boolean isPrivate;

    public static final int ACTION_SAVE=0x000;
    public static final int ACTION_STORY=0x001;
    public static final int ACTION_SEND=0x002;

    /**
     * Short form: viceoPath, videoPath and hostUrl stay null, so receivers must allow for missing
     * video and host values.
     */
    public StoryEditResultEvent(int action, String text, String imagePath, boolean withLocation, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = imagePath;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }

    public StoryEditResultEvent(int action, String text, String imagePath,String viceoPath,String videoPath, String hostUrl, boolean withLocation, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = imagePath;
        this.viceoPath=viceoPath;
        this.videoPath=videoPath;
        this.hostUrl=hostUrl;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }
}
