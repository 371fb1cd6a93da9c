/*
 * Closes dialog 3, fills the owner's track fields from the item's title and path with empty
 * artist, album, genre and comment, marks track info ready, and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288435$18 implements Runnable {
	final Audio288435 owner;
	final AudioItem item;

	Audio288435$18(Audio288435 audio288435, AudioItem audioItem) {
		this.owner = audio288435;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio288435.access$5100(owner);
		Audio288435.access$5300(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audio288435.access$4900(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
