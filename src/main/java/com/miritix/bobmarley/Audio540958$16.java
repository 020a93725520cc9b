package com.miritix.bobmarley;

/**
 * Listener for one item. Stats go to the activity for that item; on error the HTML is kept only
 * for codes -3 and -1, and other codes leave lastBadHtml unchanged.
 */
final class Audio540958$16 implements StreamInfoTask.LoadListener
{
    final Audio540958 activity;
    final AudioItem item;

    Audio540958$16(Audio540958 activity, AudioItem item)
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
        activity.showStreamStats(item, listenerStats);
    }

    /**
     * @param html the HTML returned by the server
     * @param errorCode the error code
     */
    @Override
    public final void onError(final String html, final int errorCode)
    {
        // Keep the HTML for error codes -3 and -1
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }
}
