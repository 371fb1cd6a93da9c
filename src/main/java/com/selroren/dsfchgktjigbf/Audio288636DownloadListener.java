/*
 * Forwards a metadata fetch's results for one audio item to the activity, which displays any track
 * info received.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288636DownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem audioItem;
	final Audio288636 activity;
	
	Audio288636DownloadListener(Audio288636 audio288636, AudioItem audioItem) {
		activity = audio288636;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		activity.showTrackInfo(audioItem, trackInfo2);
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
			
		default:
			break;
		}
	}
}
