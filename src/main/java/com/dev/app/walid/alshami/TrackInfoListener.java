package com.dev.app.walid.alshami;

/** Receives the tags read by an {@link AssetInfoTask} or a {@link StreamInfoTask}. */
public interface TrackInfoListener
{
    /** Called on the main thread, once per task that was not cancelled; info is never null. */
    void onTrackInfo(TrackInfo info);
}
