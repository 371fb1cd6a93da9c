/*
 * Callback that closes dialog 3 and the progress bar, fills the activity's track info fields from
 * the result and the item, formats the description and then shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287615$17 implements TrackInfoCallback {
  final Audio287615 activity;
  final AudioItem item;

  Audio287615$17(Audio287615 paramAudio287615, AudioItem paramAudioItem) {
    activity = paramAudio287615;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    activity.removeDialog(3);
    activity.dismissProgressBar();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank beside the item's
    // title and description.
    if (paramTrackInfo != null) {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.formatDescription();
    // The flag and prepareTrackInfoDialog run after every field is set and before showDialog, so
    // the dialog is built from these values.
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
