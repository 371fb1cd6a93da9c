/*
 * Fills the activity's track-info fields from the audio item's own title and description alone,
 * blanks the other fields, then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288636ShowInfoRunnable implements Runnable {
	final AudioItem audioItem;
	final Audio288636 activity;
	
	Audio288636ShowInfoRunnable(Audio288636 audio288636, AudioItem audioItem) {
		activity = audio288636;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Get rid of the dialog
		activity.removeDialog(3);
		
		activity.clearTrackInfo();
		activity.applyInfoStyle();
		
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		
		activity.addToTrackInfo();
		
		// The flag is set before showDialog, so it is already true when the dialog opens.
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
