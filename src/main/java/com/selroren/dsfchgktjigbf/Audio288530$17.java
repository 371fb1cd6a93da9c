package com.selroren.dsfchgktjigbf;

/**
 * Method called after track information has been loaded.
 * If track information is <code>null</code>, only basic information is
 * displayed.
 *
 */
final class Audio288530$17 implements TrackInfoCallback {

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
    Audio288530$17(final Audio288530 outer1, final AudioItem item1) {
        super();
        outer = outer1;
        item = item1;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public void onLoaded(final TrackInfo info) {
        // Update track information
        outer.removeDialog(3);
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            // Use as is
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            // Set track information fields to empty string
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always cleared because this source has no such data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Update track information fields and raise track information dialog
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showTrackInfoPanel();
        // The flag and panel are set before showDialog, so dialog creation sees the track info
        // state.
        outer.showDialog(2);
    }
}
