/*
 * Runs when a track-info lookup for one item finishes. Title and description come from the item;
 * artist, album and year come from the result, or are empty when it is null. Dialog 3 is removed,
 * setTrackInfoDialog is called only after every field is set, and dialog 2 is then shown.
 */
package com.selroren.dsfchgktjigbf;

/** Track Info Dialog Track Info Listener Implementation. */
final class Audio288690AssetInfoCallback implements TrackInfoCallback {
    final Audio288690 owner;
    final AudioItem item;
    Audio288690AssetInfoCallback(final Audio288690 owner,
        final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshMenu();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayImage();
        owner.showingTrackInfo = true;
        owner.setTrackInfoDialog();
        owner.showDialog(2);
    }
}
