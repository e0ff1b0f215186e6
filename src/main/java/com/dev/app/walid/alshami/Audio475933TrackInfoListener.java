/*
 * Receives loaded track info and copies it into the activity's track-info fields, with title and
 * description from the item, then swaps dialog 3 for dialog 2; shoutcast is always blank.
 */
package com.dev.app.walid.alshami;

// Listener for loaded track info
/* package */ final class Audio475933TrackInfoListener implements TrackInfoListener {
    private final Audio475933 activity;
    private final AudioItem item;

    Audio475933TrackInfoListener(Audio475933 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called after TrackInfo has been loaded
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);

        activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;

        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings so
        // values from a previous item are not left behind.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // No TrackInfo
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;

        activity.showDialog(2);
    }
}
