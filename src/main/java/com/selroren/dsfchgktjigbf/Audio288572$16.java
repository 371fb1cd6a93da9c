/*
 * Listener for one item's track download: completion hands the info to Audio288572.showTrackInfo;
 * errors with status -1 or -3 store the HTML in lastBadHtml, and other statuses are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288572$16 implements Audio288583_TrackLoader.DownloadListener {
	final Audio288572 audio;
	final AudioItem item;

	Audio288572$16(Audio288572 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(Audio288600_fsTrackInfo2 info) {
		Audio288572.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -1:
		case -3:
			audio.lastBadHtml = html;
			break;
		}
	}
}
