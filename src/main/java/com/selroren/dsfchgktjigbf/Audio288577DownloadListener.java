/*
 * Passes MetadataFetchTask download results to Audio288577: track info goes to showTrackInfo
 * together with this listener's item, and for error codes -3 and -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288577DownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio288577 owner;
	final AudioItem item;

	Audio288577DownloadListener(Audio288577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
}
