/*
 * Fills the activity's track fields from the AudioItem alone, with artist, album, genre and
 * comment left blank, marks the info ready, and shows dialog 2 after removing dialog 3.
 */
package com.selroren.dsfchgktjigbf;

final class EmptyTrackInfoRunnable implements Runnable {
	
	final Audio287612 activity;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio287612 audio287612,
			AudioItem audioItem) {
		activity = audio287612;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.enable();
		activity.hideIcon();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.hideProgressInPlay();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

}
