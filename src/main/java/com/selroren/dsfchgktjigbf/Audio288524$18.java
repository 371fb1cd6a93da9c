package com.selroren.dsfchgktjigbf;

final class Audio288524$18 implements java.lang.Runnable {
	final com.selroren.dsfchgktjigbf.Audio288524 owner;
	final com.selroren.dsfchgktjigbf.AudioItem item;
	Audio288524$18(com.selroren.dsfchgktjigbf.Audio288524 owner, com.selroren.dsfchgktjigbf.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio288524.access$5100(owner);
        Audio288524.access$5300(owner);
		// No track info available: only the item's own data is shown
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";				
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio288524.access$4900(owner);

		owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
