package com.miritix.bobmarley;

/**
 * Shows track info without looked-up data: artist, album and year are left empty and only the
 * item's title and description are used.
 */
final class Audio540958$18 implements Runnable
{
    final Audio540958 activity;
    final AudioItem item;

    Audio540958$18(Audio540958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetCurrentTrackInfo();
        // The listener is unregistered before the fields are filled here.
        activity.unregisterTrackInfoListener();

        activity.trackInfoTitle = item.title;

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.mergeInAVinfo();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
