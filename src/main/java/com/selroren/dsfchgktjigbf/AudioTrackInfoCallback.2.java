/*
 * Fills the Audio288606 screen's selected-track fields from a looked-up TrackInfo2 and the chosen
 * item, then refreshes its views and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio288606 audio;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio288606 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.removeDialog(3);
		audio.hideProgress();
		audio.selectedTitle = item.title;
		if (trackInfo != null) {
			audio.selectedArtist = trackInfo.artist;
			audio.selectedAlbum = trackInfo.album;
			audio.selectedGenre = trackInfo.genre;
		} else {
			audio.selectedArtist = "";
			audio.selectedAlbum = "";
			audio.selectedGenre = "";
		}
		audio.selectedComment = "";
		audio.selectedPath = item.path;
		audio.updateTrackDetails();
		audio.trackSelected = true;
		audio.refreshViews();
		audio.showDialog(2);
	}
}
