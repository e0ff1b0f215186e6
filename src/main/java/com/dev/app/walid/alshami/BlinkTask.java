package com.dev.app.walid.alshami;

import android.os.AsyncTask;

/**
 * A task that looks up track info while the progress dialog is up. Screens hold it only to
 * cancel it when that dialog is cancelled or the screen goes away.
 */
public abstract class BlinkTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
