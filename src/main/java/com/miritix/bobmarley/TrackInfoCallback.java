/*
 * TagTask calls this only when it was given no MetadataCallback.
 */
package com.miritix.bobmarley;

/**
 * Receives the tags read from a track (AssetInfoTask, RemoteInfoTask), or null when the track
 * could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo data);
}
