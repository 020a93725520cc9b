/*
 * Holds one cache file's per-track entries in an access-ordered LinkedHashMap under the map's own
 * lock, and keeps it within capacity by evicting the least recently used entries. Every setter
 * follows one pattern: it changes the entry inside the lock, then calls changed outside it, which
 * deletes evicted files and notifies the listeners. toJson and fromJson convert the map to and
 * from the text that AudioCacheSaver and AudioCacheLoader store. fileNameOf derives each
 * download's file name by hashing the key.
 */
package com.miritix.bobmarley;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's address. It holds at most capacity entries:
 * adding one more evicts the entry used longest ago, deletes its file and tells deleteCallback.
 * Every change of an entry's state, downloaded flag or position is told to statusListener, with
 * the entry's key and its state. All methods may be called from any thread.
 *
 * The download files live in one directory for all maps, set once with setDirectory, which
 * AudioCacheService does from the app's private files directory ("audio_cache" under getFilesDir,
 * which the system does not clear as it may clear the cache directory). A file's name comes from
 * its key alone, so every map names the same file for the same track.
 */
final class AudioCacheMap {
    /**
     * succeeded is false when the file existed but File.delete could not remove it.
     */
    interface DeleteCallback {
        void onDelete(String uri, String filepath, boolean succeeded);
    }

    /**
     * With capacity 0, trim removes every entry the map gains, so it never keeps one.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Volatile, so a path that setDirectory sets on one thread is seen by the others.
     */
    private static volatile String directory = "";

    /**
     * changed reads each callback once into a local, so either can be swapped or cleared from any
     * thread without the lock.
     */
    volatile CacheLoader.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    /**
     * The number of entries kept after each trim; it is fixed for the map's lifetime.
     */
    private final int capacity;
    /** In access order, so the first entry is the one used longest ago. Guarded by this. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /** Entries taken out by eviction whose files are still to be deleted. Guarded by this. */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    /**
     * @return a name unique to the key: the hex SHA-1 of the key with the extension of its
     * address, e.g. "3f2a…9c.wav"
     */
    static String fileNameOf(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, so the name starts with 40 lowercase hex digits.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    /**
     * Adds this map's entries over those of source: for a key both hold, source's entry wins, as
     * it is the one in use while this map was loading.
     */
    void mergeFrom(AudioCacheMap source) {
        // entries() copies source under source's lock before this lock is taken, so the two maps'
        // locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = source.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // put on an existing key replaces its item and moves it to the newest end. trim
                // after each put evicts this map's own oldest entries first, and earlier source
                // entries too once source alone exceeds capacity.
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
        // Every merged key is reported with true, so the listener hears of each one even where
        // nothing differed. The first call also deletes the files of all entries that trim
        // evicted.
        for (Map.Entry<String, CacheItem> entry : entries) {
            changed(entry.getKey(), true);
        }
    }

    String getDirectory() {
        return directory;
    }

    /**
     * @return a copy of the key's entry, or an empty item when there is none
     */
    synchronized CacheItem getCacheItem(String key) {
        // Returning a new CacheItem rather than the stored one keeps the caller's changes off the
        // map.
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * containsKey does not count as a use, so it leaves the eviction order alone.
     */
    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return true while the key's download is there to be played (its downloaded flag)
     */
    synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * @return the path of the key's download file, whether or not the file exists
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Without an entry the name comes from fileNameOf, the same name that entry() would give
        // it, so the path is the same before and after the entry exists.
        return new File(directory, item != null ? item.fileName : fileNameOf(key)).getPath();
    }

    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /**
     * @return the file FileDownloader writes the key's download to before renaming it to the
     * file path: that path with ".part" added
     */
    String newTempPath(String key) {
        // getFilePath takes the lock itself, so this method needs none.
        return getFilePath(key) + ".part";
    }

    void setTempPath(String key, String path) {
        synchronized (this) {
            entry(key).tempPath = path;
        }
        // With false the listener is not told, but an eviction caused by creating the entry still
        // gets its file deleted here.
        changed(key, false);
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key, false);
    }

    void setProgressState(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            // The state is compared before it is assigned, so only a real state change is
            // reported, and a progress change alone never is.
            changed = item.state != state;
            item.state = state;
        }
        changed(key, changed);
    }

    /**
     * Creates the entry when the key has none.
     */
    void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        changed(key, changed);
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setDownloaded(String key, boolean downloaded) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
        }
        changed(key, changed);
    }

    /**
     * Stores the playback position of the key's track, in milliseconds.
     */
    void setPosition(String key, int position) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Only a differing value is reported, so saving the same position twice tells the
            // listener once.
            changed = item.position != position;
            item.position = position;
        }
        changed(key, changed);
    }

    /**
     * @return the entries, oldest use first, as a JSON array of objects holding key, fileName,
     * state, downloaded and position
     */
    String toJson() {
        JSONArray array = new JSONArray();
        try {
            // entries() copies under the lock, so the JSON is built without holding it. progress
            // and tempPath are not written.
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("position", item.position));
            }
        } catch (JSONException e) {
            // Rethrown unchecked, as toJson declares no exception.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * Reads what toJson wrote into a new map of the default capacity with no callbacks.
     *
     * @throws JSONException when the text is not such an array, or names an unknown state
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        JSONArray array = new JSONArray(json);
        // Entries are put in array order, which is the order toJson wrote them, so the
        // oldest-first access order survives a save and a load.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            try {
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            } catch (IllegalArgumentException e) {
                // An unknown name is reported as a JSONException, so callers handle one exception
                // type for bad text.
                throw new JSONException("Unknown state: " + object.getString("state"));
            }
            item.downloaded = object.getBoolean("downloaded");
            item.position = object.getInt("position");
            synchronized (map) {
                // No trim runs here, so a file with more entries than the default capacity loads
                // all of them until the next addition trims the map.
                map.items.put(object.getString("key"), item);
            }
        }
        return map;
    }

    /**
     * A snapshot of copies in access order; later changes to the map do not show in it.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return entries;
    }

    /** The caller holds the lock. */
    private CacheItem entry(String key) {
        // This get also marks the key as used, so every setter moves its key to the newest end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameOf(key);
            items.put(key, item);
            // The newly added entry is the newest one, so trim never evicts it unless capacity is
            // 0. Evicted files wait in evicted until the caller's changed runs.
            trim();
        }
        return item;
    }

    /** Moves the oldest entries past capacity to evicted. The caller holds the lock. */
    private void trim() {
        while (items.size() > capacity) {
            // The iterator's first entry is the eldest in access order.
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            evicted.add(eldest);
        }
    }

    /**
     * Deletes the files of evicted entries, telling deleteCallback of each file there was, then
     * tells statusListener of the change when there was one: a state, downloaded flag or position
     * (progress and temp path are not kept in the cache file, so they do not count). Called without the lock, so neither
     * callback runs while it is held.
     */
    private void changed(String key, boolean changed) {
        List<Map.Entry<String, CacheItem>> gone;
        synchronized (this) {
            // evicted is copied and cleared under the lock, so each evicted entry is handled by
            // exactly one changed call, even with concurrent callers.
            gone = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : gone) {
            File file = new File(directory, entry.getValue().fileName);
            // Only an existing file is deleted and reported; an evicted entry whose file was never
            // written produces no callback.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
        CacheLoader.StatusListener listener = statusListener;
        if (changed && listener != null) {
            // getState takes the lock again, so the listener gets the current state, which is NONE
            // when the key has since been evicted.
            listener.onStatusChanged(key, getState(key));
        }
    }
}
