/*
 * Fills the owner's track-info fields once track lookup returns, taking title and description from
 * the item and artist, album and year from the result. It then applies them and swaps dialog 3 for
 * dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288577TrackInfoCallback implements TrackInfoCallback {

	final Audio288577 owner;
	final AudioItem item;

	Audio288577TrackInfoCallback(Audio288577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2, just with artist, album and year blank.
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
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the display is refreshed after the fields are set and applied, just before the
		// dialog opens.
		owner.refreshTrackInfoDisplay();
		owner.showDialog(2);
	}
}
