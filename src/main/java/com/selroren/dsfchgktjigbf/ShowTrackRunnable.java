/*
 * Runnable that shows an item's title and description in dialog 2 on an Audio288608 after closing
 * dialog 3, with artist, album, year and shoutcast cleared.
 */
package com.selroren.dsfchgktjigbf;

final class ShowTrackRunnable implements Runnable {
    final Audio288608 activity;
	final AudioItem item;

	ShowTrackRunnable(Audio288608 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the item with empty metadata; unlike Audio288608TrackInfoCallback, prepareTrackView
	 * runs before the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio288608.resetTrackState(activity);
        Audio288608.prepareTrackView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio288608.refreshTrackView(activity);
		// The flag is raised only after the view refresh, just before the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
