/*
 * Shows the track info dialog using only what the audio item itself holds. It removes dialog 3 and
 * pending messages, takes title and description from the item, blanks artist, album, year and
 * shoutcast, sets the cover art size and then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio287667 activity;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(final Audio287667 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.removePendingMessages();
        activity.updateTrackInfoState();
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.setCoverArtSize();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
