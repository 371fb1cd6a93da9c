package com.selroren.dsfchgktjigbf;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio288469ShowInfoRunnable implements Runnable {
    final Audio288469 owner;
    final AudioItem item;

    Audio288469ShowInfoRunnable(Audio288469 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }
    
	@Override
	public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        owner.removeDialog(3);

        Audio288469.resetTrackInfo(owner);
        // Runs before the fields are filled, unlike Audio288469TrackInfoCallback, which fills the
        // fields first and prepares the dialog afterwards.
        Audio288469.prepareTrackInfoDialog(owner);

        // Track title
        owner.trackInfoTitle = item.title;

        // No track info available
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio288469.updateTrackInfoViews(owner);

        // showingTrackInfo is set before showDialog(2), in the same order the other track-info
        // paths use.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
