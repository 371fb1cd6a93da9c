package com.selroren.dsfchgktjigbf;

/**
 * A {@link TrackInfoCallback} that fills in the track info of an {@link AudioItem} and shows the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
  private final Audio288592 audio;
  private final AudioItem item;

  TrackInfoLoadedCallback(final Audio288592 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) {
    // Fill in the track details (empty if none were loaded) and display the track info dialog.
    audio.removeDialog(3);

    // Cancels the fallback as well as this callback, so whichever finishes first shows the dialog
    // and the other is stopped.
    audio.cancelTrackInfoLoadedCallback();
    audio.trackTitle = item.title;
    if (info != null) {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackGenre = info.genre;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    // The comment is always blank; info supplies only artist, album and genre.
    audio.trackComment = "";
    audio.trackFileName = item.fileName;
    audio.populateTrackInfoDialogMap();
    // Set only after the map is filled, so readers of the flag see complete data.
    audio.trackInfoAvailable = true;
    audio.cancelTrackInfoFallbackHandler();
    audio.showDialog(2);
  }
}
