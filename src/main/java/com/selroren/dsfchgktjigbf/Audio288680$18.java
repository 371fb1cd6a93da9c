/*
 * Opens the track-info dialog for an AudioItem using only its title and description, with every
 * other field blank. Unlike the callback that receives a TrackInfo, updateTrackInfoView runs
 * straight after clearTrackInfo, before the fields are filled and before showingTrackInfo is set.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288680$18 implements Runnable {
    final Audio288680 this$0;
    final AudioItem val$item;

    Audio288680$18(Audio288680 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio288680.clearTrackInfo(this.this$0);
        Audio288680.updateTrackInfoView(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio288680.refreshTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
