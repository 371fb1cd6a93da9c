package com.selroren.dsfchgktjigbf;

/**
 * Track-info callback for one AudioItem. It closes dialog 3, fills the outer's trackInfo fields
 * from the item and the optional TrackInfo, and opens dialog 2.
 */
final class Audio288454$17 implements TrackInfoListener {
    final Audio288454 outer;
    final AudioItem item;

    Audio288454$17(Audio288454 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio288454.access$5100(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank and the
        // item's own title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio288454.access$4900(this.outer);
        // The fields and the showingTrackInfo flag are set before showDialog(2), so the dialog is
        // built from the values just assigned.
        this.outer.showingTrackInfo = true;
        Audio288454.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
