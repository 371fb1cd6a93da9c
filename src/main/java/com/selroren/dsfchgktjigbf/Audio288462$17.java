/*
 * On receiving track info, removes dialog 3, fills the owner's trackInfo fields from the item's
 * title and description plus the result's artist, album and year, marks the info as shown and
 * opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288462$17 implements TrackInfoCallback {
    final Audio288462 owner;
    final AudioItem item;

    Audio288462$17(Audio288462 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio288462.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio288462.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio288462.access$5300(owner);
        owner.showDialog(2);
    }
}
