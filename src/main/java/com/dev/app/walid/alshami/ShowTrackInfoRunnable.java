/*
 * Runnable that closes dialog 3, clears the pending fetch fields of Audio475939 and fills its
 * track-info fields from the item alone. Artist, album, year and shoutcast are set to empty
 * strings, and then dialog 2 is shown.
 */
package com.dev.app.walid.alshami;

final class ShowTrackInfoRunnable
        implements Runnable
{

    ShowTrackInfoRunnable(Audio475939 audio, AudioItem audioitem1)
    {
        outer = audio;
        item = audioitem1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The stored scroll position is reset to 0 for every item shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio475939 outer;
    final AudioItem item;
}
