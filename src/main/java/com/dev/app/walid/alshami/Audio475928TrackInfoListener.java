package com.dev.app.walid.alshami;

/**
 * Fills the track-info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Audio475928TrackInfoListener
        implements TrackInfoListener {
    final Audio475928 this$0;
    final AudioItem val$item;

    Audio475928TrackInfoListener(Audio475928 audio475928, AudioItem audioitem) {
        this$0 = audio475928;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        // The title and description always come from the item, never from trackinfo.
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // A null trackinfo blanks these fields so no values are left over from an earlier
            // track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
