/*
 * Fills the track-info fields of Audio475937 from a TrackInfo result for one AudioItem, then shows
 * dialog 2. The title and description always come from the item, while the artist, album and year
 * come from trackinfo or become empty strings when it is null. The Shoutcast field is always
 * cleared. Dialog 3 is removed first, and showingTrackInfo is set before dialog 2 is shown.
 */
package com.dev.app.walid.alshami;

final class Audio475937TrackInfoListener  implements TrackInfoListener
{


    Audio475937TrackInfoListener(Audio475937 audio475937, AudioItem audioitem)
    {
        outer = audio475937;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio475937.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio475937.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio475937.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio475937 outer;
    final AudioItem item;
}
