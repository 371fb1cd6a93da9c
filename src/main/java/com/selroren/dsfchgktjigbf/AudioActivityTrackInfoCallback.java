/*
 * Closes dialog 3, copies the title and description from the AudioItem and the artist, album and
 * year from the TrackInfo into the activity, then refreshes the views and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class AudioActivityTrackInfoCallback implements TrackInfoCallback {

	final Audio288666 activity;
	final AudioItem item;

	AudioActivityTrackInfoCallback(Audio288666 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
