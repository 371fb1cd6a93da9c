/*
 * Passes MetadataFetchTask.DownloadListener callbacks to the Audio287670 in this$0: track info
 * goes to showTrackInfo along with the captured audio item, and errors -3 and -1 store the html in
 * lastHtml.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287670DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio287670 this$0;
    final AudioItem val$audioItem;

    Audio287670DownloadListener(Audio287670 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 playlist) {
        this.this$0.showTrackInfo(this.val$audioItem, playlist);
    }

    @Override
    public final void onError(String html, int whichError) {
        // Any other error code is ignored.
        switch (whichError) {
            case -3:
            case -1:
                this.this$0.lastHtml = html;
                break;
        }
    }
}
