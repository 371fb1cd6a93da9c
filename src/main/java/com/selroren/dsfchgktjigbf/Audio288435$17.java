/*
 * Callback that closes dialog 3, copies the item's title and path and the track info's artist,
 * album and genre onto the owner, marks track info ready, and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288435$17 implements TrackInfoCallback {
	final Audio288435 owner;
	final AudioItem item;

	Audio288435$17(Audio288435 audio288435, AudioItem audioItem) {
		this.owner = audio288435;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio288435.access$5100(owner);
		owner.trackTitle = item.title;
		// A null track info leaves artist, album and genre as empty strings rather than null.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackGenre = trackinfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audio288435.access$4900(owner);
		owner.trackInfoReady = true;
		Audio288435.access$5300(owner);
		owner.showDialog(2);
	}
}
