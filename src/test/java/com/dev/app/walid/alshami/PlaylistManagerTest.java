/*
 * Drives Audio475917_PlaylistManager through its SAVE, LOAD, EXPAND and CANCEL actions and checks
 * the local broadcasts it sends back. A receiver registered before each test records every
 * broadcast in the order it is delivered. Each call to run builds a fresh service and queues all
 * its intents on the paused worker looper. It then drains the worker and the main looper and
 * returns the last broadcast. The current playlist is set and read through the manager's static
 * accessors, and the JSON file in app-private storage carries a saved list from one run into the
 * next.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Audio475917_PlaylistManager driven with the intents and extras that screen Audio475917 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of the manager's actions ("action.") and broadcasts ("broadcast.").
     */
    private static final String M = "com.dev.app.walid.alshami.Audio475917.PlaylistManager.";
    /**
     * Prefix of every extra key, both in requests and in broadcasts.
     */
    private static final String X = "com.dev.app.walid.alshami.PlaylistManager.extra.";
    private static final String FILE = "Audio475917_playlist.json";
    private static final String OWNER = "com.dev.app.walid.alshami.Audio475917";
    /**
     * 86,400,000 ms. It is the maximum age allowed when loading, and twice it is the backdating
     * that makes the file stale.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order and cleared at the start of each run, so it only
     * ever holds the broadcasts of one run.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listenLikeTheScreen()
    {
        IntentFilter filter = new IntentFilter(M + "broadcast.PLAYLIST_LOADED");
        for (String b : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
        {
            filter.addAction(M + "broadcast." + b);
        }
        // An intent filter rejects an intent carrying a category the filter lacks, so DEFAULT is
        // added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Starts one manager with the intents in order while its worker waits, then runs the worker
     * and returns the last broadcast.
     */
    private Intent run(Intent... intents)
    {
        // Clearing first makes the last index in the return statement refer to this run only.
        received.clear();
        ServiceController<Audio475917_PlaylistManager> service =
            Robolectric.buildService(Audio475917_PlaylistManager.class).create();
        // Pausing the worker looper lets every intent reach onStartCommand before the first one is
        // handled, so a CANCEL can be queued behind an EXPAND.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++)
        {
            // Start ids run 1, 2, 3 and so on, as the system numbers them.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        shadowOf(worker).idle();
        // Local broadcasts are delivered through the main looper, so the list stays empty until it
        // is idled. If nothing was broadcast, the get on the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private Intent request(String action)
    {
        // An explicit component together with the action, and every request names the same file.
        return new Intent(M + "action." + action, null, app, Audio475917_PlaylistManager.class)
            .putExtra(X + "FILENAME", FILE);
    }

    /** As startPlaylistExpand: an empty list with the key and owner, then the four array ids. */
    private Intent expandRequest()
    {
        // The builder gets a key and an owner id but no tracks, so the expansion fills an empty
        // list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio475917/playlist_906341_532887_475917";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.id = OWNER;
        Audio475917_PlaylistManager.setCurrentPlaylist(builder.build());
        // With SAVE_AFTER_EXPANDING set, a successful run broadcasts PLAYLIST_EXPANDED first and
        // PLAYLIST_SAVED last.
        return request("EXPAND")
            .putExtra(X + "FILES_RES_ID", R.array.Audio475917_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio475917_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio475917_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio475917_track_types)
            .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load()
    {
        return request("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY);
    }

    @Test
    public void savedPlaylistLoadsWhileFreshAndIsReportedStaleOrMissing()
    {
        // A one-track list whose only track is of type "asset".
        Playlist saved = new Playlist.PlaylistBuilder(OWNER, "Audio475917/list")
            .addTracks(new String[] {"tone_low.wav"}, new String[] {"Low"}, new String[] {"Bundled"},
                new String[] {"asset"}).build();
        Audio475917_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(M + "broadcast.PLAYLIST_SAVED", run(request("SAVE")).getAction());
        // Clearing the current playlist forces the following load to read the saved file.
        Audio475917_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(load());
        assertEquals(M + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist playlist = Audio475917_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio475917/list", playlist.name);
        assertEquals("tone_low.wav", playlist.getItem(0).url);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(PlaylistStatus.FRESH, Audio475917_PlaylistManager.getStatus(app));

        // A file two days old is past the one-day limit that load passes, so LOAD reports STALE
        // instead of loading it.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY);
        Intent stale = run(load());
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));

        // With the file gone, the status becomes NOT_FOUND.
        app.deleteFile(FILE);
        assertEquals("NOT_FOUND", run(load()).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandReadsTheM3uFromTheStreamHostAndSavesTheList() throws Exception
    {
        // The host listens on the port of R.string.playlist_url, so the manager's M3U fetch
        // reaches it. The finally block stops the host even when the assertion fails.
        StreamHost host = StreamHost.start(Uri.parse(app.getString(R.string.playlist_url)).getPort());
        try
        {
            assertEquals(M + "broadcast.PLAYLIST_SAVED", run(expandRequest()).getAction());
        }
        finally
        {
            host.stop();
        }
        // The first broadcast is the expansion, and the run returned the save that followed it.
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        Playlist expanded = Audio475917_PlaylistManager.getCurrentPlaylist();
        assertEquals(OWNER, expanded.id);
        // 2 assets, the remote file and the live stream, then the M3U: its live entry and 3 tones
        assertEquals(8, expanded.size());
        assertEquals("tone_low.wav", expanded.getItem(0).url);
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertTrue(expanded.getItem(4).trackType.isLiveStream());
        assertEquals(app.getString(R.string.remote_file_url), expanded.getItem(5).url);
        assertEquals("Tone 440 Hz", expanded.getItem(5).title);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(7).trackType);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAnExpand()
    {
        // CANCEL waits in the queue behind EXPAND.
        run(expandRequest(), request("CANCEL"));
        // Exactly one broadcast arrives: the error, with no expanded or saved broadcast.
        assertEquals(1, received.size());
        assertEquals(M + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio475917_PlaylistManager.getStatus(app));
        // The list set by expandRequest stays without tracks.
        assertNull(Audio475917_PlaylistManager.getCurrentPlaylist().getItem(0));
    }
}
