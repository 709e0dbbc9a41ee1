package net.elnenor.m3u8;

import java.net.URI;

/**
 * One entry of an M3U8 playlist, either a media segment or a nested playlist.
 */
public interface Element {

    public URI getURI();

    public int getDuration();

    public long getProgramDate();

    public String getTitle();

    /**
     * Returns {@code true} if element is a media segment.
     *
     * @return boolean
     */
    public boolean isMedia();

    /**
     * Returns {@code true} if element is a PlayList.
     *
     * @return boolean
     */
    public boolean isPlayList();

    /**
     * Returns {@code true} if element is encrypted.
     *
     * @return boolean
     */
    public boolean isEncrypted();

    public EncryptionInfo getEncryptionInfo();

    public PlaylistInfo getPlayListInfo();
}
