/*
 * Receives MetadataFetchTask results for one AudioItem: a successful fetch goes to
 * Audio288641.showTrackInfo, and some failures record the URL in audio.lastBadUrl.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288641$DownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio288641 audio;
	final AudioItem item;

	Audio288641$DownloadListener(Audio288641 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		// show the loaded track info
		Audio288641.showTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onError(final String lastUrl, final int statusCode) {
		// Only codes -1 and -3 store the URL; other codes are ignored.
		switch(statusCode) {
		case -3:
		case -1:
			// remember the URL that failed
			audio.lastBadUrl = lastUrl;
	    	break;
		}
	}
}
