package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file that is not the service's current one: it takes
 * that file's map from AudioCacheService's registry, or reads it from the file, marks KEY
 * downloaded into the file PATH names, and writes the map back. Reports SAVED or ERROR with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.dev.app.walid.alshami.extra.";
    static final String ACTION_SET_DOWNLOADED = "com.dev.app.walid.alshami.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String event = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && !filename.isEmpty()
                && key != null && !key.isEmpty() && path != null && !path.isEmpty())
        {
            try
            {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null)
                {
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                event = "SAVED";
            }
            catch (Exception e)
            {
                // A bad file or a failed write is reported as ERROR below.
            }
        }
        Intent result = new Intent("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        result.putExtra(EXTRA + "PATH", path);
        result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
