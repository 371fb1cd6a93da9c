package com.selroren.dsfchgktjigbf;

/**
 * Fills the activity's track-info fields once the lookup returns, then swaps dialog 3 for dialog
 * 2.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio288473 audio;
    final AudioItem item;
    
    TrackInfoReceiver(Audio288473 outer,
                                    AudioItem item) {
        audio = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        audio.removeDialog(3);
        Audio288473.access$5100(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so nothing from a previous track carries over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio288473.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio288473.access$5300(audio);
        audio.showDialog(2);
    }
}
