/*
 * Shows the item's track info without fetched details: removes dialog 3, sets the owner's
 * trackInfo title and description from the item with every other field blank, marks the info as
 * shown and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288462$18 implements Runnable {
    final Audio288462 owner;
    final AudioItem item;

    Audio288462$18(Audio288462 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio288462.access$5100(owner);
        Audio288462.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio288462.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
