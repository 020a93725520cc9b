package com.miritix.bobmarley;

/**
 * Fills the activity's track info fields from the result, or with empty strings when data is null,
 * then shows dialog 2.
 */
final class Audio540981$17 implements TrackInfoCallback
{
  final Audio540981 activity;
  final AudioItem item;

  Audio540981$17(Audio540981 activity, AudioItem item)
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
    activity.removeDialog(3);
    // Reset first, so no field from the previous track remains.
    activity.resetCurrentTrackInfo();

    activity.trackInfoTitle = item.title;

    if(data != null) {
      activity.trackInfoArtist = data.artist;
      activity.trackInfoAlbum = data.album;
      activity.trackInfoYear = data.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // Runs after all fields are set, so the merge sees this item's values.
    activity.mergeInAVinfo();

    activity.showingTrackInfo = true;

    activity.unregisterTrackInfoListener();

    activity.showDialog(2);
  }
}
