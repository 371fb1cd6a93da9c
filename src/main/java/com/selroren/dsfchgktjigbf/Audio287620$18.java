package com.selroren.dsfchgktjigbf;

/**
 * Shows dialog 2 with only the item's own title and description, blanking the artist, album, year
 * and shoutcast fields.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio287620 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio287620 audio1, AudioItem item) {
        audio = audio1;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio287620.resetTrackInfoFields(audio);
        // Here the dialog is updated before the fields are filled, unlike the loaded-info path.
        Audio287620.updateTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio287620.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
