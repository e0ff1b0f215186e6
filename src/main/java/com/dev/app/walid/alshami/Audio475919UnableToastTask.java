/*
 * Runs when Audio475919 cannot get track info: it closes dialog 3, then shows a long toast saying
 * so.
 */
package com.dev.app.walid.alshami;

import android.widget.Toast;

final class Audio475919UnableToastTask
  implements Runnable
{
  final Audio475919 owner;

  Audio475919UnableToastTask(Audio475919 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
