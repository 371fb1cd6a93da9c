/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and shoutcast blank, then refreshes the views and opens dialog 2. The fields are set after
 * clearTrackInfo and before updateTrackInfoViews reads them.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoFallback implements Runnable {
    final Audio288446 activity;
    final AudioItem item;

    TrackInfoFallback(Audio288446 item1, AudioItem item2) {
        this.activity = item1;
        this.item = item2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.updateRefreshState();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
