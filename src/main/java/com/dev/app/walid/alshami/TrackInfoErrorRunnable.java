/*
 * Runnable that closes dialog 3 and shows a long toast with the unable-to-get-track-info string,
 * using outer as the toast's Context.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{

    TrackInfoErrorRunnable(Audio475939 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Audio475939 outer;
}
