/*
 * Connects a MetadataFetchTask download for one AudioItem to the owner: results go to
 * showTrackInfo with that item, and errors with codes -1 or -3 only store their text in
 * lastBadHtml.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288459TrackLoadListener implements MetadataFetchTask.DownloadListener {
    final Audio288459 owner;
    final AudioItem track;

    Audio288459TrackLoadListener(Audio288459 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(track, trackInfo);
    }

    @Override
    public final void onError(String text, int code) {
        switch (code) {
        case -3:
        case -1:
            // keep the response text for these error codes
            owner.lastBadHtml = text;
            break;
        // Other codes are dropped; no dialog is closed or shown here.
        default:
            break;
        }
    }
}
