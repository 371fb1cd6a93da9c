/*
 * Handles the result of a metadata fetch for one audio item. On success it passes the track info
 * and item to the activity's showTrackInfo. On error codes -3 and -1 it stores the returned HTML
 * in the activity's lastBadHtml; other codes are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287601$16 implements MetadataFetchTask.DownloadListener {
         final Audio287601 this$0;
         final AudioItem item;

         Audio287601$16(Audio287601 audio, AudioItem audioitem) {
                 this$0 = audio;
                 item = audioitem;
         }

        @Override
        public final void onTrackInfo(TrackInfo2 trackinfo) {
                this$0.showTrackInfo(item, trackinfo);
        }

        @Override
        public final void onError(String html, int errorCode) {
                switch (errorCode) {
                        case -3:
                        case -1:
                                this$0.lastBadHtml = html;
                                break;
                        default:
                                break;
                }
        }
}
