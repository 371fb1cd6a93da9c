/*
 * Passes metadata-fetch results for one AudioItem to the Audio288666 activity, and for error codes
 * -3 and -1 stores the failing URL in lastLoadedUrl.
 */
package com.selroren.dsfchgktjigbf;

final class AudioActivityDownloadListener implements MetadataFetchTask.DownloadListener {

	final AudioItem item;
	final Audio288666 activity;

	AudioActivityDownloadListener(Audio288666 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only these error codes remember the URL
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastLoadedUrl = url;
		}
	}

}
