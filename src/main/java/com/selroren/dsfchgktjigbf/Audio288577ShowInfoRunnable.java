/*
 * Removes dialog 3, then refills the owner's track-info fields from the item alone, with title and
 * description from the item and artist, album, year and shoutcast blank, applies them to the views
 * and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288577ShowInfoRunnable implements Runnable {

	final Audio288577 owner;
	final AudioItem item;

	Audio288577ShowInfoRunnable(Audio288577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike Audio288577TrackInfoCallback, the display is refreshed before the fields are set.
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
