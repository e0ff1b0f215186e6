package com.dev.app.walid.alshami;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not have: it shows no ads and leaves the
 * ad layout empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void refresh()
    {
    }
}
