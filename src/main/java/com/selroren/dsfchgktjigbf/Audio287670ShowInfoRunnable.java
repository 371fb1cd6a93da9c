/*
 * Shows dialog 2 on this$0 with only the captured item's title and description, after removing
 * dialog 3 and resetting the track info. The artist, album, year and shoutcast fields are set to
 * empty strings, and refreshTrackInfo runs once every field is set.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287670ShowInfoRunnable implements Runnable {
    final Audio287670 this$0;
    final AudioItem val$audioItem;

    Audio287670ShowInfoRunnable(Audio287670 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Unlike the loaded case, prepareTrackInfoDialog runs before the fields are filled.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfo();
        // The flag is set before showDialog so the dialog opens in track-info mode.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
