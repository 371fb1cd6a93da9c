/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and trackInfoShoutcast empty.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288543$18 implements Runnable {
    final /* synthetic */ Audio288543 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio288543$18(Audio288543 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio288543.resetTrackInfo(this$0);
        // Unlike the TrackInfo callback, this path updates the state before the fields are set and
        // before showingTrackInfo becomes true.
        Audio288543.updateTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio288543.refreshTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
