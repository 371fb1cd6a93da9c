/*
 * Fills the owner's track-info fields for one item when track info arrives, then closes dialog 3
 * and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288602TrackInfoCallback implements TrackInfoCallback {

    final Audio288602 owner;

    Audio288602TrackInfoCallback(Audio288602 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    final AudioItem item;

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // clearTrackInfo runs before the fields are assigned, so the values written below are the
        // ones that remain afterwards.
        Audio288602.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still leads to the dialog, with artist, album and year set to empty
        // strings instead of keeping earlier values.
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
        Audio288602.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio288602.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
