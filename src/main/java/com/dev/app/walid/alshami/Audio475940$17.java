package com.dev.app.walid.alshami;

/**
 * Fills the activity's track info fields and swaps dialog 3 for dialog 2.
 */
final class Audio475940$17 implements TrackInfoListener {
	final Audio475940 activity;
	final AudioItem item;

	Audio475940$17(Audio475940 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio475940.resetTrackInfo(activity);
		activity.infoUrl = item.url;
		if (trackInfo != null) {
			activity.infoTitle = trackInfo.title;
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
		} else {
			// A null trackInfo gives empty fields, not nulls.
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoItemTitle = item.title;
		Audio475940.updateTrackInfo(activity);
		// Set after updateTrackInfo and before refreshViews, so the refresh sees it.
		activity.trackInfoLoaded = true;
		Audio475940.refreshViews(activity);
		activity.showDialog(2);
	}
}
