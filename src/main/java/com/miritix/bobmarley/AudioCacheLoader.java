/*
 * Loads a saved cache map from the app's private files on an IntentService worker, hands it to
 * AudioCacheService, and reports the outcome by a local broadcast whose action ends in the result
 * name. The static read is also used by AudioCacheUpdater to get a map that is not registered.
 * MERGE_AND_DELETE comes back exactly as the request sent it, so the receiver can act on its own
 * flag.
 */
package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private cache file named by the FILENAME extra, registers its map under that
 * name with AudioCacheService.registerCache, then broadcasts LOADED. FILE_NOT_FOUND when there is
 * no such file, ERROR when it can't be read, CANCELLED when no name is given. Each broadcast
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
        String result;
        // An empty or missing name skips reading, and the broadcast then carries that same
        // FILENAME.
        if (cacheFilename == null || cacheFilename.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // registerCache runs only when read returns, so a failed read never calls it.
                AudioCacheService.registerCache(cacheFilename, read(this, cacheFilename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // For example, a loaded file gives the action
        // com.miritix.bobmarley.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.miritix.bobmarley.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.bobmarley.extra.FILENAME", cacheFilename);
        broadcast.putExtra("com.miritix.bobmarley.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.miritix.bobmarley.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @return the map AudioCacheSaver.write wrote to the private file of that name
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String cacheFilename) throws IOException, JSONException {
        // The whole file is gathered in memory before parsing, because fromJson needs the complete
        // text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(cacheFilename))) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, so the loop copies every chunk, whatever its
            // size, until then.
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // The bytes are decoded as UTF-8, the same encoding AudioCacheSaver.write uses for toJson.
        return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}
