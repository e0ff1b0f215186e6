package com.dev.app.walid.alshami;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour value of a theme attribute. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource id a theme attribute points at, 0 when absent. */
    public static int getResourceIdFromAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The themed context's primary text colour: the contrast colour of the controls. */
    public static int getAccentColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The themed context's secondary text colour, or primary when it does not resolve. */
    public static int getSecondaryColor(Context themed, int primary)
    {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) return primary;
        return resolveColor(themed, android.R.attr.textColorSecondary);
    }
}
