/*
 * Receives the result of a track info download for one AudioItem, passing found info to
 * Audio288662 and keeping the returned HTML there for two error codes.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288662$16 implements TrackInfoDownloader.DownloadListener {

	final Audio288662 this$0;

	final AudioItem track;

	Audio288662$16(Audio288662 audio, AudioItem item) {
		this.this$0 = audio;
		this.track = item;
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -1 and -3 store the HTML in lastBadHtml; every other reason is ignored.
		switch (reason) {
		default:
			break;
		case -1:
		case -3:
			this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		Audio288662.showTrackInfo(this$0, this.track, info);
	}

}
