/*
 * Once track info for one AudioItem arrives, removes dialog 3, fills the Audio288669 track fields
 * from the item and the info, marks the info loaded and shows dialog 2. A null trackInfo leaves
 * artist, album and year as empty strings, while the title and path always come from the item.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288669$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio288669.access$5100(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio288669.access$4900(audio);
        audio.trackInfoLoaded = true;
        Audio288669.access$5300(audio);
        audio.showDialog(2);
    }

	private final AudioItem item;
	private final Audio288669 audio;

    Audio288669$17(Audio288669 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }
}
