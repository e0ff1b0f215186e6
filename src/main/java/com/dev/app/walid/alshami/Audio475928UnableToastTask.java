package com.dev.app.walid.alshami;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio475928UnableToastTask
        implements Runnable {
    final Audio475928 this$0;

    Audio475928UnableToastTask(Audio475928 audio475928) {
        this$0 = audio475928;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
