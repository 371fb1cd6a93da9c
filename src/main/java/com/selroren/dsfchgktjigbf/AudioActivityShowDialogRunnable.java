/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, year
 * and shoutcast, redraws the views and opens dialog 2 after removing dialog 3.
 */
package com.selroren.dsfchgktjigbf;

final class AudioActivityShowDialogRunnable implements Runnable {
	
	final Audio288666 activity;
	final AudioItem item;

	AudioActivityShowDialogRunnable(Audio288666 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
