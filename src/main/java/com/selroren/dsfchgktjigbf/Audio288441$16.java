/*
 * Relays a metadata download result for one item back to its Audio288441 owner.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288441$16 implements MetadataFetchTask.DownloadListener
{

  Audio288441$16(Audio288441 audio288441, AudioItem audioitem)
  {
    owner = audio288441;
    item = audioitem;
  }

  @Override
  public final void onDownloaded(TrackMetadata metadata)
  {
    Audio288441.access$3100(owner, item, metadata);
  }

  @Override
  public final void onFailure(String message, int code)
  {
    switch(code)
    {
    // Codes other than -1 and -3 return without touching the owner; those two overwrite its
    // errorMessage with the failure message.
    default:
      return;

    case -1:
    case -3: 
      owner.errorMessage = message;
      break;
    }
  }

  final Audio288441 owner;
  final AudioItem item;
}
