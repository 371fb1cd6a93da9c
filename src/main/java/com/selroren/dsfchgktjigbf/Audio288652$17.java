/*
 * Handles looked-up track info. It closes dialog 3, fills the owner's track fields from the item
 * and the info, using empty strings when the info is null, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288652$17 implements TrackInfoCallback {
		final Audio288652 owner;
		final AudioItem item;
		Audio288652$17(Audio288652 audio, AudioItem item2) {
			owner = audio;
			item = item2;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			Audio288652.access$5100(owner);
			owner.trackTitle = item.title;
			if (trackInfo != null) {
				owner.trackArtist = trackInfo.artist;
				owner.trackAlbum = trackInfo.album;
				owner.trackYear = trackInfo.year;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
			}
			// The shoutcast field is always cleared, whether or not info arrived.
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			Audio288652.access$4900(owner);
			owner.showingTrackInfo = true;
			Audio288652.access$5300(owner);
			owner.showDialog(2);
		}
	}
