/*
 * Receives track info for an item, closes dialog 3, fills the activity's track-info fields and
 * opens dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result when it is non-null and are blank otherwise, and shoutcast is always blank.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoListener implements OnTrackInfoListener {
    final Audio288446 activity;
    final AudioItem item;

    TrackInfoListener(Audio288446 item1, AudioItem item2) {
        this.activity = item1;
        this.item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateRefreshState();
        activity.showDialog(2);
    }
}
