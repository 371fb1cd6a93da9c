/*
 * Shows the track-info dialog for one AudioItem: it removes dialog 3, resets the owner's
 * track-info fields and refills them from the item and the received info, then opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288493$17 implements TrackInfoListener {
	final Audio288493 owner;
	final AudioItem item;

	Audio288493$17(Audio288493 audioActivity, AudioItem audioItem) {
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {

        owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
		    owner.trackInfoArtist = ti.artist;
		    owner.trackInfoAlbum = ti.album;
		    owner.trackInfoYear = ti.year;
		}
		else {
		    // A null result still opens the dialog, showing only the item's title and description.
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.addTrackInfoItems();
		owner.showingTrackInfo = true;
		owner.populateTrackInfo();

		owner.showDialog(2);


	}
}
