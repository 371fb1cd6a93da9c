package com.selroren.dsfchgktjigbf;

/**
 * Shows the track info dialog for an {@link AudioItem} with only the item's own details filled in.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  private final Audio288592 audio;
  private final AudioItem item;

  TrackInfoFallbackRunnable(final Audio288592 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Display the track info dialog without any loaded track details.
    audio.removeDialog(3);

    // Cancels the loaded callback, so a late track info result does not show the dialog a second
    // time.
    audio.cancelTrackInfoLoadedCallback();
    audio.cancelTrackInfoFallbackHandler();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackFileName = item.fileName;
    audio.populateTrackInfoDialogMap();
    audio.trackInfoAvailable = true;
    audio.showDialog(2);
  }
}
