/*
 * Shows looked-up TrackInfo for one AudioItem: it closes dialog 3, clears the pending-task fields
 * and fills the activity's track-info fields before opening dialog 2. Artist, album and year come
 * from the TrackInfo, or are blank when it is null. The title and description always come from the
 * item, and the shoutcast field is always blank.
 */
package com.dev.app.walid.alshami;

final class TrackInfoLoadedHandler implements TrackInfoListener {

    final Audio475929 activity;

    final AudioItem item;

    TrackInfoLoadedHandler(final Audio475929 activity, final AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        activity.removeDialog(3);
        activity.mGetItemInfoTask = null; activity.mGettingTrackInfo = null;
        activity.mTrackInfoTitle = item.title;

        if (trackInfo != null) {

            activity.mTrackInfoArtist = trackInfo.artist;
            activity.mTrackInfoAlbum = trackInfo.album;
            activity.mTrackInfoYear = trackInfo.year;
        }
        else {

            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }

        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.mTrackInfoScrollY = 0;
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
