package com.selroren.dsfchgktjigbf;

/**
 * Shows the track-info dialog for one item, and clears the progress dialog first.
 */
final class AudioTrackInfoCallback implements TrackInfoListener {
	final Audio288480 owner;
    final AudioItem item;

    /**
     * Class constructor.
     * 
     * @param owner The Audio288480 on whose behalf we are proceeding.
     * @param item The item whose track info is shown.
     */
    AudioTrackInfoCallback(Audio288480 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
    
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.updateMenuItems();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Missing info becomes empty strings, never null, so formatTrackInfo can always use
			// them.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.formatTrackInfo();
		owner.showingTrackInfo = true;
		// The orientation is saved before the dialog opens, the reverse of the order the fallback
		// uses.
		owner.saveOrientation();
		owner.showDialog(2);
	}
}
