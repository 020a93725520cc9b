/*
 * Tag reader for tracks bundled as assets. It fits an AssetFileDescriptor into TagTask by handing
 * the retriever the descriptor's file, start offset and length. Each constructor fills one of the
 * two callback slots and leaves the other null.
 */
package com.miritix.bobmarley;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored with the app, from its asset's file descriptor, which it
 * closes. openFd, which gives the descriptor, needs the asset to be stored uncompressed.
 */
class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {
    AssetInfoTask(MetadataCallback callback) {
        super(callback, null);
    }

    AssetInfoTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file)
            throws IOException {
        // The offset and length are needed because openFd's descriptor points into a larger file,
        // not at the track alone. The finally closes the descriptor even when setDataSource
        // throws.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
        } finally {
            file.close();
        }
    }
}
