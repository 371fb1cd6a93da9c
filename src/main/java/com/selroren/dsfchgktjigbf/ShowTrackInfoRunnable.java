/*
 * Shows the track info dialog for a playlist item using only the item's title and description. It
 * removes dialog 3 and resets and prepares the track info state. It then fills in the title and
 * description with the other fields blank, refreshes, sets showingTrackInfo and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio288473 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio288473 outer,
                                        AudioItem item) {
        audio = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio288473.resetTrackInfo(audio);
        // prepareTrackInfoDialog runs before the fields are set here, while TrackInfoReceiver runs
        // it after setting showingTrackInfo.
        Audio288473.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio288473.refreshTrackInfo(audio);
        // Set after the fields are refreshed and before dialog 2 is shown, so the flag is already
        // true when the dialog appears.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
