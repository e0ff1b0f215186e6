/*
 * Fallback for Audio475919 that shows dialog 2 from the item's title and description only, after
 * closing dialog 3 and clearing pendingTask and pendingItem.
 */
package com.dev.app.walid.alshami;

final class Audio475919ShowTrackInfoTask
  implements Runnable
{
  final Audio475919 owner;
  final AudioItem item;

  Audio475919ShowTrackInfoTask(Audio475919 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.pendingTask = null; owner.pendingItem = null;
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // Set before showDialog(2), so it is already true when dialog 2 is created.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
