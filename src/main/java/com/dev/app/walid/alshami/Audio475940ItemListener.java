package com.dev.app.walid.alshami;

/**
 * Listener that keeps certain metadata errors on the activity and forwards loaded metadata.
 */
final class Audio475940ItemListener implements MetadataFetchTask.ItemListener {
	final Audio475940 activity;
	final AudioItem item;

	Audio475940ItemListener(Audio475940 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 are kept
		if (code != -3 && code != -1) {
			return;
		}
		// Other codes leave lastBadHtml as it was.
		activity.lastBadHtml = message;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
