/*
 * Receives the result of a metadata fetch for one audio item: a loaded TrackInfo2 is handed with
 * that item to Audio288579.access$3100, and errors only record the returned HTML.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288579$16 implements MetadataFetchTask.DownloadListener
{
    final AudioItem val$audioItem;
    final Audio288579 audio;
    
    Audio288579$16(final Audio288579 audio, final AudioItem val$audioItem) {
        this.audio = audio;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.audio.lastBadHtml = html;
                break;
            }
        }
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        Audio288579.access$3100(this.audio, this.val$audioItem, trackInfo2);
    }
}
