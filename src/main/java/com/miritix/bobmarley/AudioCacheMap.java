package com.miritix.bobmarley;

/**
 * The entries of one cache file. (Skeleton: the downloads issue gives it its behaviour.)
 */
final class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String uri, String filepath, boolean succeeded);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    CacheLoader.StatusListener statusListener;
    DeleteCallback deleteCallback;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void mergeFrom(AudioCacheMap source) {
    }

    String getDirectory() {
        return "";
    }

    CacheItem getCacheItem(String key) {
        return CacheItem.empty();
    }

    boolean contains(String key) {
        return false;
    }

    boolean isReady(String key) {
        return false;
    }

    String getFilePath(String key) {
        return "";
    }

    String getTempPath(String key) {
        return "";
    }

    String newTempPath(String key) {
        return "";
    }

    void setTempPath(String key, String path) {
    }

    void setProgress(String key, int progress) {
    }

    void setProgressState(String key, int progress, CacheItem.CacheState state) {
    }

    void setState(String key, CacheItem.CacheState state) {
    }

    CacheItem.CacheState getState(String key) {
        return CacheItem.CacheState.NONE;
    }

    void setDownloaded(String key, boolean downloaded) {
    }

    void setPosition(String key, int position) {
    }
}
