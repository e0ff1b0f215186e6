/*
 * Callback that writes a finished track-info lookup into the owner's fields and shows it; it
 * follows the same steps as Audio475942ShowTrackInfoTask, except artist, album and year come from
 * the result.
 */
package com.dev.app.walid.alshami;

final class Audio475942TrackInfoListener implements TrackInfoListener
{

	Audio475942TrackInfoListener(Audio475942 activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio475942 owner;
	final AudioItem item;
}
