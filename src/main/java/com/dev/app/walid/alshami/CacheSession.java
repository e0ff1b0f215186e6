package com.dev.app.walid.alshami;

/** What a screen may ask of the cache it is connected to. */
public interface CacheSession
{
    /** The full path of the cache file with the given bare name. */
    String getCachePath(String fileName);
}
