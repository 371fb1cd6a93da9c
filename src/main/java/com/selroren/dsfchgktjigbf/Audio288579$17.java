/*
 * Fills the activity's track info fields once info arrives, taking title and description from the
 * audio item and artist, album and year from the result. It closes dialog 3, calls the activity's
 * access$5100, access$4900 and access$5300 helpers, sets showingTrackInfo and then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288579$17 implements TrackInfoCallback
{
    final AudioItem val$audioItem;
    final Audio288579 audio;
    
    Audio288579$17(final Audio288579 audio, final AudioItem val$audioItem) {
        this.audio = audio;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio288579.access$5100(this.audio);
        this.audio.trackInfoTitle = this.val$audioItem.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$audioItem.description;
        Audio288579.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio288579.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
