/*
 * Fills the enclosing Audio288601's track-info fields from a TrackInfo result for one AudioItem,
 * then shows dialog 2 once dialog 3 and the progress dialog are gone.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288601$17 implements TrackInfoCallback {
    final /* synthetic */ Audio288601 this$0;
    final /* synthetic */ AudioItem val$item;
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.dismissProgressDialog();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (null != trackInfo) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.fetchCurrentAlbumArtUrl();
        this$0.showingTrackInfo = true;
        this$0.setUpAdMob();
        this$0.showDialog(2);
    }
    Audio288601$17(Audio288601 audio288601, AudioItem audioItem) {
        this.this$0 = audio288601;
        this.val$item = audioItem;
    }
}
