/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast blank, as a Runnable that needs no looked-up details.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288584$18 implements Runnable {
    final Audio288584 activity;
    final AudioItem item;
    
    Audio288584$18(final Audio288584 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Audio288584.clearTrackInfo(this.activity);
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // the track-info listener.
        Audio288584.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio288584.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
