/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and sound type; setSound checks them; openTrack picks the source stream; addToMediaStore
 * creates the destination row. The bytes are copied into that row before it becomes the default
 * sound. Any IOException or RuntimeException along the way is logged and reported as ERROR, so
 * each intent sends exactly one broadcast.
 */
package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track is copied into the public
 * Ringtones, Notifications or Alarms folder, from the app's assets, from the download cache when
 * the file is there, or from its remote address; it is then entered in the MediaStore and made the
 * default sound of its type. The outcome is sent as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = "com.miritix.bobmarley.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.miritix.bobmarley.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.miritix.bobmarley.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.miritix.bobmarley.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.miritix.bobmarley.SetRingtoneService.ERROR";

    /** The download cache file the screens use. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every failure path, so any problem is reported as ERROR.
        boolean set = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A live stream never ends, so it is never copied.
            if (item != null && !item.type.isLiveStream()) {
                // A missing type extra gives -1, which getDirectoryName rejects.
                set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "The sound could not be set", e);
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Local broadcasts are matched against intent filters, and an activity-style filter
        // expects the DEFAULT category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * @return false when the type is not one of the three sound types or the uri names no file
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directoryName = getDirectoryName(type);
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // Checked before any stream is opened, so a rejected request has nothing to close.
        if (directoryName == null || fileName == null || fileName.length() == 0) {
            return false;
        }
        // The source is opened before the MediaStore row is added, so an unreadable track leaves
        // no empty row behind.
        InputStream in = openTrack(item, folder);
        try {
            Uri soundUri = addToMediaStore(fileName, directoryName, item.title, type);
            if (soundUri == null) {
                return false;
            }
            OutputStream out = getContentResolver().openOutputStream(soundUri);
            try {
                copy(in, out);
            } catch (IOException e) {
                // Removes the half-written row so no broken sound stays listed, then rethrows so
                // the outcome is ERROR.
                getContentResolver().delete(soundUri, null, null);
                throw e;
            } finally {
                out.close();
            }
            // Needs permission to write system settings; without it this throws a
            // SecurityException, which onHandleIntent catches and reports as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            return true;
        } finally {
            in.close();
        }
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * An asset is read from the playlist's audio folder; any other track from its downloaded file
     * when the cache holds one, else from its remote address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder uses the uri itself as the asset path; folder "audio" and
            // uri "a.mp3" give "audio/a.mp3".
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.getCacheItem(item.uri).downloaded) {
            File downloaded = new File(cache.getFilePath(item.uri));
            // The cache may record a download whose file no longer exists; that case falls through
            // to the network.
            if (downloaded.exists()) {
                return new FileInputStream(downloaded);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Adds the file's row, flagged as a sound of the type, to the MediaStore. Before Android 10
     * the row names the file in the public folder of the type; from Android 10 the MediaStore
     * refuses a given path and places the file in that folder itself.
     *
     * @return the row's address, which is opened to write the file; null when it was not added
     */
    private Uri addToMediaStore(String fileName, String directoryName, String title, int type) {
        // "Song.MP3" gives "mp3". A name with no dot makes lastIndexOf return -1, so the whole
        // name becomes the extension, and an unknown type falls back to audio/mpeg.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // setSound already rejected any other type through getDirectoryName, so the last branch
        // means TYPE_ALARM.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        values.put(flag, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // Creates the public folder if it isn't there yet, since the row's DATA path points
            // into it.
            directory.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(directory, fileName).getAbsolutePath());
        }
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
