/*
 * Fills an Audio288439's track info fields when a TrackInfo arrives for one AudioItem, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item, while the artist,
 * album and year come from the TrackInfo.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoReadyListener implements TrackInfoCallback {
                final AudioItem item;
                final Audio288439 audio;

                TrackInfoReadyListener(Audio288439 paramAudioActivity,AudioItem paramAudioItem) {
                    audio = paramAudioActivity;
                    item = paramAudioItem;
                }

                @Override
                public final void onTrackInfoReady(TrackInfo paramTrackInfo) {
                    audio.removeDialog(3);
                    Audio288439.prepareTrackInfo(audio);
                    audio.trackInfoTitle=item.title;
                    // A null TrackInfo blanks artist, album and year instead of leaving values
                    // from an earlier track on screen.
                    if (paramTrackInfo != null) {
                        audio.trackInfoArtist = paramTrackInfo.artist;
                        audio.trackInfoAlbum = paramTrackInfo.album;
                        audio.trackInfoYear = paramTrackInfo.year;
                    } else {
                    	audio.trackInfoArtist="";
                    	audio.trackInfoAlbum="";
                    	audio.trackInfoYear="";
                    }
                	audio.trackInfoShoutcast="";
                    audio.trackInfoDescription = item.description;
	        		Audio288439.updateTrackInfo(audio);
                    audio.showingTrackInfo = true;
	        		// Controls are refreshed after updateTrackInfo here, whereas ShowTrackInfoTask
	        		// refreshes them before filling the fields.
	        		Audio288439.refreshTrackInfoControls(audio);
               		audio.showDialog(2);
                }
            }
