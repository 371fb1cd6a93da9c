/*
 * Relays a TrackInfoDownloader result for one AudioItem back to an Audio288439 instance: a
 * download goes to the static Audio288439.onTrackInfoDownloaded together with the item, and an
 * error stores its message in lastErrorHtml only for codes -3 and -1.
 */
package com.selroren.dsfchgktjigbf;

final class AudioItemDownloadListener implements TrackInfoDownloader.DownloadListener {
                final AudioItem item;
                final Audio288439 audio;

                AudioItemDownloadListener(Audio288439 paramAudioActivity,AudioItem paramAudioItem) {
                    audio = paramAudioActivity;
                    item = paramAudioItem;
                }

                @Override
                public final void onDownloaded(TrackInfo2 paramTrackInfo2) {
                    Audio288439.onTrackInfoDownloaded(audio, item, paramTrackInfo2);
                }

                @Override
                public final void onError(String paramString, int paramInt) {
                    // Other codes leave lastErrorHtml unchanged, so it keeps any earlier message.
                    switch (paramInt) {
                    case -3:
                    case -1:
                        audio.lastErrorHtml = paramString;
                        break;
                    default:
                        break;
                    }
                }
            }
