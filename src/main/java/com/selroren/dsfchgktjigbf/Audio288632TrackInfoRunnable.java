/*
 * Removes dialog 3 and fills the activity's track info fields from the item alone. Title and
 * description come from the item, while artist, album, year and Shoutcast are left blank. It then
 * sets showingTrackInfo and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288632TrackInfoRunnable implements Runnable {
	final AudioItem item;

	final Audio288632 audio;

	Audio288632TrackInfoRunnable(final Audio288632 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio288632.access$5100(audio);
		Audio288632.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio288632.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
