/*
 * Listener that, when track info arrives, closes dialog 3, clears the pending fetch fields and
 * fills the track-info fields of Audio475939 before showing dialog 2. The title and description
 * come from the item, and artist, album and year come from trackInfo.
 */
package com.dev.app.walid.alshami;

final class TrackInfoReadyListener2 implements TrackInfoListener {

	final Audio475939 outer;
	final AudioItem item;

	TrackInfoReadyListener2(Audio475939 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// With a null trackInfo, the fields end up as ShowTrackInfoRunnable leaves them: title and
		// description only.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
