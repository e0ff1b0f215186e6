/*
 * Takes fetched track info for one item and shows it in the owner's dialog 2 after removing dialog
 * 3 and clearing the pending task and item; it resets scrolling and sets the shoutcast field
 * blank.
 */
package com.dev.app.walid.alshami;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio475922 owner;
    final AudioItem item;

    TrackInfoCallback(Audio475922 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackTitle = item.title;
        // A null info still opens the dialog, with the item's own title and description and blank
        // artist, album and year.
        if (info != null) {
            owner.trackArtist = info.artist ;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
