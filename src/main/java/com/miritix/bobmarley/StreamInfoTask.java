/*
 * Turns a stream address into its server's status page address, loads that page through PageLoader
 * and parses it with ListenerStats.parse, all in doInBackground. Failures are recorded in the html
 * and errorCode fields, which onPostExecute reads back on the UI thread. It then reports to
 * whichever listener the chosen constructor stored.
 */
package com.miritix.bobmarley;

import android.net.Uri;

/**
 * Reads a live stream's listener statistics from the SHOUTcast v1 status page, /7.html, of the
 * server that serves the stream, and reports them on the UI thread to whichever of its listener
 * types it was given.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    /** The server sent a page, but it is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or sent no answer, so there is no page. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error status; its page is the one sent with it. */
    static final int ERROR_HTTP_STATUS = -3;

    interface Callback {
        /**
         * @param html a page the server sent that holds no statistics (ERROR_NOT_STATUS_PAGE or
         *     ERROR_HTTP_STATUS); called before onStatsReceived
         */
        void onHtmlCaptured(String html);

        /**
         * @param stats the statistics, or null when they could not be read
         */
        void onStatsReceived(ListenerStats stats);
    }

    interface Listener {
        /**
         * @param stats the statistics, or null when the request failed
         */
        void onStatsLoaded(ListenerStats stats);
    }

    interface LoadListener {
        void onStats(ListenerStats stats);

        /**
         * Called instead of onStats.
         *
         * @param html the page the server sent (null for ERROR_NO_ANSWER)
         * @param errorCode ERROR_NOT_STATUS_PAGE, ERROR_NO_ANSWER or ERROR_HTTP_STATUS
         */
        void onError(String html, int errorCode);
    }

    private final Callback callback;
    private final Listener listener;
    private final LoadListener loadListener;
    /** Set by doInBackground when it read no statistics. */
    private int errorCode;
    /**
     * Page text stored with a failure; onPostExecute passes it to onHtmlCaptured only when it is
     * not null.
     */
    private String html;

    StreamInfoTask(Callback callback) {
        this(callback, null, null);
    }

    StreamInfoTask(Listener listener) {
        this(null, listener, null);
    }

    StreamInfoTask(LoadListener listener) {
        this(null, null, listener);
    }

    /**
     * onPostExecute tests the fields in the order callback, listener, loadListener, so only the
     * first non-null one ever hears of the result.
     */
    private StreamInfoTask(Callback callback, Listener listener, LoadListener loadListener) {
        this.callback = callback;
        this.listener = listener;
        this.loadListener = loadListener;
    }

    /**
     * @return the address of the status page of the server at streamUrl: http://host:port/7.html
     */
    static String statusPageUrl(String streamUrl) {
        // encodedPath replaces the whole path, and the query and fragment are dropped while
        // scheme, host and port stay: a stream at path /live with a query becomes the same
        // server's /7.html with none.
        return Uri.parse(streamUrl).buildUpon().encodedPath("/7.html").encodedQuery(null)
                .fragment(null).build().toString();
    }

    /**
     * @return the statistics, or null when there are none
     */
    @Override
    protected Object doInBackground(String... streamUrls) {
        // A one-element array, since the anonymous listener cannot assign a local; it is read as
        // soon as load returns, so only what the listener set by then counts.
        final ListenerStats[] stats = new ListenerStats[1];
        PageLoader.load(statusPageUrl(streamUrls[0]), new PageLoader.LoadListener() {
            @Override
            public void onLoaded(HtmlPage page) {
                stats[0] = ListenerStats.parse(page.text);
                if (stats[0] == null) {
                    // A page that ListenerStats.parse rejects goes through the same onError as a
                    // loader failure, so html and errorCode are recorded the same way for both.
                    onError(page.text, ERROR_NOT_STATUS_PAGE);
                }
            }

            @Override
            public void onError(String responseText, int code) {
                html = responseText;
                errorCode = code;
            }
        });
        return stats[0];
    }

    @Override
    protected void onPostExecute(Object result) {
        // Callback and Listener receive null stats on failure, while LoadListener gets onError
        // instead.
        ListenerStats stats = (ListenerStats) result;
        if (callback != null) {
            if (html != null) {
                callback.onHtmlCaptured(html);
            }
            callback.onStatsReceived(stats);
        } else if (listener != null) {
            listener.onStatsLoaded(stats);
        } else if (stats != null) {
            loadListener.onStats(stats);
        } else {
            loadListener.onError(html, errorCode);
        }
    }
}
