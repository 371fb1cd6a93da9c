/*
 * Fills the activity's track-info fields when details for the captured item arrive, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item; artist, album and year
 * come from trackInfo, or are blank when it is null.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288584$17 implements TrackInfoListener {
    final Audio288584 activity;
    final AudioItem item;
    
    Audio288584$17(final Audio288584 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio288584.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio288584.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Called after the fields and views are set and showingTrackInfo is true, just before
        // showDialog(2).
        Audio288584.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
