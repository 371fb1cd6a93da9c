package com.selroren.dsfchgktjigbf;

final class Audio288524$17 implements TrackInfoListener {
	final Audio288524 owner;
	final AudioItem item;
	Audio288524$17(Audio288524 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown with the new details.
		owner.removeDialog(3);
		Audio288524.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Clear previous info
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";				
		}
		// The shoutcast field is always cleared, since this path has no shoutcast data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio288524.access$4900(owner);

		owner.showingTrackInfo = true;
		Audio288524.access$5300(owner);
		
        owner.showDialog(2);
	}
}
