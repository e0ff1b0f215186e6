package com.dev.app.walid.alshami;

import android.widget.Toast;

// Shows an error when no track info could be found
/* package */ final class Audio475933UnableToastTask implements Runnable {
    private final Audio475933 activity;

    Audio475933UnableToastTask(Audio475933 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after a failure.
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
