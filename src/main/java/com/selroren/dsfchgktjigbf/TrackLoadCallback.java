/*
 * Passes a track-info download result to the activity: success goes to showTrackInfo. An error
 * with code -3 or -1 keeps the returned HTML in lastBadHtml, while -2 and any other code is
 * ignored.
 */
package com.selroren.dsfchgktjigbf;

final class TrackLoadCallback implements TrackInfoDownloader.DownloadListener {
    final Audio288446 activity;
    final AudioItem item;

    TrackLoadCallback(Audio288446 item1, AudioItem item2) {
        this.activity = item1;
        this.item = item2;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String trackHtml, int what) {
        switch (what) {
            case -3:
            case -1:
                this.activity.lastBadHtml = trackHtml;
                break;
            case -2:
            default:
                break;
        }
    }
}
