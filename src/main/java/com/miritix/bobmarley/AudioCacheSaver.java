/*
 * Saves one registered cache map to the app's private files from an IntentService running as a
 * foreground service with an ongoing notification. It reports SAVED, CANCELLED or ERROR by a local
 * broadcast carrying FILENAME. AudioCacheUpdater reuses both write and newNotification.
 */
package com.miritix.bobmarley;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under the FILENAME extra (AudioCacheService.getCache) to the
 * app's private file of that name, and broadcasts SAVED, or CANCELLED when no map is registered
 * under the name, or ERROR when the file could not be written. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from the 3 that AudioCacheUpdater uses, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled. IntentService stops the
        // service once its queue is empty.
        startForeground(NOTIFICATION_ID, newNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
        // When no map is registered under the name, the file is left untouched and CANCELLED is
        // sent.
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                write(this, cacheFilename, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.miritix.bobmarley.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.bobmarley.extra.FILENAME", cacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the private file of that name, through a temporary file renamed over it,
     * so a reader never finds half a file.
     */
    static void write(Context context, String cacheFilename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(cacheFilename);
        // The temp name is the target name plus .tmp in the same directory, so the rename stays
        // within one directory.
        File temp = context.getFileStreamPath(cacheFilename + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        }
        // On a failed rename the temp file is removed, so no stray .tmp remains, and
        // onHandleIntent turns the IOException into ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * @return the notification the cache's foreground helpers show, on AudioCacheService's
     * channel
     */
    static Notification newNotification(Context context) {
        // The notification is ongoing and shows no time, because it only marks that a save or
        // update is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
