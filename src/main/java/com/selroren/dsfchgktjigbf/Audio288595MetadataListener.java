/*
 * Metadata download listener for one audio item, which passes received track info to the
 * activity's showTrackInfo.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288595MetadataListener implements MetadataFetchTask.DownloadListener {
	
	final Audio288595 activity;
	final AudioItem item;
	
	Audio288595MetadataListener (final Audio288595 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo2 trackinfo) {
		activity.showTrackInfo (item, trackinfo);
	}
	
	@Override
	public final void onError (final String responseData, final int responseCode) {
		// Only the error codes -3 and -1 keep the response body in lastBadHtml; other codes are
		// ignored.
		switch (responseCode) {
		    case -3:
		    case -1:
		        activity.lastBadHtml = responseData;
		        break;
		}
	}
	
}
