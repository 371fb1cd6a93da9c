/*
 * Fills the track info fields of Audio288662 for one AudioItem from a TrackInfo result, then
 * closes dialog 3 and opens dialog 2. With a null result artist, album and year are blanked, while
 * title and description always come from the track itself.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288662$17 implements TrackInfoListener {

	final Audio288662 this$0;

	final AudioItem track;

	Audio288662$17(Audio288662 audio, AudioItem item) {
		this.this$0 = audio;
		this.track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audio288662.clearTrackInfo(this$0);
		this$0.trackInfoTitle = this.track.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.track.description;
		// The fields are all set before the views are updated and before trackInfoLoaded is
		// raised, so dialog 2 opens with complete data.
		Audio288662.updateTrackInfoViews(this$0);
		this$0.trackInfoLoaded = true;
		Audio288662.showTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
