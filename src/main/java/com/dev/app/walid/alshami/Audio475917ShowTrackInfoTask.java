/*
 * Fallback that shows dialog 2 for one item with no fetched tags, filling the owner's track-info
 * fields from the item's title and description alone.
 */
package com.dev.app.walid.alshami;

final class Audio475917ShowTrackInfoTask
  implements Runnable
{
  final Audio475917 owner;
  final AudioItem item;

  Audio475917ShowTrackInfoTask(Audio475917 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.fetchTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Blanked rather than left as they were, so no earlier track's tags appear.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
