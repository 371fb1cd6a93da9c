/*
 * Clears dialog 3 and the progress display and unlocks the tracker. It then shows dialog 2 for the
 * captured item with only its title and description, and leaves artist, album, year and Shoutcast
 * blank.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287635$18 implements Runnable {
	final Audio287635 activity;
	final AudioItem val_item;
	
	Audio287635$18(Audio287635 activity, AudioItem val_item) {
		this.activity = activity;
		this.val_item = val_item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissProgress();
		activity.unlockTracker();
		
		activity.trackInfoTitle = val_item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val_item.description;
		activity.createTrackInfoDialogAndSetContent();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
