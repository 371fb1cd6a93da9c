/*
 * Receives a TrackInfo for an item and closes dialog 3. It always takes the title and description
 * from the item, and takes artist, album and year from trackInfo, or blanks them when it is null.
 * All fields are set before the display is prepared, the panel is refreshed and dialog 2 is shown.
 */
package com.selroren.dsfchgktjigbf;

final class AudioInfoResultCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio288686 audio;
	
	AudioInfoResultCallback(Audio288686 act_, AudioItem item_) {
		audio = act_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (trackInfo == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackDisplay();
		audio.showingTrackInfo = true;
		audio.refreshTrackPanel();
		audio.showDialog(2);
	}
}
