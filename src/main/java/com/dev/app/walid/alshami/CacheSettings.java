package com.dev.app.walid.alshami;

import android.os.Environment;

/** The cache settings. The app has no settings screen, so caching and auto-download are always on. */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /** The cache directory lives on external storage, so the cache works only while it is mounted. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept as cache. */
    public static boolean isCachingEnabled()
    {
        return true;
    }

    /** Queued items found by a screen's cache sync start downloading. */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
