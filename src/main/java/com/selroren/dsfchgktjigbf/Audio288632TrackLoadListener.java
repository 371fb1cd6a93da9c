/*
 * Download callbacks for one AudioItem. A loaded track is passed to the activity together with its
 * item. An error code of -3 or -1 stores the failing URL in lastBadHtml, and other codes are
 * ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288632TrackLoadListener implements TrackLoader.DownloadListener {
	final AudioItem item;
	
	final Audio288632 audio;

	Audio288632TrackLoadListener(final Audio288632 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack track) {
		Audio288632.access$3100(audio, item, track);
	}

	@Override
	public final void onError(final String url, final int what) {
		switch (what) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
