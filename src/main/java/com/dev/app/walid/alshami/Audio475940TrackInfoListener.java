/*
 * On a track-info result, closes dialog 3, clears the pending request, fills the activity's track
 * fields and shows dialog 2 scrolled to the top.
 */
package com.dev.app.walid.alshami;

final class Audio475940TrackInfoListener implements TrackInfoListener {
	final Audio475940 activity;
	final AudioItem item;

	Audio475940TrackInfoListener(Audio475940 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.pendingTrackItem = null;
		activity.trackDescription = item.description;
		// A null result still opens the dialog, with year, artist and album left blank.
		if (trackInfo != null) {
			activity.trackYear = trackInfo.year;
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
		} else {
			activity.trackYear = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackShoutcast = "";
		activity.trackTitle = item.title;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
