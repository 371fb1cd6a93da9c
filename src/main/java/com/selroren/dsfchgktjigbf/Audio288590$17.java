/*
 * Callback run when track info arrives: it closes dialog 3, fills the activity's track-info fields
 * from the item and the result, sets showingTrackInfo, and then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288590$17
implements TrackInfoListener {
	final Audio288590 audio;
	final AudioItem item;

	Audio288590$17( Audio288590 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio288590.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio288590.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio288590.access$5300(audio);
		audio.showDialog(2);
	}
}
