/*
 * Download listener tied to one AudioItem and its Audio288680 activity: a finished metadata
 * download hands the item and TrackInfo2 to showTrackInfo, while a failure only stores the
 * response text in lastBadHtml, and only for results -3 and -1.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288680$16 implements MetadataFetchTask.DownloadListener {
    final Audio288680 this$0;
    final AudioItem val$item;

    Audio288680$16(Audio288680 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info) {
        Audio288680.showTrackInfo(this.this$0, this.val$item, info);
    }

    @Override
    public final void onDownloadFailed(String shoutcast, int result) {
        // Any other result leaves lastBadHtml unchanged.
        switch (result) {
            case -3:
            case -1:
                // Keep the response of these failures
                this.this$0.lastBadHtml = shoutcast;
            default:
        }
    }
}
