package com.selroren.dsfchgktjigbf;

/**
 * Listener that shows the track info dialog once the track info has been
 * loaded.
 * 
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio288585 audio;

	TrackInfoLoadedListener(Audio288585 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is the loading dialog
		audio.removeDialog(3);

		audio.saveHeaders();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Get the track info from the track itself
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null are stored, so the dialog shows blank fields when the
			// track gave no info.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.hideTransparentPanel();

		// Display the track details
		audio.showingTrackInfo = true;
		// Here the details are cleared after the fields are set, unlike ShowTrackInfoRunnable,
		// which clears them first.
		audio.clearTrackDetails();
		// Dialog 2 is the track info dialog
		audio.showDialog(2);
	}
}
