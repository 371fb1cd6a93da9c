package com.selroren.dsfchgktjigbf;

/**
 * Shows the track info received for an {@code AudioItem}.
 */

final class Audio287608TrackInfoCallback implements TrackInfoCallback
{
	/** Enclosing instance. */
	private final Audio287608 outer;
	/** Associated {@code AudioItem}. */
	private final AudioItem item;


	/** Constructor.
	 * @param outer enclosing instance
	 * @param item associated {@code AudioItem}
	 */
	Audio287608TrackInfoCallback(final Audio287608 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		//
		// No matter what else happened, remove the "waiting for track info"
		// dialog right away.
		//
		outer.removeDialog(3);

		//
		// Clear old track info and update the view with the new info.
		//
		outer.clearTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null track info is allowed; the fields are set to empty strings so the views always
		// have text.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		//
		// Set a flag indicating that track info is showing, then show the
		// track info dialog.
		//
		outer.showingTrackInfo = true;
		// The dialog is prepared after the views are updated, so it shows the new values when
		// showDialog(2) runs.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
