/*
 * Holds one local music piece's location, display name, artist and a playing flag; it is
 * Serializable so the recent-music list can be saved.
 */
package com.garmeren.android.view.audio.entry;

import java.io.Serializable;

/**
 * A piece of music on the device, kept in the recent-music list and saved with it.
 */
public class AudioEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String fileUrl;
    public String fileName;
    public String artist;
    public boolean isPlaying;
}
