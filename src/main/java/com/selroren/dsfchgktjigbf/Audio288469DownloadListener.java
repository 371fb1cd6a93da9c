/*
 * Passes metadata fetch results for one AudioItem to the owning Audio288469: track info goes to
 * showTrackInfo, error types -3 and -1 store their message in lastBadHtml, and other types are
 * ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288469DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio288469 owner;
    final AudioItem item;

    Audio288469DownloadListener(Audio288469 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String error, int type) {
        switch (type) {
            case -3:
            case -1:
                this.owner.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
