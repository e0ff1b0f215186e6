package com.dev.app.walid.alshami;

final class Audio475942$16 implements TrackResolver.ApplicationItemListener {
	Audio475942$16(Audio475942 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio475942 owner;
	final AudioItem item;

	@Override
	public void onTrackResolved(TrackMetadata meta) {
		Audio475942.showTrackInfo(owner, item, meta);
	}

	@Override
	public void onPathChanged(String newPath, int changeCode) {
		// Only change codes -3 and -1 update the owner's path; any other code leaves trackPath
		// unchanged.
		if (changeCode == -3 || changeCode == -1)
			owner.trackPath = newPath;
	}
}
