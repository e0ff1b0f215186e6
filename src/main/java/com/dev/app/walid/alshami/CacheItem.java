package com.dev.app.walid.alshami;

import java.io.Serializable;

/** What the cache knows of one uri: its file, whether that file is complete, and its state. */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The state of a cached item: transfer states, and the playback states the screens set. */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The cached file is present and valid. */
    public volatile boolean complete;
    /** The bare name of the cache file inside the cache directory; "" when none. */
    public volatile String fileName = "";
    public volatile CacheState state = CacheState.NONE;
    /** The saved playback position in ms. */
    public volatile int progress;

    /** The shared item for an unknown uri; the map never stores or changes it. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
