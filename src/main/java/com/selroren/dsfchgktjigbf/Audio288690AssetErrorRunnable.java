/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * set to empty strings, then closes dialog 3 and shows dialog 2. The dialog is prepared with
 * setTrackInfoDialog before the fields are filled.
 */
package com.selroren.dsfchgktjigbf;

/** Shows the track info dialog without loaded track details. */
final class Audio288690AssetErrorRunnable implements Runnable {
    final Audio288690 owner;
    final AudioItem item;
    Audio288690AssetErrorRunnable(final Audio288690 owner,
        final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshMenu();
        owner.setTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayImage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
