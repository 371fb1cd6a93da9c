/*
 * Handles a track info result for one AudioItem. It closes dialog 3 and hides the refresh action,
 * then fills audio's track fields from the item and the result. Finally it refreshes the track
 * info, updates the layout and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288641$TrackInfoCallbackListener implements TrackInfoCallback {
	final Audio288641 audio;
	final AudioItem item;

	Audio288641$TrackInfoCallbackListener(Audio288641 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
				// long-running operation is finished; dismiss spinner
				
				audio.removeDialog(3);
				// if refresh action is visible, hide it
				Audio288641.hideRefreshAction(audio);						
				
				// now show track info
				audio.trackInfoTitle = item.title;
				// A null result leaves artist, album and year as empty strings rather than null.
				if(trackInfo != null) {
					audio.trackInfoArtist = trackInfo.artist;
					audio.trackInfoAlbum = trackInfo.album;
					audio.trackInfoYear = trackInfo.year;
				}
				else {
					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
					}
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				Audio288641.refreshTrackInfo(audio);
				// The flag is set before updateTrackInfoLayout, which runs after it.
				audio.showingTrackInfo = true;
				Audio288641.updateTrackInfoLayout(audio);
				
				// show track info
				audio.showDialog(2);
	}
}
