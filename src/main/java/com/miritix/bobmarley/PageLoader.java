/*
 * Opens an HttpURLConnection, reads the whole body as UTF-8 and reports to the listener exactly
 * once. A 2xx answer goes to onLoaded. Any other status goes to onError with the error body and
 * ERROR_HTTP_STATUS. An IOException goes to onError with null and ERROR_NO_ANSWER. In the two
 * status cases the connection is closed before the listener is called; in the exception case it is
 * closed after.
 */
package com.miritix.bobmarley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page over HTTP, on the calling thread (a task's background thread, never the UI
 * thread).
 */
final class PageLoader {
    interface LoadListener {
        /**
         * @param html the page, sent with a success status
         */
        void onLoaded(HtmlPage html);

        /**
         * @param responseText the page sent with an error status, or null when there was no answer
         * @param errorCode StreamInfoTask.ERROR_HTTP_STATUS or StreamInfoTask.ERROR_NO_ANSWER
         */
        void onError(String responseText, int errorCode);
    }

    private PageLoader() {
    }

    /**
     * Fetches the page at address and reports it to listener before returning.
     */
    static void load(String address, LoadListener listener) {
        // Both variables are set in the try, and the catch returns, so they are always assigned
        // when they are used below.
        int status;
        String text;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // SHOUTcast v1 servers send their pages only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            status = connection.getResponseCode();
            // For example, a 404 body is read from the error stream. That stream is null when
            // there is no body, which gives an empty text.
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream()
                    : connection.getErrorStream();
            text = in != null ? read(in) : "";
        } catch (IOException e) {
            listener.onError(null, StreamInfoTask.ERROR_NO_ANSWER);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The same 2xx test as the choice of stream above, so the text always matches the callback
        // it is sent with.
        if (status >= 200 && status < 300) {
            listener.onLoaded(new HtmlPage(text));
        } else {
            listener.onError(text, StreamInfoTask.ERROR_HTTP_STATUS);
        }
    }

    /**
     * Reads to the end of the stream and closes it even when a read throws. The bytes are decoded
     * as UTF-8 whatever charset the server names, and malformed bytes are replaced rather than
     * rejected.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
