package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /** Lets the main looper run the task's delivery, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void fetchFromAClosedPortReportsErrorMinusOneThenTheEmptyResult() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        List<Object> calls = new ArrayList<>();
        new MetadataFetchTask(new MetadataFetchTask.ItemListener()
        {
            @Override
            public void onResult(TrackMetadata metadata)
            {
                calls.add(metadata);
            }

            @Override
            public void onError(String badUrl, int code)
            {
                calls.add(badUrl + " " + code);
            }
        }).execute(url);
        await(() -> calls.size() == 2);
        assertEquals(url + " -1", calls.get(0));
        assertSame(TrackMetadata.empty(), calls.get(1));
    }

    @Test
    public void assetInfoTaskHandsTheRetrieversTagsThrough() throws Exception
    {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_low.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        TrackInfo[] got = new TrackInfo[1];
        new AssetInfoTask(info -> got[0] = info).execute(fd);
        await(() -> got[0] != null);
        assertEquals("Low tone", got[0].title);
        assertEquals("Test Artist", got[0].artist);
        assertNull(got[0].album);
        assertEquals("2020", got[0].year);
    }
}
