package com.selroren.dsfchgktjigbf;

/**
 * Used when no track info can be fetched; it shows only the item's own title and description.
 */
final class Audio288641$TrackInfoFallback implements Runnable {
	final Audio288641 audio;
	final AudioItem item;

	Audio288641$TrackInfoFallback(Audio288641 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
	@Override
	public final void run() {
			// long-running operation is finished; dismiss spinner
			
			audio.removeDialog(3);
			// if refresh action is visible, hide it
			Audio288641.hideRefreshAction(audio);
						
			// The layout is updated here before showingTrackInfo is set, the reverse of the
			// callback listener's order.
			Audio288641.updateTrackInfoLayout(audio);
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			Audio288641.refreshTrackInfo(audio);
			audio.showingTrackInfo = true;
			
			// show track info				
			audio.showDialog(2);
	}
}
