/*
 * Describes a moment chosen by action, ACTION_SAVE (0), ACTION_STORY (1) or ACTION_SEND (2), with
 * text, an image path, two optional video path fields and location and privacy flags. The
 * five-argument constructor leaves both video path fields null; the seven-argument one sets them
 * as well. The action value is not checked against the three constants.
 */
package com.garmeren.android.events.story;

public class MomentToSendEvent {
    public int action;
    public String text;
    public String imagePath;
    /**
     * viceoPath and videoPath are separate fields, each filled only by the longer constructor.
     */
    public String viceoPath;
    public String videoPath;
    public boolean withLocation;
    public boolean isPrivate;

    public static final int ACTION_SAVE = 0;
    public static final int ACTION_STORY = 1;
    public static final int ACTION_SEND = 2;

    public MomentToSendEvent(int action, String text, String imagePath, boolean withLocation, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = imagePath;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }

    public MomentToSendEvent(int action, String text, String imagePath, String viceoPath, String videoPath, boolean withLocation, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = imagePath;
        this.viceoPath = viceoPath;
        this.videoPath = videoPath;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }
}
