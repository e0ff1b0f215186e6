/*
 * Shows track info when no lookup result is used: it closes dialog 3 and clears the pending-task
 * fields. It then fills the track-info fields from the item's own title and description, leaves
 * the other fields blank, resets the scroll position and opens dialog 2.
 */
package com.dev.app.walid.alshami;

@SuppressWarnings("deprecation")
final class TrackInfoFallbackTask implements Runnable {

    final Audio475929 activity;

    final AudioItem item;

    TrackInfoFallbackTask(final Audio475929 activity, final AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        activity.mGetItemInfoTask = null; activity.mGettingTrackInfo = null;
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.mTrackInfoScrollY = 0;
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
