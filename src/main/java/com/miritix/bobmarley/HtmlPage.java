package com.miritix.bobmarley;

/**
 * A page fetched over HTTP. (Skeleton: the track-info issue gives it its behaviour.)
 */
final class HtmlPage {
    final String text;

    HtmlPage(String text) {
        this.text = text;
    }
}
