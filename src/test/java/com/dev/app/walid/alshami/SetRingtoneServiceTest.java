/*
 * Runs SetRingtoneService under Robolectric with an asset track and judges it only by the local
 * broadcasts it sends and the system default it leaves. setSound registers a receiver for both
 * result actions and starts the service. It then drains the service's worker looper and after it
 * the main looper, so the work is done before its broadcasts are delivered. One test expects a
 * MediaStore row, the copied bytes and a new default ringtone; the other expects only an error and
 * no alarm set.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String PREFIX = "com.dev.app.walid.alshami.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and returns the actions it broadcast. */
    private List<String> setSound(String asset, int type)
    {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches only intents whose categories it holds all of, so this admits a result
        // broadcast that carries the default category; one with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "A tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        // The service's work runs on the looper in its mServiceLooper field, only when that looper
        // is idled; the broadcasts it sends are posted to the main looper, which must be idled
        // second for the receiver to record them.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void copiesAnAssetTrackIntoTheMediaStoreAndMakesItTheRingtone()
    {
        // The shadow resolver answers the first insert with id 1, so the service's row is expected
        // at this URI, and the stream registered for it collects what the service writes there.
        Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(expected, written);

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), setSound("tone_high.wav", RingtoneManager.TYPE_RINGTONE));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(16128, written.size());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Compares with false instead of unboxing, so a missing flag (getAsBoolean gives null)
        // fails as an inequality rather than a NullPointerException.
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void aTrackItCannotReadBroadcastsErrorAndSetsNothing()
    {
        assertEquals(List.of(PREFIX + "ERROR"), setSound("missing.wav", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
