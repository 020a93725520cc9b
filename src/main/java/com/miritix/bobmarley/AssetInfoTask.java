package com.miritix.bobmarley;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a track stored with the app. (Skeleton: the track-info issue gives it its
 * behaviour.)
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(MetadataCallback callback) {
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
