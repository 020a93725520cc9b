package com.miritix.bobmarley;

/**
 * A track's entry in the download cache. (Skeleton: the downloads issue gives it its behaviour.)
 */
final class CacheItem {
    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    boolean downloaded;
    String fileName;
    int position;
    CacheState state = CacheState.NONE;

    static CacheItem empty() {
        return new CacheItem();
    }
}
