/*
 * Fallback that shows track details without looked-up info. It fills title and description from
 * the item, blanks the other fields and opens dialog 2; unlike the info callback, it calls
 * access$5300 before filling the fields.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288652$18 implements Runnable {
		final Audio288652 owner;
		final AudioItem item;
		Audio288652$18(Audio288652 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio288652.access$5100(owner);
			Audio288652.access$5300(owner);
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			Audio288652.access$4900(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
