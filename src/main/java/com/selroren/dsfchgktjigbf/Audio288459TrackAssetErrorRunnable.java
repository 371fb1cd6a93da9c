/*
 * Shows track details built only from the AudioItem's own title and description, with artist,
 * album, year and shoutcast blanked, after closing dialog 3 and before showing dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288459TrackAssetErrorRunnable implements Runnable {
    final Audio288459 owner;
    final AudioItem track;

    Audio288459TrackAssetErrorRunnable(Audio288459 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackDialog();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
