/*
 * Passes fetched track metadata for the captured item on to the activity. For error reasons -3 and
 * -1 it records the failing URL in lastFailedUrl; other reasons are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287635$16 implements MetadataFetchTask.DownloadListener {
	final Audio287635 activity;
	final AudioItem val_item;
	
	Audio287635$16(Audio287635 activity, AudioItem val_item) {
		this.activity = activity;
		this.val_item = val_item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackinfodelegate) {
		activity.showTrackInfo(val_item, trackinfodelegate);
	}

	@Override
	public final void onTrackError(String url, int reason) {
		switch (reason) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		default:
			;
		}
	}
}
