/*
 * Download listener tied to one activity and one AudioItem: it passes track data to
 * Audio288443.showTrackInfo, and on a failure it stores the failing URI string.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288443$16 implements TrackLoader.DownloadListener
{
	final Audio288443 activity;
	final AudioItem audioItem;
	Audio288443$16(Audio288443 activity2, AudioItem item)
	{
		activity = activity2;
		audioItem = item;
	}
	@Override
	public final void onTrackData(TrackInfo2 trackInfo)
	{
		Audio288443.showTrackInfo(activity, audioItem, trackInfo);
	}
	@Override
	public final void onFailure(String uriString, int status)
	{
		// Only statuses -3 and -1 record the URI in lastBadHtml; any other status leaves it
		// unchanged.
		switch (status) {
		case -3:
			activity.lastBadHtml = uriString;
			break;
		case -1:
			activity.lastBadHtml = uriString;
			break;
		}
	}
}
