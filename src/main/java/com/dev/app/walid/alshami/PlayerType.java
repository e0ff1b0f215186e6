package com.dev.app.walid.alshami;

/** How the audio screens play their tracks. */
public enum PlayerType
{
    STREAM
}
