/*
 * Passes downloaded track info to the activity together with the item it was built for, and keeps
 * an error message on the activity only for error types -3 and -1.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

	final Audio287612 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio287612 audio287612,
			AudioItem audioItem) {
		activity = audio287612;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(DownloadedTrackInfo trackInfo) {
		activity.onTrackInfoDownloaded(item, trackInfo);
	}

	@Override
	public final void onError(String message, int errorType) {
		// Only these error codes keep their message
		switch (errorType) {
		case -3:
		case -1:
			activity.errorMessage = message;
			break;
		default:
			break;
		}
	}

}
