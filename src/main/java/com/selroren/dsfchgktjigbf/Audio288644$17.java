/*
 * Track-info callback for one AudioItem: it removes dialog 3, refills the owner's track-info
 * fields and shows dialog 2 with the refresh action hidden.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288644$17 implements TrackInfoCallback {

    final Audio288644 owner;

    final AudioItem item;

    Audio288644$17(Audio288644 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        // Clearing first means no field from an earlier track survives.
        Audio288644.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Without info, artist, album and year are blanked; title and description always come
            // from the item.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio288644.populateTrackInfoFields(owner);

        owner.showingTrackInfo = true;
        Audio288644.hideRefreshAction(owner);

        owner.showDialog(2);
    }
}
