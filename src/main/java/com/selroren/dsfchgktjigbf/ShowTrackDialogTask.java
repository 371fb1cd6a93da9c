/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem with only its title and
 * description, blanking every tag field.
 */
package com.selroren.dsfchgktjigbf;

final class ShowTrackDialogTask implements Runnable {
	final Audio288452 owner;
	final AudioItem audioItem;

	ShowTrackDialogTask(Audio288452 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		// The menu is updated here before the fields change, while Audio288452TrackInfoCallback
		// updates it after.
		owner.updateTrackInfoMenu();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// This call comes after the field assignments so that the text shows the blanked tags.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
