/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result and then shows
 * dialog 2 in place of dialog 3. The title and description come from the item, and the artist,
 * album and year come from the info object.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288469TrackInfoCallback implements TrackInfoCallback {
    final Audio288469 owner;
    final AudioItem item;

    Audio288469TrackInfoCallback(Audio288469 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio288469.resetTrackInfo(owner);

        // Track title
        owner.trackInfoTitle = item.title;

        // Track info object, or null
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // With no info object, these fields are set to empty strings instead of keeping
            // earlier values.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio288469.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        // The dialog is prepared only after the views have been updated with the new fields.
        Audio288469.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
