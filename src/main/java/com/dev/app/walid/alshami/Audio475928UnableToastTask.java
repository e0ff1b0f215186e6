/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class Audio475928UnableToastTask
        implements Runnable {
    final Audio475928 owner;

    Audio475928UnableToastTask(Audio475928 audio475928) {
        owner = audio475928;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
