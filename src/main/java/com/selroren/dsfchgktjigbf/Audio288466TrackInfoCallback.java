/*
 * Receives a TrackInfo lookup result for one AudioItem and fills the owner's track-info fields
 * from both, taking title and description from the item and artist, album and year from the
 * result, then refreshes the text and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288466TrackInfoCallback implements TrackInfoCallback {
    final Audio288466 owner;
    final AudioItem item;

    Audio288466TrackInfoCallback(Audio288466 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
