package com.selroren.dsfchgktjigbf;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	final AudioItem item;
	final Audio288611 audio;
	
	TrackInfoDownloadListener(Audio288611 audio, AudioItem i) {
		this.audio = audio;
		item = i;
	}

	@Override
	public final void onTrackInfo(DownloadedTrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String html, int reason) {
		// Any other reason code is ignored, and the last stored text is kept.
		switch (reason) {
			// only these two error codes keep the received text
			case -3: 
			case -1: {
				// Keeps the received text on the activity for later inspection.
				audio.lastBadHtml = html;
				break;
			}
		}
	}
}
