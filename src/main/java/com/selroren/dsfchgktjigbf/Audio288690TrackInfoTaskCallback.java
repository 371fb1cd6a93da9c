/*
 * Connects a metadata fetch for one item back to the owner. A result is handed straight to
 * showTrackInfo together with the item, while an error only records the error id in lastBadHtml
 * for codes -3 and -1. Any other error code is ignored.
 */
package com.selroren.dsfchgktjigbf;

/** MetadataFetchTask Download Listener Implementation. */
final class Audio288690TrackInfoTaskCallback implements MetadataFetchTask.DownloadListener {
    final Audio288690 owner;
    final AudioItem item;
    Audio288690TrackInfoTaskCallback(final Audio288690 owner,
        final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
    /** {@inheritDoc} */
    @Override
    public final void onError(final String errorId, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = errorId;
                break;
            default:
                break;
        }
    }
}
