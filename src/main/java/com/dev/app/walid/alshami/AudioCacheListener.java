package com.dev.app.walid.alshami;

/** Told of every status change of a cached item. */
public interface AudioCacheListener
{
    void onStatusChange(String id, CacheItem.CacheState state);
}
