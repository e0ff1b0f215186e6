/*
 * Reports a failed track-info lookup on the owner's screen by closing dialog 3 and then showing a
 * long toast.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class Audio475917UnableToastTask
  implements Runnable
{
  final Audio475917 owner;

  Audio475917UnableToastTask(Audio475917 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 before the toast. Duration 1 is Toast.LENGTH_LONG.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
