/*
 * Sends the result of a metadata fetch for one AudioItem to the activity's showTrackInfo. For
 * error codes -3 and -1, the returned HTML is kept in mLastBad7Html.
 */
package com.dev.app.walid.alshami;

final class ItemMetadataListener implements MetadataFetchTask.ItemListener {

    final Audio475929 activity;

    final AudioItem item;

    ItemMetadataListener(final Audio475929 activity, final AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackInfo2) {

        activity.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int code) {

        if (code == -3 || code == -1) {

            activity.mLastBad7Html = html;
        }
    }
}
