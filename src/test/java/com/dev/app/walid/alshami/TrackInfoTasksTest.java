/*
 * Checks the two background tasks that read track details: MetadataFetchTask against a live
 * StreamHost and against a closed port, and AssetInfoTask against a bundled asset whose tags are
 * planted in Robolectric's metadata retriever shadow. Results arrive through callbacks, so each
 * test fills a holder from the callback and await spins the main looper until the holder is set.
 * The listener counts come from real sockets held open for the whole fetch.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
        // 1000 rounds of 10 ms give the 10 s limit; on timeout it returns quietly and the
        // assertions that follow fail on the empty holder.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Opens a /stream connection from the given loopback address; the host counts it once it answers. */
    private static Socket listen(int port, String from) throws IOException
    {
        // Binding the local end to another 127.x address makes one machine look like a second
        // listener; this needs that address to route to loopback.
        Socket socket = new Socket("127.0.0.1", port, InetAddress.getByName(from), 0);
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // The host counts a listener before it sends headers, so once the first byte arrives the
        // counts the fetch will read are already in place.
        socket.getInputStream().read();
        return socket;
    }

    @Test
    public void fetchReportsTheListenersBitrateAndTitleTheHostServes() throws Exception
    {
        StreamHost host = StreamHost.start(0);
        int port = host.getPort();
        // Three open connections give current 3 and peak 3; two distinct addresses give unique 2;
        // max is the host's 32, bitrate 8000 * 8 / 1000 = 64, and status is the host's 1.
        try (Socket a = listen(port, "127.0.0.1"); Socket b = listen(port, "127.0.0.1"); Socket c = listen(port, "127.0.0.2"))
        {
            TrackMetadata[] got = new TrackMetadata[1];
            new MetadataFetchTask(metadata -> got[0] = metadata).execute("http://127.0.0.1:" + port + "/stream");
            await(() -> got[0] != null);
            // status, current, unique, peak, max, bitrate
            assertEquals(List.of(1, 3, 2, 3, 32, 64), List.of(got[0].status, got[0].currentListeners,
                got[0].uniqueListeners, got[0].peakListeners, got[0].maxListeners, got[0].bitrate));
            // The title follows the host's clock, so only its form is checked, and the actual
            // title is shown if it fails.
            assertTrue(got[0].getSongTitle(), got[0].getSongTitle().matches("Tone \\d+ Hz"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void fetchFromAClosedPortReportsErrorMinusOneThenTheEmptyResult() throws Exception
    {
        // Binding port 0 picks a free port; closing it leaves a port where the connection is
        // refused.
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
        // Both callbacks must arrive, in this order: the error with code -1 first, then the result
        // with the very instance that TrackMetadata.empty() returns, not an equal copy.
        await(() -> calls.size() == 2);
        assertEquals(url + " -1", calls.get(0));
        assertSame(TrackMetadata.empty(), calls.get(1));
    }

    @Test
    public void assetInfoTaskHandsTheRetrieversTagsThrough() throws Exception
    {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_low.wav");
        // The shadow answers only for a data source equal to this one, so the task has to hand the
        // retriever the same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        TrackInfo[] got = new TrackInfo[1];
        new AssetInfoTask(info -> got[0] = info).execute(fd);
        await(() -> got[0] != null);
        assertEquals("Low tone", got[0].title);
        assertEquals("Test Artist", got[0].artist);
        // No album was planted, and the shadow's null comes through unchanged.
        assertNull(got[0].album);
        assertEquals("2020", got[0].year);
    }
}
