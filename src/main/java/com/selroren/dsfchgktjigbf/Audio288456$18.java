/*
 * Runnable that closes dialog 3 and shows the track-info view for one AudioItem. Only the item's
 * title and description are filled in, and the artist, album, year and shoutcast fields are
 * blanked. The text is bound before dialog 2 opens.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288456$18 implements Runnable {
	final AudioItem item;
	final Audio288456 owner;  
	
	Audio288456$18(final Audio288456 owner, final AudioItem audioItem) {
    	this.owner = owner;
    	this.item = audioItem;
	}
	
	@Override
	public final void run() {
    	this.owner.removeDialog(3);
    	this.owner.resetTrackInfo();
    	this.owner.showTrackInfoView();
    	this.owner.trackInfoTitle = this.item.title;
    	this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    	this.owner.trackInfoShoutcast = "";
    	this.owner.trackInfoDescription = this.item.description;
    	this.owner.bindTrackInfoText();
    	this.owner.showingTrackInfo = true;
    	this.owner.showDialog(2);
    	
    	return;
    }
}
