/*
 * Runnable that shows dialog 2 with only the item's title and description and blanks the other
 * track-info fields; unlike the listener version, access$5300 runs before the fields are filled.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288590$18
implements Runnable
{

	final Audio288590 audio;
	final AudioItem item;

	Audio288590$18( Audio288590 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio288590.access$5100(audio);
		Audio288590.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio288590.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
