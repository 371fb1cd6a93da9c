/*
 * When track info arrives for one AudioItem, closes the owner's dialog 3, cancels the pending
 * fallback, fills the owner's track-info fields and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288684TrackInfoCallback implements TrackInfoCallback {
    final Audio288684 owner;
    final AudioItem item;

    Audio288684TrackInfoCallback(final Audio288684 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismiss 'Please wait' dialog

        owner.removeDialog(3);

        // Cancel any fallback handler that may be waiting

        owner.cancelTrackInfoFallback();

        owner.trackInfoTitle = item.title;

        // A null info still shows the dialog, with empty artist, album and year; title and
        // description always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Generate track info

        owner.generateTrackInfo();

        // Display the track info

        owner.showingTrackInfo = true;

        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }    //onTrackInfo()

}
