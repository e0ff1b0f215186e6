package com.dev.app.walid.alshami;

final class Audio475942ItemListener implements MetadataFetchTask.ItemListener {
	Audio475942ItemListener(Audio475942 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio475942 owner;
	final AudioItem item;

	@Override
	public void onResult(TrackMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public void onError(String newPath, int changeCode) {
		// Only change codes -3 and -1 update the owner's path; any other code leaves lastBadHtml
		// unchanged.
		if (changeCode == -3 || changeCode == -1)
			owner.lastBadHtml = newPath;
	}
}
