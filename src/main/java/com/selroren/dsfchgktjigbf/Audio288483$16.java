/*
 * Download callback tied to one AudioItem: downloaded track info goes to Audio288483 with that
 * item, and a failure with status -1 or -3 keeps its HTML on the owning Audio288483.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288483$16 implements TrackLoader.DownloadListener {
    final Audio288483 this$0;
    final AudioItem val$item;
    
    Audio288483$16(final /* synthetic */ Audio288483 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo2) {
        Audio288483.access$3100(this.this$0, this.val$item, trackInfo2);
    }
    
    @Override
    public final void onDownloadFailed(final String lastBadHtml, final int status) {
        // Any other status, including 0, leaves lastBadHtml unchanged, and nothing else happens on
        // failure.
        switch (status) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
