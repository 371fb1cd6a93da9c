/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288443$18 implements Runnable
{
	final Audio288443 activity;
	final AudioItem audioItem;
	Audio288443$18(Audio288443 activity2, AudioItem item)
	{
		activity = activity2;
		audioItem = item;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio288443.resetTrackInfoState(activity);
		// Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
		// are set and bound.
		Audio288443.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle      = audioItem.title;
		activity.trackInfoArtist     = "";
		activity.trackInfoAlbum      = "";
		activity.trackInfoYear       = "";
		activity.trackInfoShoutcast  = "";
		activity.trackInfoDescription= audioItem.description;
		Audio288443.bindTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
