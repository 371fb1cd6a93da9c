/*
 * Shows track-info dialog 2 for an item using only its title and description. It first removes
 * dialog 3, clears the track-info task, the scroll and the pending item, and blanks the artist,
 * album, year and shoutcast fields.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoDefaultsTask implements Runnable {

	final Audio288476 audio;
	final AudioItem item;
	
	TrackInfoDefaultsTask(Audio288476 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearPendingItem();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
