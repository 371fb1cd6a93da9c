/*
 * Receives fetch callbacks for one item: track info goes with that item to
 * Audio288462.access$3100, and a result with code -1 or -3 stores its html in owner.lastHtml,
 * while other codes are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288462$16 implements MetadataFetchTask.DownloadListener {
    final Audio288462 owner;
    final AudioItem item;

    Audio288462$16(Audio288462 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        Audio288462.access$3100(owner, item, trackinfo2);
    }

    @Override
    public final void onResult(String html, int code) {
        switch (code) {
            case -1:
            case -3:
                owner.lastHtml = html;
                break;
        }
    }
}
