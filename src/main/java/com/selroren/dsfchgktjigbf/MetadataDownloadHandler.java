package com.selroren.dsfchgktjigbf;

/**
 * Receives the result of a metadata download for an {@link AudioItem} and passes it on to the {@link Audio288592} activity.
 */
final class MetadataDownloadHandler implements MetadataFetchTask.DownloadListener {
  private final Audio288592 audio;
  private final AudioItem item;

  MetadataDownloadHandler(final Audio288592 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 info) {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(final String error, final int errorCode) {
    // Only these error codes keep the error text; all others are ignored.
    switch (errorCode) {
      case -3:
      case -1: {
        audio.lastBadHtml = error;
        break;
      }
      default: {
        break;
      }
    }
  }
}
