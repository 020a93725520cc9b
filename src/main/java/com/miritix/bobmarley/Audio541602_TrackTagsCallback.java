/*
 * Shows the tags read for a track. It closes dialog 3, resets the owner's track info, sets title
 * and description from the item and artist, album and year from the result, then loads the fields,
 * redraws and shows dialog 2.
 */
package com.miritix.bobmarley;

final class Audio541602_TrackTagsCallback implements TrackInfoCallback {
	final Audio541602 owner;
	final AudioItem item;

	Audio541602_TrackTagsCallback(Audio541602 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio541602.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from an earlier track do not
		// remain. Dialog 3 is removed before dialog 2 is shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio541602.loadTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		// Unlike the path without tags, the view is refreshed here only after the fields are
		// loaded.
		Audio541602.refreshTrackInfoView(owner);
		owner.showDialog(2);
	}
}
