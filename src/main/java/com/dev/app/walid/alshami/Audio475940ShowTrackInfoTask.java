/*
 * Closes dialog 3, clears the pending track request, and fills the activity's track fields from
 * the item alone, blanking year, artist, album and shoutcast and resetting scroll before showing
 * dialog 2.
 */
package com.dev.app.walid.alshami;

final class Audio475940ShowTrackInfoTask implements Runnable {
	final Audio475940 activity;
	final AudioItem item;

	Audio475940ShowTrackInfoTask(Audio475940 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.pendingTrackItem = null;
		activity.trackDescription = item.description;
		activity.trackYear = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackShoutcast = "";
		activity.trackTitle = item.title;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
