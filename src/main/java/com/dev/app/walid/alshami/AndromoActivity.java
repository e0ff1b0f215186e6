package com.dev.app.walid.alshami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the layout and title through the screens' hooks, shows the
 * action bar with Up to a reachable parent, and hands the theme colours to the swatch hook.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (!isToolbarEnabled()) actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
            ThemeUtils.resolveColor(this, R.attr.colorAccent));
        onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up opens the first parent screen that loads.
            for (String name : getParentClassNamesArray())
            {
                try
                {
                    Intent intent = new Intent(this, Class.forName(name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // Try the next parent.
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return true;
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int primary, int accent);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Tells whether one of an activity's parent screens can be opened. */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String themeTag)
        {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    Class.forName(name);
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // Try the next parent.
                }
            }
            return false;
        }
    }
}
