/*
 * A listener that fills the activity's track-info fields when a lookup returns, then shows dialog
 * 2. Title and description come from the AudioItem; artist, album and year come from the
 * TrackInfo, or are empty when it is null.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoLoadListener implements TrackInfoListener {

    final AudioItem item;
    final Audio288563 activity;
    
    TrackInfoLoadListener(final Audio288563 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, the player state is refreshed after the fields are applied,
        // not before.
        activity.refreshPlayerState();
        activity.showDialog(2);
    }
    
}
