package com.selroren.dsfchgktjigbf;

final class TrackInfoResetRunnable implements Runnable {
	final AudioItem item;
	final Audio288611 audio;
	
	TrackInfoResetRunnable(Audio288611 audio, AudioItem i) {
		this.audio = audio;
		item = i;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Views are reset here before the fields are filled, unlike TrackInfoLoadedListener, which
		// resets them after refreshTrackInfo.
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		// Every lookup field is cleared, so only title and description from the item are shown.
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);			
	}
}
