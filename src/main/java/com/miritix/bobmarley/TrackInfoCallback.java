package com.miritix.bobmarley;

/**
 * Receives the tags read from a track, or null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo data);
}
