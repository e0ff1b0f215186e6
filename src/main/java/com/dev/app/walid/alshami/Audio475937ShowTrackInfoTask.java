/*
 * Fallback that shows dialog 2 for one item from its title and description alone, blanking artist,
 * album, year and shoutcast.
 */
package com.dev.app.walid.alshami;

final class Audio475937ShowTrackInfoTask implements Runnable{

    Audio475937ShowTrackInfoTask(Audio475937 audio475937, AudioItem audioitem)
    {
        outer = audio475937;
        item = audioitem;

    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Unlike the listener variant, access$5300 and access$5500 both run here, before any field
        // is set.
        Audio475937.access$5300(outer);
        Audio475937.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio475937.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio475937 outer;
    final AudioItem item;
}
