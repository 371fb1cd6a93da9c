package com.selroren.dsfchgktjigbf;

/**
 * Receives the downloaded track info for an {@code AudioItem}.
 */

final class Audio287608DownloadListener implements MetadataFetchTask.DownloadListener
{
	/** Enclosing instance. */
	private final Audio287608 outer;
	/** Associated {@code AudioItem}. */
	private final AudioItem item;


	/** Constructor.
	 * @param outer enclosing instance
	 * @param item associated {@code AudioItem}
	 */
	Audio287608DownloadListener(final Audio287608 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		// Only a successful load is forwarded, together with the item, so the shown info matches
		// the entry that was requested.
		outer.showTrackInfo(item, trackInfo);
	}


	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			// Error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
			// ignored.
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
