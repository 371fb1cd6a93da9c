/*
 * Runnable that closes dialog 3 and the progress bar, then opens dialog 2 with only the item's
 * title and description, leaving artist, album, year and the shoutcast field blank.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287615$18 implements Runnable {
  final Audio287615 activity;
  final AudioItem item;

  Audio287615$18(Audio287615 paramAudio287615, AudioItem paramAudioItem) {
    activity = paramAudio287615;
    item = paramAudioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.dismissProgressBar();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.formatDescription();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
