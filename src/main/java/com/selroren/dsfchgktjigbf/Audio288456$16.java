/*
 * Download listener for one AudioItem. On success it passes the item and its TrackInfo2 to the
 * owner's showTrackInfo. On error codes -3 and -1 it keeps the page content in lastBadHtml and
 * ignores other codes.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288456$16 implements Audio288456_TrackLoader.DownloadListener {
	final AudioItem item;
	final Audio288456 owner;
	
	Audio288456$16(Audio288456 owner, AudioItem item) { this.owner = owner;
		this.item = item;  
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
    	this.owner.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String pageContent, int errorCode) {
    	switch(errorCode) {
        	default:
        	  break;
        	case -3:
        	case -1:
          		this.owner.lastBadHtml = pageContent;
    	}
	}
}
