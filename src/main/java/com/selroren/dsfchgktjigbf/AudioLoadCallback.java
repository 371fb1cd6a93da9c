/*
 * Passes loaded track details to the owner's showTrackInfo together with the item it stored. On a
 * download error it only records the failing id for codes -3 and -1.
 */
package com.selroren.dsfchgktjigbf;

final class AudioLoadCallback implements TrackDownloader.DownloadListener
{
	final Audio288597 owner;
	final AudioItem item;
	
	AudioLoadCallback(Audio288597 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackDetails info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onTrackError(String id, int code)
	{
		// Only these error codes keep the id
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = id;
			break;
		
		// Any other code leaves lastBadHtml unchanged.
		default:
			break;
		}
	}
}
