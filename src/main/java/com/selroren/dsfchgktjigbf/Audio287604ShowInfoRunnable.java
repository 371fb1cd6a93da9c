package com.selroren.dsfchgktjigbf;

/**
 * {@code Runnable} used to show an {@code AudioItem}'s static info.
 */

final class Audio287604ShowInfoRunnable implements Runnable
{
	/** Enclosing instance. */
	private final Audio287604 outer;
	/** Associated {@code AudioItem}. */
	private final AudioItem item;


	/** Constructor.
	 * @param outer enclosing instance
	 * @param item associated {@code AudioItem}
	 */
	Audio287604ShowInfoRunnable(final Audio287604 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item  = item;
	}


	@Override
	public final void run()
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
		// Here the dialog is prepared before the fields are set, unlike the callback path, which
		// prepares it after updateTrackInfoViews().
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;

		// Static info has no downloaded metadata, so artist, album, year and shoutcast are always
		// blanked.
		outer.trackInfoArtist     = "";
		outer.trackInfoAlbum      = "";
		outer.trackInfoYear       = "";
		outer.trackInfoShoutcast  = "";

		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		//
		// Set a flag indicating that track info is showing, then show the
		// track info dialog.
		//
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
