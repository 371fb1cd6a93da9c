package com.selroren.dsfchgktjigbf;

/**
 * Display the track info dialog using only the details of the audio item.
 * 
 */
final class ShowTrackInfoRunnable implements Runnable {


	final AudioItem item;
	final Audio288585 audio;

	ShowTrackInfoRunnable(Audio288585 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Dialog 3 is the loading dialog
		audio.removeDialog(3);

		audio.saveHeaders();

		// Clearing happens before the fields are filled, so the values set below are the ones that
		// remain.
		audio.clearTrackDetails();

		// Only the item's own title and description are known here; the other fields stay blank.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.hideTransparentPanel();

		// Display the track details
		audio.showingTrackInfo = true;

		// Dialog 2 is the track info dialog
		audio.showDialog(2);
	}
}
