package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map in the app file FILENAME on a worker thread, puts it in AudioCacheService's
 * registry and then reports LOADED; a missing file gives FILE_NOT_FOUND and a bad one ERROR.
 * Every report echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.dev.app.walid.alshami.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String event = "LOADED";
        try
        {
            File file = getFileStreamPath(filename);
            if (file.exists())
            {
                AudioCacheService.putMap(filename, AudioCacheMap.load(file));
            }
            else
            {
                event = "FILE_NOT_FOUND";
            }
        }
        catch (IOException | ClassNotFoundException | RuntimeException e)
        {
            event = "ERROR";
        }
        Intent result = new Intent("com.dev.app.walid.alshami.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
