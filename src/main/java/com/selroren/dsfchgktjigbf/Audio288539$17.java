/*
 * Callback that closes dialog 3, fills the outer activity's track-info fields for one AudioItem,
 * and opens dialog 2 to show them.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288539$17 implements TrackInfoCallback {
    final Audio288539 this$0;
    final AudioItem val$ai;

        Audio288539$17(Audio288539 audio, AudioItem audioitem)
        {
            this$0 = audio;
            val$ai = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata)
        {
            this$0.removeDialog(3);
            Audio288539.access$5100(this$0);
            this$0.trackInfoTitle = val$ai.title;
            // Null metadata leaves artist, album and year as empty strings instead of null, while
            // the Shoutcast field is always cleared and title and description come from the item.
            if(metadata != null)
            {
                this$0.trackInfoArtist = metadata.artist;
                this$0.trackInfoAlbum = metadata.album;
                this$0.trackInfoYear = metadata.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$ai.description;
            Audio288539.access$4900(this$0);
            // showingTrackInfo is set before dialog 2 is shown.
            this$0.showingTrackInfo = true;
            Audio288539.access$5300(this$0);
            this$0.showDialog(2);
        }
}
