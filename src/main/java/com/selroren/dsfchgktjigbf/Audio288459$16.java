package com.selroren.dsfchgktjigbf;

final class Audio288459$16 implements TrackInfoDownloader.DownloadListener {
    final Audio288459 owner;
    final AudioItem track;

    Audio288459$16(Audio288459 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(track, trackInfo);
    }

    @Override
    public final void onFailure(String text, int code) {
        // Response text is kept only for codes -3 and -1; other failures are ignored.
        switch (code) {
        case -3:
        case -1:
            // keep the response text for these error codes
            owner.lastBadHtml = text;
            break;
        default:
            break;
        }
    }
}
