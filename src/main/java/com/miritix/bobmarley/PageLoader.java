package com.miritix.bobmarley;

/**
 * Fetches a page over HTTP. (Skeleton: the track-info issue gives it its behaviour.)
 */
final class PageLoader {
    interface LoadListener {
        void onLoaded(HtmlPage html);

        void onError(String responseText, int errorCode);
    }
}
