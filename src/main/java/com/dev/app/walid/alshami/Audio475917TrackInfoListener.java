/*
 * Finishes a track-info lookup for one item: it removes dialog 3, clears the owner's pending fetch
 * task and item, fills the owner's info fields from the item and the result, and shows dialog 2.
 */
package com.dev.app.walid.alshami;

final class Audio475917TrackInfoListener
  implements TrackInfoListener
{
  final Audio475917 owner;
  final AudioItem item;

  Audio475917TrackInfoListener(Audio475917 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.fetchTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result blanks artist, album and year, so values left over from an earlier item are
      // overwritten.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Scrolling starts again from the top for each newly shown item.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
