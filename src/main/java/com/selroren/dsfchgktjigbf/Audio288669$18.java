/*
 * Fills the Audio288669 track fields with only the item's title and path, leaving artist, album,
 * year and comment empty, then marks the track info loaded and shows dialog 2 after removing
 * dialog 3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288669$18 implements Runnable {
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio288669.access$5100(audio);
        Audio288669.access$5300(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio288669.access$4900(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }

	private final AudioItem item;
	private final Audio288669 audio;

    Audio288669$18(Audio288669 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }
}
