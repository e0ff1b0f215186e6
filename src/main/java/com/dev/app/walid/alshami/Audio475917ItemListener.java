package com.dev.app.walid.alshami;

/**
 * Forwards fetched metadata to the owner. Only errors -3 and -1 are kept; all others are ignored.
 */
final class Audio475917ItemListener
  implements MetadataFetchTask.ItemListener
{
  final Audio475917 owner;
  final AudioItem item;

  Audio475917ItemListener(Audio475917 paramAudio475917, AudioItem paramAudioItem)
  {
    this.owner = paramAudio475917;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    this.owner.showStreamTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Any error code other than -3 or -1 leaves lastBadHtml unchanged.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.owner.lastBadHtml = paramString;
  }
}
