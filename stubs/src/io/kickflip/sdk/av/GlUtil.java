// Stand-in for the broadcaster's GlUtil: the background media players mixed into a broadcast and the page URL chosen for them.
package io.kickflip.sdk.av;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public final class GlUtil {
    public static final int RESET_REWIND = 1;
    public static final int RESET_RELEASE = 2;

    public static List<MediaPlayer> playerList = new ArrayList<>();
    public static String SELECT_PAGEURL;

    private GlUtil() {
    }

    /** RESET_REWIND puts every background player back to its start; RESET_RELEASE stops and drops them all. */
    public static void resetPlayer(int type) {
        if (type == RESET_REWIND) {
            for (MediaPlayer player : playerList) {
                if (player != null) {
                    try {
                        player.seekTo(0);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        } else if (type == RESET_RELEASE) {
            for (MediaPlayer player : playerList) {
                if (player != null) {
                    player.release();
                }
            }
            playerList.clear();
        }
    }
}
