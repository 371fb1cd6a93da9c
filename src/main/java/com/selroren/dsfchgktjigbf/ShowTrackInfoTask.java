/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio288439, showing the item's own title
 * and description and blanking the artist, album, year and shoutcast fields.
 */
package com.selroren.dsfchgktjigbf;

final class ShowTrackInfoTask implements Runnable{
        final AudioItem item;
        final Audio288439 audio;

        ShowTrackInfoTask(Audio288439 paramAudioActivity,AudioItem paramAudioItem) {
          audio = paramAudioActivity;
          item = paramAudioItem;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Audio288439.prepareTrackInfo(audio);
			Audio288439.refreshTrackInfoControls(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio288439.updateTrackInfo(audio);
            // showingTrackInfo is set before showDialog(2), the same order TrackInfoReadyListener
            // uses.
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
      }
