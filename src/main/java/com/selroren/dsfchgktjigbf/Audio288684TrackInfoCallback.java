package com.selroren.dsfchgktjigbf;

/**
 * Fills the owner's track-info fields from a lookup result and shows dialog 2 in place of the wait
 * dialog 3.
 */
final class Audio288684TrackInfoCallback implements TrackInfoListener {
    final Audio288684 owner;
    final AudioItem item;

    Audio288684TrackInfoCallback(final Audio288684 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dismiss 'Please wait' dialog

        owner.removeDialog(3);

        // Cancel any fallback handler that may be waiting

        owner.cancelTrackInfoFallback();

        owner.trackInfoTitle = item.c;

        // A null result still shows the dialog, with empty artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.c;
            owner.trackInfoAlbum = info.d;
            owner.trackInfoYear = info.e;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.d;

        // Generate track info

        owner.generateTrackInfo();

        // Display the track info

        owner.showingTrackInfo = true;

        owner.cancelHideTitles();
        owner.showDialog(2);
    }    //onTrackInfoLoaded()

}
