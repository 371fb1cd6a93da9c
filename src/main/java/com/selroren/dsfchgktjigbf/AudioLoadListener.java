/*
 * Passes fetched TrackInfo2 for one AudioItem to the owner's showTrackInfo; errors change nothing
 * except codes -3 and -1, which store the returned html on the owner.
 */
package com.selroren.dsfchgktjigbf;

final class AudioLoadListener implements MetadataFetchTask.DownloadListener {
	final Audio288452 owner;
	final AudioItem audioItem;

	AudioLoadListener(Audio288452 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				// Keep the received text for these error codes.
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
