package com.miritix.bobmarley;

/**
 * Access to the download cache of the current cache file.
 */
interface CacheLoader {
    /**
     * Told of every change of an item's state, downloaded flag or stored position, with its state.
     * The map knows no file name, so cacheFilename is the key of the item that changed.
     */
    interface StatusListener {
        void onStatusChanged(String cacheFilename, CacheItem.CacheState status);
    }

    void setCurrentFile(String cacheFilename);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean contains(String key);

    boolean isReady(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    void setProgress(String key, int progress);

    void setProgressState(String key, int progress, CacheItem.CacheState state);

    void setState(String key, CacheItem.CacheState state);

    void setDownloaded(String key, boolean downloaded);
}
