/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

    final Audio475929 activity;

    UnableToGetTrackInfoTask(final Audio475929 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
