/*
 * Track-info callback for one AudioItem. It removes dialog 3 and hides the refresh action, then
 * fills the Audio288551 artist, album and year from the TrackInfo, or with empty strings when it
 * is null. Title and description come from the item; labels and views are then refreshed and
 * dialog 2 is shown.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288551$17 implements TrackInfoListener {
    final Audio288551 this$0;
    final AudioItem val$a;

    Audio288551$17(Audio288551 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$a.title;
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
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoLabels();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoViews();
        this$0.showDialog(2);
    }
}
