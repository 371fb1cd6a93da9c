/*
 * Fills the activity's track-info fields from the captured item and the fetched TrackInfo, after
 * removing dialog 3 and the progress display, then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287635$17 implements TrackInfoCallback {
	final Audio287635 activity;
	final AudioItem val_item;
	
	Audio287635$17(Audio287635 activity, AudioItem val_item) {
		this.activity = activity;
		this.val_item = val_item;
	}
	
	@Override
	public final void showTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.dismissProgress();
		
		activity.trackInfoTitle = val_item.title;
		// A null TrackInfo blanks artist, album and year; the Shoutcast field is cleared either
		// way.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val_item.description;
		// The content is built before showDialog, so the dialog opens with these values.
		activity.createTrackInfoDialogAndSetContent();
		activity.showingTrackInfo = true;
		activity.unlockTracker();
		activity.showDialog(2);
	}
}
