/*
 * Listener made for one AudioItem that forwards fetched track info, together with that item, to
 * the Audio288539 instance it was created in.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288539$16 implements TrackInfoFetcher.DownloadListener {
    final Audio288539 this$0;
    final AudioItem val$ai;

        Audio288539$16(Audio288539 audio, AudioItem audioitem)
        {
            this$0 = audio;
            val$ai = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackinfo)
        {
            Audio288539.access$3100(this$0, val$ai, trackinfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only error codes -3 and -1 keep the message in lastErrorHtml; other codes are
            // ignored.
            if(i == -3 || i == -1)
                this$0.lastErrorHtml = s;
        }
}
