/*
 * Shows track info built from the AudioItem alone: it removes dialog 3, clears the owner's fields,
 * leaves artist, album, year and shoutcast empty, refreshes the text and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288466ShowInfoRunnable implements Runnable {
    final Audio288466 owner;
    final AudioItem item;

    Audio288466ShowInfoRunnable(Audio288466 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        // Set before showDialog so the flag is already true when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
