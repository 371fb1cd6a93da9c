package com.selroren.dsfchgktjigbf;

final class Audio288608TrackInfoCallback implements TrackInfoCallback {
	final Audio288608 activity;
    final AudioItem item;
    Audio288608TrackInfoCallback(Audio288608 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	/**
	 * Dialog 3 is closed before dialog 2 is shown; with no track info, artist, album and genre
	 * become empty strings rather than null.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio288608.resetTrackState(activity);
		activity.trackName = item.name;
		if (trackInfo != null) {
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.description = "";
		activity.url = item.url;
		Audio288608.refreshTrackView(activity);
		// loaded is set only after the view has been refreshed from the new fields.
		activity.loaded = true;
        Audio288608.prepareTrackView(activity);
		activity.showDialog(2);
	}
}
