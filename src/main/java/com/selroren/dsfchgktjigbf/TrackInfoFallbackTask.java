package com.selroren.dsfchgktjigbf;

/**
 * Shows track info from the item alone, with empty artist, album and year, when no lookup result
 * is used.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio288684 owner;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio288684 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        // Dismiss 'Please wait' dialog

        owner.removeDialog(3);

        // Cancel any fallback handler that may be waiting

        owner.cancelTrackInfoFallback();

        owner.stopRefreshAnimation();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Generate track info

        owner.generateTrackInfo();

        // Display the track info

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }    //run()

}
