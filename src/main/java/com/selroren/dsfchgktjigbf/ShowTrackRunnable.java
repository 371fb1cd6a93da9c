package com.selroren.dsfchgktjigbf;

final class ShowTrackRunnable implements Runnable {
    final Audio288608 activity;
	final AudioItem item;

	ShowTrackRunnable(Audio288608 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the item with empty metadata; unlike TrackInfoListener, prepareTrackView runs before
	 * the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio288608.resetTrackState(activity);
        Audio288608.prepareTrackView(activity);
		activity.trackName = item.name;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.description = "";
		activity.url = item.url;
		Audio288608.refreshTrackView(activity);
		activity.loaded = true;
		activity.showDialog(2);

	}
}
