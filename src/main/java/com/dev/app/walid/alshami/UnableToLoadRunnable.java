package com.dev.app.walid.alshami;

import android.widget.Toast;

final class UnableToLoadRunnable implements Runnable {
    final Audio475922 owner;
    
    /**
     * Initialize this runnable and construct it with the owner as activity.
     * @param owner An instance of the activity declared as the activity class.
     */
    UnableToLoadRunnable(Audio475922 owner) {
        // The owner is both the Toast context and the activity whose dialog is removed.
        super();
        this.owner = owner;
    }
    /**
     * Removes the loading dialog and shows that the track info could not be loaded.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast does not appear while it is still shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
