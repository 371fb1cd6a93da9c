package com.selroren.dsfchgktjigbf;

/**
 * Fills the track-info fields from loaded data, using empty strings when nothing loaded, then
 * swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoLoadCallback {

    final Audio287620 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio287620 audio1, AudioItem item) {
        audio = audio1;
        this.item = item;
    }
	
    @Override
    public final void onLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown so both are never on screen together.
        audio.removeDialog(3);
        Audio287620.resetTrackInfoFields(audio);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio287620.refreshTrackInfoViews(audio);
        // The flag is set before the dialog update so that update sees the info as shown.
        audio.showingTrackInfo = true;
        Audio287620.updateTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
