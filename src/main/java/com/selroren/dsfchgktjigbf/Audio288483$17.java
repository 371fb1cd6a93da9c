/*
 * Callback for loaded track info on one AudioItem: it removes dialog 3, clears the pending
 * progress state, copies the item's title and description plus the info's artist, album and year
 * into Audio288483 fields, records a screen view, then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288483$17 implements TrackInfoListener {
    final Audio288483 this$0;
    final AudioItem val$item;
    
    Audio288483$17(final /* synthetic */ Audio288483 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo progressTrackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cleanupPendingProgressDialogAndLoader();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with empty strings for artist, album and year.
        if (progressTrackInfo != null) {
            this.this$0.trackInfoArtist = progressTrackInfo.artist;
            this.this$0.trackInfoAlbum = progressTrackInfo.album;
            this.this$0.trackInfoYear = progressTrackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.sendGoogleAnalyticsTrackInfoScreenView();
        this.this$0.showingTrackInfo = true;
        // progressTrackInfo is cancelled only when set, and before dialog 2 is shown.
        if (this.this$0.progressTrackInfo != null) {
            this.this$0.progressTrackInfo.cancel();
        }
        this.this$0.showDialog(2);
    }
}
