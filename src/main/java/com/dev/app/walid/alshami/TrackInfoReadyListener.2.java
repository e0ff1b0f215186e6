package com.dev.app.walid.alshami;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio475939 outer;
	final AudioItem item;

	TrackInfoReadyListener(Audio475939 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio475939.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier track are not
		// shown.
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

		Audio475939.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio475939.access$5500(outer);

		outer.showDialog(2);
	}
}
