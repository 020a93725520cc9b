/*
 * Connects a StreamInfoTask's LoadListener callbacks to an Audio540958 activity for one
 * live-stream item; both are final fields set in the constructor. On success, the stats and the
 * item go to showStreamStats. On failure, nothing is shown here, and at most the server's page is
 * recorded in lastBadHtml.
 */
package com.miritix.bobmarley;

/**
 * Listener for one item. Stats go to the activity for that item; on error the HTML is kept only
 * for ERROR_HTTP_STATUS and ERROR_NOT_STATUS_PAGE, and other codes leave lastBadHtml unchanged.
 */
final class Audio540958_StreamStatsListener implements StreamInfoTask.LoadListener
{
    final Audio540958 activity;
    final AudioItem item;

    Audio540958_StreamStatsListener(Audio540958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param listenerStats the stream listener stats
     */
    @Override
    public final void onStats(final ListenerStats listenerStats)
    {
        // The item comes from the constructor, not from the stats, so the title shown is the one
        // for the row that was picked.
        activity.showStreamStats(item, listenerStats);
    }

    /**
     * @param html the HTML returned by the server
     * @param errorCode the error code
     */
    @Override
    public final void onError(final String html, final int errorCode)
    {
        // Keep the HTML when the server sent a page
        if(errorCode == StreamInfoTask.ERROR_HTTP_STATUS
            || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            activity.lastBadHtml = html;
    }
}
