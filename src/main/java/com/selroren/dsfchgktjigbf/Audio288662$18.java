/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast, after closing dialog 3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288662$18 implements Runnable {

	final Audio288662 this$0;

	final AudioItem track;

	Audio288662$18(Audio288662 audio, AudioItem item) {
		this.this$0 = audio;
		this.track = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio288662.clearTrackInfo(this$0);
		Audio288662.showTrackInfoDialog(this$0);
		this$0.trackInfoTitle = this.track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.track.description;
		// Views are refreshed after every field is set, and trackInfoLoaded is raised before
		// dialog 2 is shown.
		Audio288662.updateTrackInfoViews(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
