/*
 * Fills the activity's track-info fields once a lookup finishes, taking title and description from
 * the audio item and artist, album and year from the result.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288636TrackInfoCallback implements TrackInfoCallback {
	final AudioItem audioItem;
	final Audio288636 activity;
	
	Audio288636TrackInfoCallback(Audio288636 audio288636, AudioItem audioItem) {
		activity = audio288636;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = audioItem.title;
		
		// A null result leaves artist, album and year as empty strings rather than null.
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
		activity.trackInfoDescription = audioItem.description;
		
		activity.addToTrackInfo();
		
		activity.showingTrackInfo = true;
		// Styling comes after the fields are added here, not before as in the show-info runnable.
		activity.applyInfoStyle();
		
		activity.showDialog(2);
	}
}
