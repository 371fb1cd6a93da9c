package com.selroren.dsfchgktjigbf;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;
	final Audio288611 audio;
	
	TrackInfoLoadedListener(Audio288611 audio, AudioItem i) {
		this.audio = audio;
		item = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown, so both are never open at once.
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are blanked, so values from a previous
			// track are not shown.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		// The flag is set after the adapter refresh and before the views are reset and dialog 2 is
		// shown.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoViews();
		audio.showDialog(2);
	}
}
