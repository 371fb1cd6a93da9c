/*
 * Fallback that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * with the other track-info fields blank.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288558$18 implements Runnable {
    final Audio288558 this$0;
    final AudioItem val$audioItem;

    Audio288558$18(Audio288558 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoFields();
        // Unlike the callback in Audio288558$17, this prepares the dialog before the fields are
        // filled in.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
