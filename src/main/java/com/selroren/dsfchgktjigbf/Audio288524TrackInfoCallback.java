/*
 * Copies fetched track info for one item into the owner's track-info fields, along with the item's
 * title and description. It then refreshes those fields, sets showingTrackInfo and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288524TrackInfoCallback implements TrackInfoCallback {
	final Audio288524 owner;
	final AudioItem item;
	Audio288524TrackInfoCallback(Audio288524 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio288524.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null info still reaches the dialog, only with artist, album and year empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Clear previous info
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";				
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio288524.refreshTrackInfo(owner);

		owner.showingTrackInfo = true;
		Audio288524.prepareTrackInfoDialog(owner);
		
        owner.showDialog(2);
	}
}
