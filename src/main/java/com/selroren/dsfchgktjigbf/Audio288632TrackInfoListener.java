/*
 * Receives track info for one AudioItem, removes dialog 3 and fills the activity's track info
 * fields. Title and description come from the item, and artist, album and year from the track, or
 * are left blank when the track is null. Shoutcast is always cleared. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288632TrackInfoListener implements TrackInfoListener {
	final AudioItem item;

	final Audio288632 audio;


    Audio288632TrackInfoListener(final Audio288632 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		audio.removeDialog(3);
		Audio288632.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio288632.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio288632.access$5300(audio);
		audio.showDialog(2);
	}
}
