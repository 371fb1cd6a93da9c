/*
 * Shows the track-info dialog for an item without fetched metadata. It removes dialog 3, clears
 * the fields and leaves artist, album and year blank. Only the item's own title and description
 * are filled, then the views are refreshed and dialog 2 is shown.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287601$18 implements Runnable {
        final Audio287601 this$0;
        final AudioItem item;

        Audio287601$18(Audio287601 audio, AudioItem audioitem) {
                this$0 = audio;
                item = audioitem;
        }

        @Override
        public final void run() {
                this$0.removeDialog(3);
                this$0.clearTrackInfo();
                this$0.prepareTrackInfoDialog();
                this$0.trackInfoTitle = item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = item.description;
                this$0.refreshTrackInfoViews();
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
        }
}
