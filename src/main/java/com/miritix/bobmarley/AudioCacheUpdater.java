/*
 * Applies one finished download to a named cache map and saves it with AudioCacheSaver.write, from
 * an IntentService running as a foreground service, then reports by local broadcast. It takes the
 * map from AudioCacheService, else from AudioCacheLoader.read, else a new empty one, so an update
 * works whether the file is loaded, only on disk, or absent. The PATH, AUTOPLAY and
 * AUTOPLAY_INTENT extras pass through unchanged to the receiver of SAVED.
 */
package com.miritix.bobmarley;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one.
 * SET_DOWNLOADED marks KEY downloaded in the map of the AUDIO_CACHE_FILENAME extra (the one
 * registered under that name, else the one in its file, else a new one) and saves that file.
 * PATH is the map's own file path for KEY, as every map names a key's file alike. It broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, ERROR with KEY when the file could not be
 * read or written, CANCELLED with KEY when the request names no file or key. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.newNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.miritix.bobmarley.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.bobmarley.extra.KEY");
        // The action is set only at the end, once the result is known, while KEY goes on every
        // outcome.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.bobmarley.extra.KEY", key);
        String result = "CANCELLED";
        if (cacheFilename != null && cacheFilename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
                if (cache == null) {
                    try {
                        // Reading the file does not register the map, so this change reaches only
                        // the saved file and not AudioCacheService.
                        cache = AudioCacheLoader.read(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: a new map with the default capacity
                        // starts the file.
                        cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                // Both the flag and the state are set, because toJson saves each of them. Each
                // setter goes through changed, so a registered map's listener may hear of both.
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                // For a registered map this saves the same in-memory object that AudioCacheService
                // holds, so the file and memory agree.
                AudioCacheSaver.write(this, cacheFilename, cache);
                broadcast.putExtra("com.miritix.bobmarley.extra.PATH",
                        intent.getStringExtra("com.miritix.bobmarley.extra.PATH"));
                broadcast.putExtra("com.miritix.bobmarley.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.miritix.bobmarley.extra.AUTOPLAY", false));
                broadcast.putExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT"));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // An ERROR broadcast carries only KEY, because the other extras are added after
                // the write succeeds.
                result = "ERROR";
            }
        }
        broadcast.setAction("com.miritix.bobmarley.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
