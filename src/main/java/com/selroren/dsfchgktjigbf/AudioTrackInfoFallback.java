package com.selroren.dsfchgktjigbf;

/**
 * Shows the info dialog with only the item's own title and description, for when no track info is
 * available.
 */
final class AudioTrackInfoFallback implements Runnable {
	final Audio288480 owner;
    final AudioItem item;

    /**
     * Class constructor.
     * 
     * @param owner The Audio288480 on whose behalf we are proceeding.
     * @param item The item whose track info is shown.
     */
    AudioTrackInfoFallback(Audio288480 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
    
    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.updateMenuItems();
		owner.saveOrientation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.formatTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
