/*
 * Hosts the shared lookup types: results travel as Object so tag arrays and stream statistics can
 * share one AsyncTask base. TagTask does all the work for tag lookups; a subclass only points the
 * retriever at its source through setDataSource, then doInBackground reads four tags into a String
 * array and onPostExecute hands them to its one callback.
 */
package com.miritix.bobmarley;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's details for the track-info dialog: the tags of a track
 * (AssetInfoTask, RemoteInfoTask) or a live stream's listener statistics (StreamInfoTask). The
 * screens keep the running lookup, so the progress dialog's cancel and onDestroy can stop it with
 * cancel(true); a cancelled lookup reports nothing. Results are reported on the UI thread.
 *
 * @param <P> what the lookup reads: an asset's file descriptor or an address
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Receives the tags read from a track. A tag the track lacks is null, and so is every tag
     * when the track could not be read.
     */
    interface MetadataCallback {
        void onMetadataReceived(String title, String artist, String album, String year);
    }

    /**
     * Reads a track's title, artist, album and year with MediaMetadataRetriever, and reports them
     * to the callback it was given. A track that can't be read reports too, without tags, so the
     * progress dialog still closes.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P> {
        /**
         * Either may be null; onPostExecute uses metadataCallback when it is set and ignores
         * trackInfoCallback then.
         */
        private final MetadataCallback metadataCallback;
        private final TrackInfoCallback trackInfoCallback;

        TagTask(MetadataCallback metadataCallback, TrackInfoCallback trackInfoCallback) {
            this.metadataCallback = metadataCallback;
            this.trackInfoCallback = trackInfoCallback;
        }

        /**
         * Gives the retriever the track to read.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        /**
         * @return title, artist, album and year, or null when the track could not be read
         */
        @Override
        protected Object doInBackground(P... sources) {
            // A new retriever for every run, as doInBackground reads one source.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                // The order title, artist, album, year is what onPostExecute indexes as 0 to 3.
                return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (IOException | RuntimeException e) {
                // The retriever throws a RuntimeException for a track it can't open or decode.
                return null;
            } finally {
                try {
                    // In finally, so the retriever is released after a failed read as well as a
                    // successful one.
                    retriever.release();
                } catch (IOException e) {
                    // Nothing more to release.
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A failed read becomes four nulls, so MetadataCallback is still called, with every
            // tag null.
            String[] tags = result != null ? (String[]) result : new String[4];
            if (metadataCallback != null) {
                metadataCallback.onMetadataReceived(tags[0], tags[1], tags[2], tags[3]);
            } else if (trackInfoCallback != null) {
                // TrackInfoCallback gets null rather than an empty TrackInfo on failure, and the
                // title is dropped as TrackInfo has no field for it.
                TrackInfo info = null;
                if (result != null) {
                    info = new TrackInfo();
                    info.artist = tags[1];
                    info.album = tags[2];
                    info.year = tags[3];
                }
                trackInfoCallback.onTrackInfo(info);
            }
        }
    }
}
