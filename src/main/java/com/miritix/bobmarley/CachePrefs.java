package com.miritix.bobmarley;

/**
 * The app's download cache settings. (Skeleton: the downloads issue gives it its behaviour.)
 */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean canDownload() {
        return true;
    }

    static boolean isOfflinePlaybackEnabled() {
        return true;
    }

    static boolean isNetworkStreamingEnabled() {
        return true;
    }
}
