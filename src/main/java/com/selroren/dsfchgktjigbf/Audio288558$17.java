/*
 * Callback that fills the owner's track-info fields from the captured item and the received info,
 * then replaces dialog 3 with dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288558$17 implements TrackInfoCallback {
    final Audio288558 this$0;
    final AudioItem val$audioItem;

    Audio288558$17(Audio288558 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields cleared before new values are set; the views are
        // refreshed before the dialog is prepared and shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoFields();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null info leaves artist, album and year blank, while title and description always come
        // from the item.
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
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
