/*
 * Fills the activity's track-info fields from a lookup result and shows dialog 2, after removing
 * dialog 3 and resetting the track-info state. The title and description always come from the
 * AudioItem.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288443$17 implements TrackInfoListener
{
	final Audio288443 activity;
	final AudioItem audioItem;
	Audio288443$17(Audio288443 activity2, AudioItem item)
	{
		activity = activity2;
		audioItem = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio288443.resetTrackInfoState(activity);
		activity.trackInfoTitle    = audioItem.title;
		// A null result blanks artist, album and year, so no values from an earlier item carry
		// over.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum  = trackInfo.album;
			activity.trackInfoYear   = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear   = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio288443.bindTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio288443.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
