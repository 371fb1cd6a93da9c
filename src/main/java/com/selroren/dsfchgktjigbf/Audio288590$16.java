/*
 * Listener bound to an Audio288590 and an AudioItem that passes downloaded track info to
 * access$3100 along with that item, and records the reported source string only for status codes
 * -1 and -3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288590$16
implements TrackInfoFetcher.DownloadListener {
	final Audio288590 audio;
	final AudioItem item;

	Audio288590$16( Audio288590 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		Audio288590.access$3100(audio, item, trackinfo2);
	}

	@Override
	public final void onStatus(String s, int i) {
		switch (i) {
		case -2:
		default:
			return;
		case -3:
		case -1: 
			audio.lastTrackInfoSource = s;
			return;
		}
	}
}
