/*
 * Fills the activity's track info fields for one item when a track info result arrives and then
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from the result. The SHOUTcast field is always cleared.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio288448 activity;
    final AudioItem item;
    
    TrackInfoReceiver(final Audio288448 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // 3: track info loading dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.resetPlayer();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.synchronizeAPIIO();
        activity.showingTrackInfo = true;
        activity.clearPlayer();
        activity.showDialog(2);
    }
}
