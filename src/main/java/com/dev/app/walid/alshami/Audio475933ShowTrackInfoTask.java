/*
 * Fills the activity's track-info fields from the item's own title and description only, with
 * artist, album, year and shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.dev.app.walid.alshami;

/* package */ final class Audio475933ShowTrackInfoTask implements Runnable {
    private final Audio475933 activity;
    private final AudioItem item;

    Audio475933ShowTrackInfoTask(Audio475933 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;


        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Scroll offset goes back to 0 so the new text is not shown at the previous item's
        // position.
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;

        activity.showDialog(2);
    }
}
