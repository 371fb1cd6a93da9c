package com.selroren.dsfchgktjigbf;

final class Audio288466$16 implements TrackInfoDownloader.DownloadListener {
    final Audio288466 owner;
    final AudioItem item;

    Audio288466$16(Audio288466 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 ti) {
        owner.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String htmlText, int code) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml; every other error code is
        // ignored.
        switch (code) {
        case -1:
        case -3:
            owner.lastBadHtml = htmlText;
            return;
        }
    }
}
