/*
 * A Runnable for when no metadata is available: it closes dialog 3 and hides the refresh action.
 * It then fills the track-info fields with only the item's title and description, clears the
 * others and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class AudioInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio288686 audio;

	AudioInfoFallbackTask(Audio288686 act_, AudioItem item_) {
		audio = act_;
		item = item_;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.refreshTrackPanel();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
