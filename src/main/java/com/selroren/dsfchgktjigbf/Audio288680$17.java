/*
 * Callback that fills the activity's track-info fields for one AudioItem and opens the info
 * dialog. clearTrackInfo runs first so it cannot wipe the values set next. Title and description
 * come from the item, artist, album and year from trackInfo, and shoutcast is always blanked.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288680$17 implements TrackInfoCallback {
    final Audio288680 this$0;
    final AudioItem val$item;

    Audio288680$17(Audio288680 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio288680.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the dialog, with artist, album and year as empty strings.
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
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio288680.refreshTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and the fields are refreshed, so the view reflects
        // the new values.
        Audio288680.updateTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
