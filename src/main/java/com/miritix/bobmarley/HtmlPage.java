/*
 * Holds the body text of a fetched page, which LoadListener.onLoaded receives.
 */
package com.miritix.bobmarley;

/**
 * A page fetched over HTTP by PageLoader.
 */
final class HtmlPage {
    final String text;

    HtmlPage(String text) {
        this.text = text;
    }
}
