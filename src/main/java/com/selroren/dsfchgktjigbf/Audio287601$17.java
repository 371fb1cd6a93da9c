package com.selroren.dsfchgktjigbf;

/**
 * Fills the activity's track-info fields for one item when info arrives, then shows the info
 * dialog.
 */
final class Audio287601$17 implements TrackInfoCallback {
         final Audio287601 this$0;
         final AudioItem item;

         Audio287601$17(Audio287601 audio, AudioItem audioitem) {
                 this$0 = audio;
                 item = audioitem;
         }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
                // Removes dialog 3 before the info dialog 2 is shown, so the two are not on screen
                // together.
                this$0.removeDialog(3);
                this$0.clearTrackInfo();
                this$0.trackInfoTitle = item.title;
                // A null result still shows the dialog, with blank artist, album and year but the
                // item's title and description.
                if (trackinfo != null) {
                        this$0.trackInfoArtist = trackinfo.artist;
                        this$0.trackInfoAlbum = trackinfo.album;
                        this$0.trackInfoYear = trackinfo.year;
                } else {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = item.description;
                this$0.refreshTrackInfoViews();
                // The views are refreshed and the flag set before the dialog is prepared and
                // shown, so it opens with the new values.
                this$0.showingTrackInfo = true;
                this$0.prepareTrackInfoDialog();
                this$0.showDialog(2);
        }
}
