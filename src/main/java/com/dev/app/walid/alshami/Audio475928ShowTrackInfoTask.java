/*
 * Opens dialog 2 for one AudioItem using only the item's title and description, after removing
 * dialog 3 and clearing the pending track-info task and item.
 */
package com.dev.app.walid.alshami;

final class Audio475928ShowTrackInfoTask
        implements Runnable {
    final Audio475928 owner;
    final AudioItem item;

    Audio475928ShowTrackInfoTask(Audio475928 audio475928, AudioItem audioitem) {
        owner = audio475928;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast fields are set to empty strings so that nothing from
        // an earlier track is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
