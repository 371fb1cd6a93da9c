/*
 * When run, removes dialog 3, resets and clears the player, and fills the track-info fields from
 * the item alone, with artist, album, year and shoutcast left empty. It then calls
 * synchronizeAPIIO and shows track-info dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoFallbackTask implements Runnable {
    final Audio288448 activity;
    final AudioItem item;
    
    TrackInfoFallbackTask(final Audio288448 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // 3: track info loading dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.resetPlayer();
        activity.clearPlayer();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.synchronizeAPIIO();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
