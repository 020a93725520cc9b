/*
 * Declares the keyed operations on the download cache. setCurrentFile chooses which cache file the
 * lookups and setters act on. getCacheItem reads an entry, and the setters change its progress,
 * state or downloaded flag.
 */
package com.miritix.bobmarley;

/**
 * Access to the download cache of the current cache file.
 */
interface CacheLoader {
    /**
     * Told of every change of an item's state, downloaded flag or stored position, with the key of
     * the item that changed and its state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setCurrentFile(String cacheFilename);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean contains(String key);

    boolean isReady(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    /**
     * Going by StatusListener, a change of progress alone is not among the changes it is told of.
     */
    void setProgress(String key, int progress);

    void setProgressState(String key, int progress, CacheItem.CacheState state);

    void setState(String key, CacheItem.CacheState state);

    void setDownloaded(String key, boolean downloaded);
}
