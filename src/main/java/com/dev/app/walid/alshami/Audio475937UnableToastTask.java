/*
 * Runnable that removes dialog 3 from the Audio475937 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class Audio475937UnableToastTask implements Runnable{


    Audio475937UnableToastTask(Audio475937 audio475937)
    {
        outer = audio475937;

    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio475937 outer;
}
