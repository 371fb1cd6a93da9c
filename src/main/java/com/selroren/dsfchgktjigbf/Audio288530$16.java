package com.selroren.dsfchgktjigbf;

/**
 * Callback for acquiring track information for an item.
 *
 */
final class Audio288530$16 implements TrackInfoDownloader.DownloadListener {

    /**
     * The outer class.
     */
    final Audio288530 outer;

    /**
     * The item.
     */
    final AudioItem item;

    /**
     * Sets initial field values.
     *
     * @param outer the outer class.
     * @param item  the item.
     */
    Audio288530$16(final Audio288530 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final DetailedTrackInfo info) {
        // Received full track information
        outer.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 store the message, and no UI is updated here; any other code is
     * ignored.
     */
    @Override
    public void onError(final String message, final int code) {
        switch (code) {
            case -3:
                // Fall through
            case -1:
                outer.lastErrorHtml = message;
            break;
            default: // Ignore
                // Do nothing
        }
    }
}
