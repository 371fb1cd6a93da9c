/*
 * Fills the track fields of Audio287612 for one AudioItem and then opens dialog 2. Title and path
 * always come from the item and the comment is always blank. A null TrackInfo blanks artist, album
 * and genre instead of failing.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio287612 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio287612 audio287612,
			AudioItem audioItem) {
		activity = audio287612;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.enable();
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.hideProgressInPlay();
		activity.trackInfoReady = true;
		activity.hideIcon();
		activity.showDialog(2);
	}

}
