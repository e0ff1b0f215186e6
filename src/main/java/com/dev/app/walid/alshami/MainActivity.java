/*
 * Shows a plain ListView of screen titles loaded from string resources and, when a row is tapped,
 * starts the activity whose class name is the app's package name joined with the matching SCREENS
 * entry. SCREENS and TITLES are parallel arrays: the tapped position indexes both, so they must
 * keep the same length and order.
 */
package com.dev.app.walid.alshami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Simple class names only. Each one must name an activity in the app's package, or the tap
     * fails.
     */
    static final String[] SCREENS = {"Audio475917", "Audio475919", "Audio475922", "Audio475928",
        "Audio475929", "Audio475932", "Audio475933", "Audio475939", "Audio475940", "Audio475942"};

    static final int[] TITLES = {R.string.Audio475917_activity_title, R.string.Audio475919_activity_title,
        R.string.Audio475922_activity_title, R.string.Audio475928_activity_title,
        R.string.Audio475929_activity_title, R.string.Audio475932_activity_title,
        R.string.Audio475933_activity_title, R.string.Audio475939_activity_title,
        R.string.Audio475940_activity_title, R.string.Audio475942_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        // Titles are resolved once, so row i shows TITLES[i] and opens SCREENS[i].
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 starts "<package>.Audio475917". startActivity throws
                // ActivityNotFoundException when no such activity is declared.
                startActivity(new Intent().setClassName(MainActivity.this,
                    getPackageName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
