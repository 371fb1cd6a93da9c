/*
 * Shows the track-info dialog for one item using only its title and description, with the artist,
 * album, year and shoutcast fields blanked.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288602ShowTrackInfoRunnable implements Runnable {

    final Audio288602 owner;

    Audio288602ShowTrackInfoRunnable(Audio288602 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    final AudioItem item;

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio288602.clearTrackInfo(owner);
        // Unlike the TrackInfoCallback path, views are updated before the fields are filled, and
        // are refreshed only afterwards.
        Audio288602.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio288602.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
