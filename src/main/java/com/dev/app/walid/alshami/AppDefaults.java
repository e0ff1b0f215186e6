package com.dev.app.walid.alshami;

import android.content.Context;

/** The application's name, as the share text uses it. */
public final class AppDefaults
{
    private AppDefaults()
    {
    }

    /** The string id of the application's label. */
    public static int getLabelRes(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int resId)
    {
        return resId != 0 ? context.getString(resId)
            : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
