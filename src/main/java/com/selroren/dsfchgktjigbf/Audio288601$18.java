/*
 * Shows the same track-info dialog as the TrackInfo callback, but with only the item's title and
 * description and every other field blank, after removing dialog 3 and the progress dialog.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288601$18 implements Runnable {
    final /* synthetic */ Audio288601 this$0;
    final /* synthetic */ AudioItem val$item;
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.dismissProgressDialog();
        this$0.setUpAdMob();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.fetchCurrentAlbumArtUrl();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    Audio288601$18(Audio288601 audio288601, AudioItem audioItem) {
        this.this$0 = audio288601;
        this.val$item = audioItem;
    }
}
