package com.selroren.dsfchgktjigbf;

/**
 * {@link Runnable} instance used to show only the item's basic track
 * information.
 *
 */
final class Audio288530$18 implements Runnable {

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
     * @param outer1 the outer class.
     * @param item1  the item.
     */
    Audio288530$18(final Audio288530 outer1, final AudioItem item1) {
        super();
        outer = outer1;
        item = item1;
    }

    /**
     * This is the same display as Audio288530$17 with null info, except that the panel is shown
     * before the fields are filled.
     */
    @Override
    public void run() {
        // Update track information
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.showTrackInfoPanel();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Update track information fields and raise track information dialog
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
