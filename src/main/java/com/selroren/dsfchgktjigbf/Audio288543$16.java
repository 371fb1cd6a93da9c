/*
 * Listener for a metadata fetch on one item. A loaded TrackInfo2 is passed with the item to
 * Audio288543.showTrackInfo; for error codes -3 or -1 the message is kept in lastBadHtml, and
 * other codes are dropped.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288543$16 implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Audio288543 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio288543$16(Audio288543 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onError(String message, int err) {
        switch (err) {
            case -3:
            case -1:
                this$0.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        Audio288543.showTrackInfo(this$0, val$item, trackInfo);
    }
}
