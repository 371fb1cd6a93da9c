package com.selroren.dsfchgktjigbf;

/**
 * Shows the track info dialog with only the item's own title and description, and all stream
 * fields blank.
 */
final class TrackInfoReadyTask implements Runnable {
	final Audio288488 owner;
	final AudioItem item;
	
	TrackInfoReadyTask(Audio288488 theOwner, AudioItem singleItem) {
		owner = theOwner;
		item = singleItem;
	}
	@Override
	public final void run() {
		// 3 is the info progress dialog
		owner.removeDialog(3);
		owner.clearTrackInfoToDisplay();
		// The pending item is reset before the dialog is shown, so a new info request can start
		// while it is open.
		owner.resetTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setStreamTypeFromArtistOrAlbum();
		owner.showingTrackInfo = true;
		// 2 is the track info dialog
		owner.showDialog(2);
	}
}
