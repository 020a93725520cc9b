/*
 * Answers three cache questions from compile-time constants. All of them are true, so every check
 * on them takes the enabled branch. Changing a setting means changing its constant and rebuilding.
 */
package com.miritix.bobmarley;

/**
 * The app's download cache settings. They are fixed when the app is built, so each is a constant.
 */
final class CachePrefs {
    private static final boolean DOWNLOAD = true;
    private static final boolean OFFLINE_PLAYBACK = true;
    private static final boolean NETWORK_STREAMING = true;

    /**
     * Private so the class is used only through its static methods.
     */
    private CachePrefs() {
    }

    /**
     * @return true when tracks may be downloaded to the cache and their downloads deleted
     */
    static boolean canDownload() {
        return DOWNLOAD;
    }

    /**
     * @return true when a downloaded track is played from its file rather than from its address
     */
    static boolean isOfflinePlaybackEnabled() {
        return OFFLINE_PLAYBACK;
    }

    /**
     * @return true when the network may be used for the cache, so queued downloads are sent again
     */
    static boolean isNetworkStreamingEnabled() {
        return NETWORK_STREAMING;
    }
}
