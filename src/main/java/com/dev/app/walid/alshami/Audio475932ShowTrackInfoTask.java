package com.dev.app.walid.alshami;

/**
 * A simple internal class that implements a {@link Runnable} used to display 
 * the track information dialog without fetched track details.
 */
final class Audio475932ShowTrackInfoTask implements Runnable {
	
	final Audio475932 owner;
	final AudioItem item;
	
	Audio475932ShowTrackInfoTask(Audio475932 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Same steps as Audio475932TrackInfoListener given a null result: only title and description
	 * are filled, and dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.currentTask = null; owner.pendingTrackInfoItem = null;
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
