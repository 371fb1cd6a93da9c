/*
 * A Runnable that shows track info built only from an AudioItem's title and description. It
 * dismisses dialog 3, cancels any pending info request, clears the artist, album, year and
 * shoutcast fields, applies them to the activity and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio288563 activity;
    
    ShowTrackInfoTask(final Audio288563 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.refreshPlayerState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
