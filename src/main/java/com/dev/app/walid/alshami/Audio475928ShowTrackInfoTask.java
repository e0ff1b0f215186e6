package com.dev.app.walid.alshami;

/**
 * Fallback that shows dialog 2 using only the item's own title and description.
 */
final class Audio475928ShowTrackInfoTask
        implements Runnable {
    final Audio475928 this$0;
    final AudioItem val$item;

    Audio475928ShowTrackInfoTask(Audio475928 audio475928, AudioItem audioitem) {
        this$0 = audio475928;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // The remaining fields are blanked so no values are left over from an earlier track.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
