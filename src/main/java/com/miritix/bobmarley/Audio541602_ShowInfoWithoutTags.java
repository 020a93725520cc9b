/*
 * Closes dialog 3, clears and redraws the owner's track info, then fills it from the item with
 * blank artist, album, year and shoutcast fields and shows dialog 2. It works only through the
 * owner's fields and Audio541602's static helpers.
 */
package com.miritix.bobmarley;

final class Audio541602_ShowInfoWithoutTags implements Runnable {
	final Audio541602 owner;
	final AudioItem item;

	Audio541602_ShowInfoWithoutTags(Audio541602 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the track-info path with empty artist, album and year. Here the view is
		// refreshed right after the reset, before the new fields are set.
		owner.removeDialog(3);
		Audio541602.resetTrackInfoState(owner);
		Audio541602.refreshTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after all six fields are assigned, so it works from this item's values.
		Audio541602.loadTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
