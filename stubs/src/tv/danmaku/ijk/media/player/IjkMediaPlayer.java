// Stand-in for ijkplayer's IjkMediaPlayer: no native ijkplayer is built in, so it plays through Android's MediaPlayer and the native hooks do nothing.
package tv.danmaku.ijk.media.player;

/**
 * Marks the libraries loaded but ignores libLoader and loads nothing, unlike ijkplayer, which
 * loads them.
 */
public class IjkMediaPlayer extends AndroidMediaPlayer {
    private static volatile boolean sLoaded;

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        sLoaded = true;
    }

    public static boolean isLibrariesLoaded() {
        return sLoaded;
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}
