/*
 * Forwards track info downloaded for one AudioItem to the Audio288606 screen, and on a -3 or -1
 * response code keeps the failing URL in its httpErrorUrl field.
 */
package com.selroren.dsfchgktjigbf;

final class AudioDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio288606 audio;
	final AudioItem item;
	
	AudioDownloadListener(Audio288606 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadedTrackInfo trackInfo) {
		audio.trackInfoCallbackInternal(item, trackInfo);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Remember the URL for these error codes.
		switch (responseCode) {
		// Both codes fall through to the same assignment; every other code is ignored.
		case -3:
		case -1:
			audio.httpErrorUrl = url;
		}
	}
}
