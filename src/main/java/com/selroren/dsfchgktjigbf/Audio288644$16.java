/*
 * Download listener for one AudioItem: loaded details go to Audio288644.showTrackInfo with that
 * item, and for error codes -1 and -3 the description is kept in the owner's lastBadHtml, other
 * codes being ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288644$16 implements MetadataFetchTask.DownloadListener {

    final Audio288644 owner;

    final AudioItem item;

    Audio288644$16(Audio288644 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails info) {
        Audio288644.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String errorDescr, int errorCode) {
        switch (errorCode) {
            case -1:
                owner.lastBadHtml = errorDescr;
                break;

            case -3:
                owner.lastBadHtml = errorDescr;
                break;

            default:
                break;
        }
    }
}
