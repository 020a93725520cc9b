/*
 * Feeds a remote address to the shared tag reader. Each constructor fills one of TagTask's two
 * callback slots and leaves the other null, so a task reports through exactly one kind of
 * callback.
 */
package com.miritix.bobmarley;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
class RemoteInfoTask extends TrackInfoTask.TagTask<String> {
    RemoteInfoTask(MetadataCallback callback) {
        super(callback, null);
    }

    RemoteInfoTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Only this form takes a network address; the one without headers takes a file path.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
