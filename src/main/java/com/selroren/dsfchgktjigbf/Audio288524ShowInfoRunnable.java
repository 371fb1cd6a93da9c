/*
 * Runnable that resets the owner's track-info fields and fills them from the audio item alone,
 * taking its title and description and blanking the other fields. It then refreshes them and shows
 * dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288524ShowInfoRunnable implements java.lang.Runnable {
	final com.selroren.dsfchgktjigbf.Audio288524 owner;
	final com.selroren.dsfchgktjigbf.AudioItem item;
	Audio288524ShowInfoRunnable(com.selroren.dsfchgktjigbf.Audio288524 owner, com.selroren.dsfchgktjigbf.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio288524.resetTrackInfo(owner);
        Audio288524.prepareTrackInfoDialog(owner);
		// No track info available: only the item's own data is shown
		owner.trackInfoTitle = item.title;
		// Empty strings rather than null overwrite any values left from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";				
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio288524.refreshTrackInfo(owner);

		owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
