/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving the artist, album, year and Shoutcast fields blank; it matches Audio288539$17 receiving
 * null metadata, except that access$5300 runs before the fields are set.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288539$18 implements Runnable {
    final Audio288539 this$0;
    final AudioItem val$ai;

        Audio288539$18(Audio288539 audio, AudioItem audioitem)
        {
            this$0 = audio;
            val$ai = audioitem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Audio288539.access$5100(this$0);
            Audio288539.access$5300(this$0);
            this$0.trackInfoTitle = val$ai.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$ai.description;
            Audio288539.access$4900(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
}
