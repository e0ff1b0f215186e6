package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService put in its registry under FILENAME to the app file of
 * that name, on a worker thread, and reports SAVED, CANCELLED (no such map any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.dev.app.walid.alshami.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cache worker is started through startForegroundService, so it goes foreground at once, on
     * the channel AudioCacheService made.
     */
    static void goForeground(Service service, int notificationId)
    {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String event = "SAVED";
        if (map == null)
        {
            event = "CANCELLED";
        }
        else
        {
            try
            {
                map.save(getFileStreamPath(filename));
            }
            catch (IOException | RuntimeException e)
            {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.dev.app.walid.alshami.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
