/*
 * Fills the owner's track-info fields for one AudioItem from the received tags, then removes
 * dialog 3 and shows dialog 2; title and description always come from the item, never the tags.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288452TrackInfoCallback implements TrackInfoCallback {
	final Audio288452 owner;
	final AudioItem audioItem;

	Audio288452TrackInfoCallback(Audio288452 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		owner.trackInfoTitle = audioItem.title;
		
		// With null info the tag fields are blanked, so the dialog still opens with the title and
		// description.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoText();
		
		owner.showingTrackInfo = true;
		owner.updateTrackInfoMenu();
		owner.showDialog(2);
	}

}
