/*
 * Callback that fills the owner's track-info fields and shows dialog 2, much like
 * Audio475928ShowTrackInfoTask but taking artist, album and year from the TrackInfo result.
 */
package com.dev.app.walid.alshami;

final class Audio475928TrackInfoListener
        implements TrackInfoListener {
    final Audio475928 owner;
    final AudioItem item;

    Audio475928TrackInfoListener(Audio475928 audio475928, AudioItem audioitem) {
        owner = audio475928;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls for artist, album and year, just as
        // the fallback task does.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
