/*
 * Passes metadata fetch results for one audio item to its owning activity: track info goes to
 * showShoutcastInfo, and errors may keep the returned HTML.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288524DownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio288524 owner;
	final AudioItem item;
	Audio288524DownloadListener(Audio288524 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(com.selroren.dsfchgktjigbf.TrackInfo2 trackInfo) {
		owner.showShoutcastInfo(item, trackInfo);
	}

	@Override
	public final void onError(java.lang.String html, int errorCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the previous
		// value untouched.
		switch (errorCode) {
		case -3:
		case -1:
  			owner.lastBadHtml = html; 
			break;
		default:
			break;
		}
	}
}
