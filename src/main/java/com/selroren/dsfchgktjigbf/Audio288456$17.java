/*
 * Track-info callback for one AudioItem. It closes dialog 3 and resets the owner's fields, then
 * takes title and description from the item and artist, album and year from the result, or blanks
 * them when the result is null. Finally it binds the text and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288456$17 implements TrackInfoListener {
	final Audio288456 owner;
	final AudioItem item;  
	
	Audio288456$17(final Audio288456 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
    	owner.trackInfoTitle = item.title;
    	if(result != null) {
    		owner.trackInfoArtist = result.artist;
    		owner.trackInfoAlbum = result.album;
    		owner.trackInfoYear = result.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = this.item.description;
    	owner.bindTrackInfoText();
    	owner.showingTrackInfo = true;
    	owner.showTrackInfoView();
    	owner.showDialog(2);	
	}
}
