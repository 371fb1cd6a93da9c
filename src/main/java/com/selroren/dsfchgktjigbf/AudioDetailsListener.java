/*
 * Passes downloaded metadata for one item to owner.showTrackInfo. On error codes -1 and -3 it
 * stores the information string in owner.lastBadHtml and ignores all other codes.
 */
package com.selroren.dsfchgktjigbf;

import com.selroren.dsfchgktjigbf.MetadataFetchTask.DownloadListener;

final class AudioDetailsListener implements DownloadListener {
    final Audio288684 owner;
    final AudioItem item;

    AudioDetailsListener(Audio288684 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info2) {
        owner.showTrackInfo(item, info2);
    }

    @Override
    public final void onError(String information, int errCode) {
        switch (errCode) {
            case -1:
            case -3: {
                owner.lastBadHtml = information;
                break;
            }
            default: {
                break;
            }
        }
    }

}
