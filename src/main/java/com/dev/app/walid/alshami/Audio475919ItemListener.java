/*
 * Passes fetched metadata for one audio item to the owner's showTrackInfo, and stores the URL of a
 * failed fetch in the owner's lastUrl only when the error code is -3 or -1.
 */
package com.dev.app.walid.alshami;

final class Audio475919ItemListener
  implements com.dev.app.walid.alshami.MetadataFetchTask.ItemListener
{
  final Audio475919 owner;
  final AudioItem item;

  Audio475919ItemListener(Audio475919 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int error)
  {
    if ((error != -3) && (error != -1))
      return;
    owner.lastUrl = url;
  }
}
