/*
 * Shows the item's track details with only title and description known: removes dialog 3, resets
 * the fields, blanks artist, album, year and shoutcast, binds them, then opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288572$18 implements Runnable {
	final Audio288572 audio;
	final AudioItem item;

	Audio288572$18(Audio288572 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio288572.resetTrackInfo(audio);
		Audio288572.showTrackInfoPanel(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio288572.bindTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
