/*
 * Listener for a track-info download: it opens the owner's track-info dialog for the captured item
 * once info loads, and keeps the raw HTML for some response codes.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288558$16 implements TrackInfoFetcher.DownloadListener {
    final Audio288558 this$0;
    final AudioItem val$audioItem;

    Audio288558$16(Audio288558 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfoDialog(this.val$audioItem, trackInfo2);
    }

    @Override
    public final void onHtmlReceived(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML on the owner; any other code leaves
        // lastTrackInfoHtml unchanged.
        switch (responseCode) {
            case -3:
            case -1:
                this.this$0.lastTrackInfoHtml = html;
            default:
        }
    }
}
