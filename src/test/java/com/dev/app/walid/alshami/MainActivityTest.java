/*
 * Checks that the launcher lists ten screens, from "Audio 475917" at position 0 to "Audio 475942"
 * at position 9, and that clicking position 3 starts the Audio475928 activity.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsTheTenScreensAndATapOpensTheChosenOne()
    {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast expects the launcher's ListView to be the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Audio 475917", list.getAdapter().getItem(0));
        assertEquals("Audio 475942", list.getAdapter().getItem(9));

        shadowOf(list).performItemClick(3);
        assertEquals("com.dev.app.walid.alshami.Audio475928",
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
