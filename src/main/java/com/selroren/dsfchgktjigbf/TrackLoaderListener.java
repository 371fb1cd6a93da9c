/*
 * Receives fetch results for one item: track info is passed to audio.showTrackInfo with that item.
 * For error states -3 and -1 the returned HTML is kept in lastBadHtml; other states are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class TrackLoaderListener implements MetadataFetchTask.DownloadListener {
    final Audio288473 audio;
    final AudioItem item;
    
    TrackLoaderListener(Audio288473 outer,
                                      AudioItem item) {
        audio = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int state) {
        switch (state) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
