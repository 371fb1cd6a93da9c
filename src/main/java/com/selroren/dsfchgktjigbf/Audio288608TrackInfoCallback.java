package com.selroren.dsfchgktjigbf;

/**
 * Binds the result to the item captured when the request started, not to whatever the activity
 * holds when the result arrives.
 */
final class Audio288608TrackInfoCallback implements TrackInfoCallback {
	final Audio288608 activity;
    final AudioItem item;
    Audio288608TrackInfoCallback(Audio288608 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	/**
	 * Dialog 3 is closed before dialog 2 is shown; with no track info, artist, album and year
	 * become empty strings rather than null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio288608.resetTrackState(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag results have no stream section, so it is blanked to hide text from an earlier
		// stream.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio288608.refreshTrackView(activity);
		// showingTrackInfo is set only after the view has been refreshed from the new fields.
		activity.showingTrackInfo = true;
        // Runs after the flag is set, so it sees showingTrackInfo as true.
        Audio288608.prepareTrackView(activity);
		activity.showDialog(2);
	}
}
