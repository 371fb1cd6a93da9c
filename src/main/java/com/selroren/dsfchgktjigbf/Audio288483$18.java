/*
 * Fallback that shows dialog 2 for one AudioItem without fetched info: it removes dialog 3, clears
 * the pending progress state, cancels progressTrackInfo if set, and fills the fields from the
 * item's title and description only.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288483$18 implements Runnable {
    final Audio288483 this$0;
    final AudioItem val$item;
    
    Audio288483$18(final /* synthetic */ Audio288483 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cleanupPendingProgressDialogAndLoader();
        if (this.this$0.progressTrackInfo != null) {
            this.this$0.progressTrackInfo.cancel();
        }
        this.this$0.trackInfoTitle = this.val$item.title;
        // Empty strings overwrite any artist, album or year stored by an earlier loaded-info
        // callback.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.sendGoogleAnalyticsTrackInfoScreenView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
