package com.miritix.bobmarley;

/**
 * Reads a live stream's listener statistics. (Skeleton: the track-info issue gives it its
 * behaviour.)
 */
class StreamInfoTask extends TrackInfoTask<String> {
    interface Callback {
        void onHtmlCaptured(String html);

        void onStatsReceived(ListenerStats stats);
    }

    interface Listener {
        void onStatsLoaded(ListenerStats stats);
    }

    interface LoadListener {
        void onStats(ListenerStats stats);

        void onError(String html, int errorCode);
    }

    StreamInfoTask(Callback callback) {
    }

    StreamInfoTask(Listener listener) {
    }

    StreamInfoTask(LoadListener listener) {
    }

    @Override
    protected Object doInBackground(String... uris) {
        return null;
    }
}
