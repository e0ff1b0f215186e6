/*
 * Runnable that fills the owner's track-info fields from the item alone, blanking artist, album,
 * year and shoutcast, clears both lookup references, then replaces dialog 3 with dialog 2.
 */
package com.dev.app.walid.alshami;

final class Audio475942ShowTrackInfoTask implements Runnable {
	Audio475942ShowTrackInfoTask(Audio475942 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final AudioItem item;
	final Audio475942 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
