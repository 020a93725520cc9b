/*
 * Runnable that shows an Audio540958 track-info dialog for an item whose tags cannot be read. It
 * fills the activity's fields straight from the item. Before filling, it closes the progress
 * dialog, clears the old values and drops the pending lookup.
 */
package com.miritix.bobmarley;

/**
 * Shows track info without looked-up data: artist, album and year are left empty and only the
 * item's title and description are used.
 */
final class Audio540958_ShowInfoWithoutTags implements Runnable
{
    final Audio540958 activity;
    final AudioItem item;

    Audio540958_ShowInfoWithoutTags(Audio540958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio540958.DIALOG_GETTING_TRACK_INFO);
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

        // Set before showDialog, so the flag is already true while the dialog is up.
        activity.showingTrackInfo = true;

        activity.showDialog(Audio540958.DIALOG_TRACK_INFO);
    }
}
