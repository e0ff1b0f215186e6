/*
 * Fills the owner's track info fields from the item alone, with only its title and description and
 * blank artist, album, year and shoutcast, then removes dialog 3, clears the pending task and
 * item, resets scrolling and shows dialog 2.
 */
package com.dev.app.walid.alshami;

final class ShowTrackRunnable implements Runnable {
    final AudioItem item;
    final Audio475922 owner;
    ShowTrackRunnable(Audio475922 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
