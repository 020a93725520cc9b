package com.miritix.bobmarley;

/**
 * Shows the item's title and description with artist, album and year left empty.
 */
final class Audio540981$18 implements Runnable
{
  final Audio540981 activity;
  final AudioItem item;

  Audio540981$18(Audio540981 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetCurrentTrackInfo();
    // Unregistered before the fields are filled.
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
