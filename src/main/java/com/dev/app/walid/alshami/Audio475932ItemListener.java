package com.dev.app.walid.alshami;

/**
 * Defines a {@link ItemListener} to be used with 
 * the current {@link Audio475932} activity. The main purpose for this listener is 
 * to receive track metadata through the 
 * {@link ItemListener#onTrackDataFetched(TrackMetadata)} callback method.
 */
final class Audio475932ItemListener implements MetadataFetchTask.ItemListener {
	
	final Audio475932 owner;
	final AudioItem item;
	
	Audio475932ItemListener(Audio475932 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata result) {
		// show retrieved track metadata
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String result, int statusCode) {
		// Only status codes -3 and -1 keep the returned text; any other code leaves lastBadHtml
		// unchanged.
		switch(statusCode) {
		case -3:
		case -1:
			// store the returned text for these status codes
			owner.lastBadHtml = result;
			break;
		}
	}
	
}
