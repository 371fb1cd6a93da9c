/*
 * Shows the track-info dialog for one AudioItem without looked-up details, filling the title and
 * description from the item and leaving artist, album, year and shoutcast empty.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288493$18 implements Runnable {
	final Audio288493 owner;
    final AudioItem item;

	Audio288493$18(Audio288493 audioActivity, AudioItem audioItem) {
		owner = audioActivity;
        item = audioItem;
	}

	public void run() {
		owner.removeDialog(3);
        owner.resetTrackInfo();
        // populateTrackInfo runs here before the fields are set, whereas Audio288493$17 calls it
        // after setting them.
        owner.populateTrackInfo();
		owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.addTrackInfoItems();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
