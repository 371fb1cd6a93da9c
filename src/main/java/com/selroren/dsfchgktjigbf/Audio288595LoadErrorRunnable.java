/*
 * Runnable run after an item fails to load: it closes dialog 3, clears the activity's track-info
 * task and pending item, fills the track-info fields with only the item's title and description,
 * refreshes the views and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288595LoadErrorRunnable implements Runnable {
	
	final Audio288595 activity;
	final AudioItem item;
	
	Audio288595LoadErrorRunnable (final Audio288595 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog (3);
		Audio288595.clearTrackInfoTask (activity);
		Audio288595.clearPendingItem (activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio288595.updateTrackInfoViews (activity);
		activity.showingTrackInfo = true;
		activity.showDialog (2);
	}
	
}
