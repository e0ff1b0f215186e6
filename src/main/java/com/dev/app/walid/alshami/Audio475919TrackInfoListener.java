/*
 * Ends a track-info lookup for one item: it removes dialog 3, clears the owner's pending task and
 * item, fills the info fields from the item and the result, and shows dialog 2.
 */
package com.dev.app.walid.alshami;

final class Audio475919TrackInfoListener
  implements TrackInfoListener
{
  final Audio475919 owner;
  final AudioItem item;

  Audio475919TrackInfoListener(Audio475919 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.pendingTask = null; owner.pendingItem = null;
    owner.infoTitle = item.title;
    if (info != null)
    {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    }
    else
    {
      // A null result empties artist, album and year so no earlier item's values remain.
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
