/*
 * TrackInfoCallback that turns a tag lookup's result into the Audio540958 track-info dialog for
 * the item it was built with. The title and description always come from the item. Only artist,
 * album and year come from the data, and the shoutcast field is always empty on this path.
 */
package com.miritix.bobmarley;

/**
 * Fills the activity's track info fields from the lookup result, or with empty strings when data
 * is null, then shows dialog 2.
 */
final class Audio540958_TrackTagsCallback implements TrackInfoCallback
{
    final Audio540958 activity;
    final AudioItem item;

    Audio540958_TrackTagsCallback(Audio540958 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param data the track info returned to the callback, or null
     */
    @Override
    public final void onTrackInfo(final TrackInfo data)
    {
        activity.removeDialog(Audio540958.DIALOG_GETTING_TRACK_INFO);
        // Reset before filling, so no field from a previously shown track survives.
        activity.resetCurrentTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null result still leads to a dialog, showing the item's own title and description.
        if(data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast= "";
        activity.trackInfoDescription = item.description;

        // Runs only after every field is set, so the merge sees this item's values.
        activity.mergeInAVinfo();

        // Set before showDialog, so the flag is true once the dialog appears.
        activity.showingTrackInfo = true;

        // Unregistered after the fields are filled and before the dialog is shown.
        activity.unregisterTrackInfoListener();

        activity.showDialog(Audio540958.DIALOG_TRACK_INFO);
    }
}
