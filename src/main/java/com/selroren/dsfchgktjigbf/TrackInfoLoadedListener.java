/*
 * Fills the Audio288476 track-info fields from a loaded TrackInfo and then shows dialog 2. The
 * title and description always come from the item, so a null TrackInfo still opens the dialog,
 * with artist, album and year empty. Shoutcast is always blank, and the scroll is reset just
 * before the dialog is shown.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Audio288476 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio288476 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearPendingItem();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
	
}
