package com.dev.app.walid.alshami;

import android.widget.Toast;

/**
 * A simple internal class used to show an Unable to get track data Toast message. 
 */
final class Audio475932UnableToastTask implements Runnable {
	
	final Audio475932 owner;
	
	Audio475932UnableToastTask(Audio475932 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 first, as the other track-info tasks do, then reports the failure with
		// a long toast.
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
