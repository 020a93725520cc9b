/*
 * Plain holder filled by TagTask.onPostExecute; any field may be null.
 */
package com.miritix.bobmarley;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
