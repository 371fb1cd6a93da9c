/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast fields. It differs from the info-loaded callback in calling access$5300 before the
 * fields are set rather than after.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288579$18 implements Runnable
{
    final AudioItem val$audioItem;
    final Audio288579 audio;
    
    Audio288579$18(final Audio288579 audio, final AudioItem val$audioItem) {
        this.audio = audio;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio288579.access$5100(this.audio);
        Audio288579.access$5300(this.audio);
        this.audio.trackInfoTitle = this.val$audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$audioItem.description;
        Audio288579.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
