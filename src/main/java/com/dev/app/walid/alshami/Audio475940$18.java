package com.dev.app.walid.alshami;

/**
 * Fills the info fields with item data only and shows dialog 2.
 */
final class Audio475940$18 implements Runnable {
	final Audio475940 activity;
	final AudioItem item;

	Audio475940$18(Audio475940 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio475940.resetTrackInfo(activity);
		// The refresh runs before the fields and trackInfoLoaded are set, so it reflects the reset
		// state.
		Audio475940.refreshViews(activity);
		activity.infoUrl = item.url;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoItemTitle = item.title;
		Audio475940.updateTrackInfo(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
