/*
 * Forwards fetched metadata for one audio item to the owner's showStreamTrackInfo, and stores the
 * failing URL in the owner's lastBadHtml only for error codes -3 and -1.
 */
package com.dev.app.walid.alshami;

final class Audio475917ItemListener
  implements MetadataFetchTask.ItemListener
{
  final Audio475917 owner;
  final AudioItem item;

  Audio475917ItemListener(Audio475917 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.owner.showStreamTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.owner.lastBadHtml = url;
  }
}
