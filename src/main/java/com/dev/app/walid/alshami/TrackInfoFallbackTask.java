package com.dev.app.walid.alshami;

/**
 * showDialog and removeDialog are deprecated Activity methods.
 */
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

        // Same result as the loaded handler with null track info, except that the view is
        // refreshed before the fields are filled.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
