/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class Audio475942UnableToastTask implements Runnable {
	Audio475942UnableToastTask(Audio475942 owner) {
		this.owner = owner;
	}

	final Audio475942 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
