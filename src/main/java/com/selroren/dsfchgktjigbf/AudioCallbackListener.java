/*
 * Forwards a metadata fetch result for one AudioItem to Audio288476: track info goes to
 * showTrackInfo, error HTML for codes -3 and -1 is stored in lastErrorHtml, and other error codes
 * are dropped.
 */
package com.selroren.dsfchgktjigbf;

final class AudioCallbackListener implements MetadataFetchTask.DownloadListener {

	final Audio288476 audio;
	final AudioItem item;
	
	AudioCallbackListener(Audio288476 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String errorHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastErrorHtml = errorHtml;
			break;
		default:
			break;
		}
	}
	
}
