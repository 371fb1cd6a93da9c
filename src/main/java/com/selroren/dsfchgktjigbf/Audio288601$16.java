/*
 * Passes the result of a metadata download for one AudioItem to the enclosing Audio288601: a
 * result updates its info cache for that item, codes -3 and -1 store the error text in
 * lastBadHtml, and other codes are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288601$16 implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Audio288601 this$0;
    final /* synthetic */ AudioItem val$item;
    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        this$0.updateInfoCache(val$item, trackInfo);
    }
    @Override
    public final void onDownloadError(String text, int code) {
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = text;
                break;
            default:
                break;
        }
    }
    Audio288601$16(Audio288601 audio288601, AudioItem audioItem) {
        this.this$0 = audio288601;
        this.val$item = audioItem;
    }
}
