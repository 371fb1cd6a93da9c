/*
 * Relays a MetadataFetchTask result for one AudioItem to its Audio288466 owner: track info goes to
 * showTrackInfo together with the item.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288466DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio288466 owner;
    final AudioItem item;

    Audio288466DownloadListener(Audio288466 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        owner.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String htmlText, int code) {
        // Only codes -1 and -3 keep the HTML text in lastBadHtml; any other code is ignored.
        switch (code) {
        case -1:
        case -3:
            owner.lastBadHtml = htmlText;
            return;
        }
    }
}
