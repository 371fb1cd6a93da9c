/*
 * Fallback that shows dialog 2 for an item with only its title and path, clearing artist, album,
 * genre and comment.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288658$18 implements Runnable {
	final Audio288658 activity;
	final AudioItem item;

	Audio288658$18(Audio288658 paramAudio, AudioItem paramAudioItem) {
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideProgress();
		// Unlike the TrackInfo callback, updateControls runs here before trackInfoShown is set.
		activity.updateControls();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateTrackInfoViews();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
