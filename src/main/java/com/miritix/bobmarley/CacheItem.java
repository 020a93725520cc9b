/*
 * Holds one track's cache record: whether its file is present, its file name, a state shared by
 * downloads and playback, the saved position and the byte progress. The copy constructor lets a
 * map hand out snapshots that callers may change without touching the stored entry.
 */
package com.miritix.bobmarley;

/**
 * A track's entry in the download cache. The map hands out copies, so a CacheItem read from it
 * does not change behind its reader.
 */
final class CacheItem {
    /**
     * Download states (QUEUED to ERROR, READY for a finished or deleted download that nothing
     * acts on now) and playback states (PLAYING, STREAMING, PAUSED, STOPPED) share one field.
     */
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

    /** True while the file of the download is there to be played. */
    boolean downloaded;
    /** The name of the download's file in the cache directory. */
    String fileName = "";
    CacheState state = CacheState.NONE;
    /** The stored playback position, in milliseconds. */
    int position;
    /** Bytes downloaded so far. */
    int progress;
    String tempPath = "";

    CacheItem() {
    }

    /**
     * Copies field by field; every field is a primitive, an enum or a String, so the copy shares
     * nothing mutable with item.
     */
    CacheItem(CacheItem item) {
        downloaded = item.downloaded;
        fileName = item.fileName;
        state = item.state;
        position = item.position;
        progress = item.progress;
        tempPath = item.tempPath;
    }

    /**
     * @return a new item with no download, state NONE and position 0
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
