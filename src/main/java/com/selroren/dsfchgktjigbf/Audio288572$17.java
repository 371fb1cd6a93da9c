/*
 * Shows track details for one item when a TrackInfo arrives: dialog 3 is removed, fields reset,
 * title and description taken from the item, artist, album and year from the info, or empty when
 * it is null, then bound before dialog 2 opens.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288572$17 implements TrackInfoListener {
	final Audio288572 audio;
	final AudioItem item;

	Audio288572$17(Audio288572 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio288572.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio288572.bindTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio288572.showTrackInfoPanel(audio);
		audio.showDialog(2);
	}
}
