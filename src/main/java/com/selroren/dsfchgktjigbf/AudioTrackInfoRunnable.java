/*
 * Selects an item without any metadata: closes dialog 3 and hides progress, records title and
 * path, blanks artist, album, genre and comment, then marks the track selected and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class AudioTrackInfoRunnable implements Runnable {
	final Audio288606 audio;
	final AudioItem item;
	
	AudioTrackInfoRunnable(Audio288606 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideProgress();
		audio.refreshViews();
		audio.selectedTitle = item.title;
		audio.selectedArtist = "";
		audio.selectedAlbum = "";
		audio.selectedGenre = "";
		audio.selectedComment = "";
		audio.selectedPath = item.path;
		audio.updateTrackDetails();
		audio.trackSelected = true;
		audio.showDialog(2);
	}
}
