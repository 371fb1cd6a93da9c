/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description. Artist, album,
 * year and shoutcast are set to empty.
 */
package com.selroren.dsfchgktjigbf;

final class AudioShowDialogTask implements Runnable
{
	final Audio288597 owner;
	final AudioItem item;
	
	AudioShowDialogTask(Audio288597 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackFields();
		// Here prepareTrackInfoDialog runs before the fields are assigned, while AudioInfoCallback
		// calls it after updateTrackInfoViews.
		owner.prepareTrackInfoDialog();
   		owner.trackInfoTitle = item.title;
   		owner.trackInfoArtist = "";
   		owner.trackInfoAlbum = "";
   		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();				
		owner.showingTrackInfo = true;
   		owner.showDialog(2);
	}
}
