/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, after
 * removing dialog 3 and hiding the refresh action.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288644$18 implements Runnable {

    final Audio288644 owner;

    final AudioItem item;

    Audio288644$18(Audio288644 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
    owner.removeDialog(3);

    Audio288644.clearTrackInfo(owner);
    Audio288644.hideRefreshAction(owner);

    owner.trackInfoTitle = item.title;
    // Artist, album, year and the shoutcast field are blanked, since here there is no track info
    // to fill them.
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio288644.populateTrackInfoFields(owner);

    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}
