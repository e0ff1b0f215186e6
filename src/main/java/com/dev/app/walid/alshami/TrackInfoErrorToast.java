/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    /**
     * containing class.
     */
    final Audio475930     owner;

    TrackInfoErrorToast(final Audio475930 owner) {
        super();

        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
