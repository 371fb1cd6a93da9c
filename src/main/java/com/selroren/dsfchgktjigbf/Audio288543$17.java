/*
 * Callback that removes dialog 3, fills the outer object's track-info fields from the received
 * TrackInfo and the item, then shows dialog 2. A null TrackInfo leaves artist, album and year
 * empty, while title and description still come from the item.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288543$17 implements TrackInfoCallback {
    final /* synthetic */ Audio288543 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio288543$17(Audio288543 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio288543.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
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
        // The text is refreshed only after every field above has been set, so it reflects all of
        // them.
        Audio288543.refreshTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        Audio288543.updateTrackInfoState(this$0);
        this$0.showDialog(2);
    }
}
