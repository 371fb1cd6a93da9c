/*
 * Receives a TrackInfo for the captured AudioItem, then fills this$0's track-info fields and shows
 * dialog 2 after removing dialog 3. The title and description always come from the item, and
 * artist, album and year come from the TrackInfo. The shoutcast field is always empty.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287670TrackInfoCallback implements TrackInfoCallback {
    final Audio287670 this$0;
    final AudioItem val$audioItem;

    Audio287670TrackInfoCallback(Audio287670 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfo();
        // The flag is set before prepareTrackInfoDialog and showDialog so they see the track-info
        // mode.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
