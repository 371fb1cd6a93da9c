package com.selroren.dsfchgktjigbf;

/**
 * Receives the downloaded track info for an {@code AudioItem}.
 */

final class Audio287604DownloadListener implements MetadataFetchTask.DownloadListener
{
	/** Enclosing instance. */
	private final Audio287604 outer;
	/** Associated {@code AudioItem}. */
	private final AudioItem item;


	/** Constructor.
	 * @param outer enclosing instance
	 * @param item associated {@code AudioItem}
	 */
	Audio287604DownloadListener(final Audio287604 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item  = item;
	}


	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		// Only a successful load is forwarded; the item is passed along so the shown info matches
		// the entry that started the download.
		outer.showTrackInfo(item, trackInfo);
	}


	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			// Error codes -3 and -1 keep the returned HTML on the enclosing instance; every other
			// code is dropped without a trace.
			case -3:
			case -1:
				outer.lastHtml = html;
				break;
			default:
				break;
		}
	}
}
