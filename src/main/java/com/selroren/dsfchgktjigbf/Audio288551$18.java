/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, after
 * removing dialog 3 and clearing artist, album, year and shoutcast. Unlike Audio288551$17, it
 * resets the views before refreshing the labels.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288551$18 implements Runnable {
    final Audio288551 this$0;
    final AudioItem val$a;

    Audio288551$18(Audio288551 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
