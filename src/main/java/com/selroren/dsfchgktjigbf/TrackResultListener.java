/*
 * Handles a metadata fetch for one item. On success it passes the item and result to
 * showTrackInfo; on error codes -3 or -1 it stores the returned html, and it ignores any other
 * code.
 */
package com.selroren.dsfchgktjigbf;

final class TrackResultListener implements MetadataFetchTask.DownloadListener {
	final Audio288488 owner;
	final AudioItem item;
	TrackResultListener(Audio288488 theOwner, AudioItem singleItem) {
		owner = theOwner;
		item = singleItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		owner.showTrackInfo(item, trackInfo2);
	}
	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
