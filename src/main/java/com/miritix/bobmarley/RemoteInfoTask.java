package com.miritix.bobmarley;

/**
 * Reads the tags of a remote track. (Skeleton: the track-info issue gives it its behaviour.)
 */
class RemoteInfoTask extends TrackInfoTask<String> {
    RemoteInfoTask(MetadataCallback callback) {
    }

    @Override
    protected Object doInBackground(String... uris) {
        return null;
    }
}
