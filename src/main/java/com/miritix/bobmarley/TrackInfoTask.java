package com.miritix.bobmarley;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details. (Skeleton: the track-info issue gives it its
 * behaviour.)
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    interface MetadataCallback {
        void onMetadataReceived(String title, String artist, String album, String year);
    }
}
