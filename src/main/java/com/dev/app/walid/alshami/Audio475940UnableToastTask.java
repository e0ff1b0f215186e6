/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class Audio475940UnableToastTask implements Runnable {
	final Audio475940 activity;

	Audio475940UnableToastTask(Audio475940 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
