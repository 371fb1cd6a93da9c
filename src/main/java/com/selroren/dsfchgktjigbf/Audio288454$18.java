package com.selroren.dsfchgktjigbf;

/**
 * Fallback that shows the track-info dialog for an AudioItem using only its title and description.
 * It does the same work as the listener with a null TrackInfo, except access$5300 runs before the
 * fields are set.
 */
final class Audio288454$18 implements Runnable {
    final Audio288454 outer;
    final AudioItem item;

    Audio288454$18(Audio288454 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio288454.access$5100(this.outer);
        Audio288454.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are filled before the flag is raised and dialog 2 is shown, so the dialog
        // never reads stale values.
        Audio288454.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
