/*
 * Describes a playlist element by bandwidth, program id and codec string.
 */
package net.elnenor.m3u8;

public interface PlaylistInfo {

    public int getBandWitdh();

    public int getProgramId();

    public String getCodecs();
}
