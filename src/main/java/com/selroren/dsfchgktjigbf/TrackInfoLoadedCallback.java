package com.selroren.dsfchgktjigbf;

/**
 * Shows the track info dialog once stream info arrives. A null result still shows the dialog, with
 * blank artist, album and year.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio288488 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio288488 theOwner, AudioItem singleItem) {
		owner = theOwner;
		item = singleItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo streamInfo) {
		// 3 is the info progress dialog
		owner.removeDialog(3);
		// Clears the pending task first.
		owner.clearTrackInfoToDisplay();
		
		owner.trackInfoTitle = item.title;
		if (streamInfo != null) {
			owner.trackInfoArtist = streamInfo.artist; 
			owner.trackInfoAlbum = streamInfo.album; 
			owner.trackInfoYear = streamInfo.year;
		}
		else {
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the dialog's scroll position.
		owner.setStreamTypeFromArtistOrAlbum();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoRequest();
		// 2 is the track info dialog
		owner.showDialog(2);
	}
}
