package com.dev.app.walid.alshami;

import android.content.Context;

/** Player settings; this app has no settings screen, so the player always streams. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
