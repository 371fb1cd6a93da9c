/*
 * Download listener for one AudioItem: a successful load shows that item's track-info dialog with
 * the result. On failure codes -3 and -1 the message is kept in lastTrackInfoHtml; other codes are
 * ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288551$16 implements TrackLoader.DownloadListener {
    final Audio288551 this$0;
    final AudioItem val$a;

    Audio288551$16(Audio288551 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        this$0.showTrackInfoDialog(val$a, trackInfo2);
    }

    @Override
    public final void onFailed(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this$0.lastTrackInfoHtml = str;
                return;
            default:
                return;
        }
    }
}
