package com.dev.app.walid.alshami;

/**
 * Defines a {@link TrackInfoListener} to be used with 
 * the current {@link Audio475932} activity. 
 * The {@link TrackInfoListener#onTrackInfo(TrackInfo)} callback method of 
 * the defined listener shows the track information dialog for the 
 * {@link AudioItem} that is passed to the constructor of {@link Audio475932TrackInfoListener}.
 */
final class Audio475932TrackInfoListener implements TrackInfoListener {
	
	final Audio475932 owner;
	final AudioItem item;
	
	Audio475932TrackInfoListener(Audio475932 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		
		owner.currentTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// applyTrackInfoFields runs only after every field is set, and showDialog after that, so
		// the dialog opens with this item's values.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
	
}
