/*
 * Download listener bound to one AudioItem: it forwards loaded track info to the outer activity
 * and records the failure text for two specific error codes.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288454$16 implements TrackLoader.DownloadListener {
    final Audio288454 outer;
    final AudioItem item;

    Audio288454$16(Audio288454 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        Audio288454.access$3100(this.outer, this.item, trackInfo2);
    }

    @Override
    public final void onLoadFailed(String str, int i) {
        // Only codes -3 and -1 keep the failure string in lastBadHtml. Every other code is
        // ignored.
        switch (i) {
            case -3:
            case -1:
                this.outer.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
