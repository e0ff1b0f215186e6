package com.dev.app.walid.alshami;

final class Audio475919$18
  implements Runnable
{
  final Audio475919 owner;
  final AudioItem item;

  Audio475919$18(Audio475919 paramAudio475919, AudioItem paramAudioItem)
  {
    owner = paramAudio475919;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio475919.dismissProgress(owner);
    Audio475919.clearTrackInfoFields(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    Audio475919.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
