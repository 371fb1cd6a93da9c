/*
 * Forwards downloaded track info to audio.showTrackInfo with its item. On error reasons -3 and -1
 * it keeps the returned html in lastBadHtml, and ignores other reasons.
 */
package com.selroren.dsfchgktjigbf;

final class AudioTrackInfoListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Audio288686 audio;

	AudioTrackInfoListener(Audio288686 act_, AudioItem item_) {
		audio = act_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
