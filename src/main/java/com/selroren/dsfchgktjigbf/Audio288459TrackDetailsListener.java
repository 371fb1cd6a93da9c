/*
 * Receives fetched TrackInfo for one AudioItem and shows it: closes dialog 3, takes title and
 * description from the item and artist, album and year from the TrackInfo, then refreshes the
 * views and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288459TrackDetailsListener implements TrackInfoCallback {
    final Audio288459 owner;
    final AudioItem track;

    Audio288459TrackDetailsListener(Audio288459 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackDialog();
        owner.trackInfoTitle = track.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year.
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
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
