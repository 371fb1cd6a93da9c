/*
 * Track-info callback for one audio item: it closes dialog 3, clears the activity's track-info
 * task, fills the track-info fields from the item and the result, refreshes the views, clears the
 * pending item and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288595TrackInfoListener implements TrackInfoCallback {
	
	final Audio288595 activity;
	final AudioItem item;
	
	Audio288595TrackInfoListener (final Audio288595 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo trackinfo) {
		activity.removeDialog (3);
		Audio288595.clearTrackInfoTask (activity);
		activity.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings rather than null, like the
		// shoutcast field below.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio288595.updateTrackInfoViews (activity);
		// Set before dialog 2 is shown, whose preparing reads this flag.
		activity.showingTrackInfo = true;
		Audio288595.clearPendingItem (activity);
		activity.showDialog (2);
	}
	
}
