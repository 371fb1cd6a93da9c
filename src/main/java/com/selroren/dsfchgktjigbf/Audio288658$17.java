/*
 * Fills the activity's track fields from a TrackInfo for one item, refreshes the views and
 * controls, and shows dialog 2 after removing dialog 3 and the progress display.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288658$17 implements TrackInfoCallback {
	final Audio288658 activity;
	final AudioItem item;

	Audio288658$17(Audio288658 paramAudio, AudioItem paramAudioItem) {
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		activity.removeDialog(3);
		activity.hideProgress();
		activity.trackTitle = item.title;
		// With null info, artist, album and genre are set to empty strings, so the views never get
		// null.
		if (paramTrackInfo != null) {
			activity.trackArtist = paramTrackInfo.artist;
			activity.trackAlbum = paramTrackInfo.album;
			activity.trackGenre = paramTrackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment is cleared every time.
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateTrackInfoViews();
		// Set after the views are refreshed and before updateControls runs.
		activity.trackInfoShown = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
