/*
 * Fills an Audio288597 screen's track fields once track info arrives, then removes dialog 3 and
 * shows dialog 2. The title and description come from the item, and the artist, album and year
 * come from the loaded info.
 */
package com.selroren.dsfchgktjigbf;

final class AudioInfoCallback implements TrackInfoCallback
{
	final Audio288597 owner;
	final AudioItem item;
	
	AudioInfoCallback(Audio288597 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackFields();
	    owner.trackInfoTitle = item.title;
		// With null info, artist, album and year are set to empty strings, so values from an
		// earlier track are not shown.
		if (trackInfo != null) {
   			owner.trackInfoArtist = trackInfo.artist;
   			owner.trackInfoAlbum = trackInfo.album;
   			owner.trackInfoYear = trackInfo.year;
		} else {
   			owner.trackInfoArtist = "";
   			owner.trackInfoAlbum = "";
   			owner.trackInfoYear = "";				
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();				
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
   		owner.showDialog(2);
	}				
}
