/*
 * Passes a track download's outcome to the activity: a downloaded track goes to
 * handleDownloadedTrack with the captured item, and only error codes -3 and -1 keep the error text
 * in lastBadHtml.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288584$16 implements TrackLoader.DownloadListener {
    final Audio288584 activity;
    final AudioItem item;
    
    Audio288584$16(final Audio288584 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
	public final void onError(final String s, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = s;
                break;
            }
        }
    }
    
    @Override
	public final void onTrackDownloaded(final TrackMetadata trackMetadata) {
        Audio288584.handleDownloadedTrack(this.activity, this.item, trackMetadata);
    }
}
