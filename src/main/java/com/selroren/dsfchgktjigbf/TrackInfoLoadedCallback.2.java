package com.selroren.dsfchgktjigbf;

/**
 * Fills the activity's track-info fields from the result and opens dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio287667 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(final Audio287667 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and pending messages are cleared first, so a queued fallback or
        // error can't run after real info has arrived.
        activity.removeDialog(3);
        
        activity.removePendingMessages();
        
        activity.trackInfoTitle = item.title;
        // With null info, artist, album and year are set to empty strings so the dialog shows
        // blanks instead of values left from an earlier track.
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
        activity.trackInfoDescription = item.description;
        
        activity.setCoverArtSize();

        activity.showingTrackInfo = true;
        
        activity.updateTrackInfoState();
        
        activity.showDialog(2);
    }
}
