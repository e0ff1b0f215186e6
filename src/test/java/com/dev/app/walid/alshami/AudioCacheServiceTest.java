/*
 * Exercises AudioCacheService under Robolectric against a StreamHost. The tests cover downloads,
 * saving and reloading the cache map, merging an old cache file, refused, failing and cancelled
 * downloads, and switching files while a download runs. Services the app starts do not run by
 * themselves here. deliverNext takes each started intent in order and runs its service by hand,
 * idling an IntentService's worker looper and then the main looper. Each test therefore delivers
 * intents in exactly the order the cache queues them. Broadcasts of the four cache events are
 * collected in heard and read back through lastHeard.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the cache's broadcast actions; lastHeard strips it so tests compare short names
     * such as "DOWNLOADED".
     */
    private static final String UI = "com.dev.app.walid.alshami.AudioCache.broadcast.";
    /**
     * Prefix of the extras passed to and from the cache, such as FROM_URI, AUTOPLAY, TO_PATH, FILE
     * and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.dev.app.walid.alshami.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; each instance is created on first delivery and destroyed in
     * tearDown.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every broadcast of the four registered actions, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private StreamHost host;
    private AudioCacheService cache;
    /**
     * Incremented on each delivery so every onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // Statics outlive a test: a fresh broadcast manager and cache registry for each one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // With mounted storage the cache accepts downloads; one test switches to MEDIA_REMOVED to
        // check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = StreamHost.start(0);
        IntentFilter filter = new IntentFilter();
        // Added so intents carrying the DEFAULT category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"ERROR", "ALREADY_IN_CACHE", "DELETED", "DOWNLOADED"})
        {
            filter.addAction(UI + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
        // Only create() runs here; tests send start commands or call methods on it directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        for (Service service : services.values())
        {
            service.onDestroy();
        }
        host.stop();
    }

    /** The remote file of the app's track data, on the stand-in's port. */
    private String url(String name)
    {
        String file = app.getString(R.string.remote_file_url);
        // Keeps the part of the remote url before "/files/", replaces the port 8765 with the
        // host's and appends the name; with port 40000 and "/files/tone-440.wav" the result ends
        // in ":40000/files/tone-440.wav".
        return file.substring(0, file.indexOf("/files/")).replace("8765", String.valueOf(host.getPort())) + name;
    }

    /** Hands the next intent the app started to its service, one instance per service as on Android. */
    private Service deliverNext()
    {
        // Throws when nothing was started, so callers must know that an intent is queued.
        Intent intent = shadowOf(app).getNextStartedService();
        Service service = services.computeIfAbsent(intent.getComponent().getClassName(), name ->
        {
            try
            {
                // Built with create() only on first use; later intents for the same class reach
                // that instance and its fields.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        });
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService)
        {
            // An IntentService handles intents on its own looper; idling it runs onHandleIntent at
            // once, and the main looper is idled afterwards for what it posted.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void deliverAll()
    {
        // Keeps delivering until the queue is empty, including services started by the ones just
        // delivered.
        while (shadowOf(app).peekNextStartedService() != null)
        {
            deliverNext();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 200 times with 25 ms sleeps, about 5 s, idling the main looper each time so
        // posted results and broadcasts arrive; the last assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String lastHeard()
    {
        // Null when nothing has been heard yet; otherwise the newest action without the prefix.
        return heard.isEmpty() ? null : heard.get(heard.size() - 1).getAction().replace(UI, "");
    }

    @Test
    public void downloadsARemoteFileSavesAndReloadsItsMapAndDeletesTheFile() throws Exception
    {
        String url = url("/files/tone-440.wav");
        cache.setCurrentFile("audio_cache.dat");
        deliverNext(); // the loader: no cache file yet
        // A screen without a bound service asks by intent, with its play intent as autoplay.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("com.dev.app.walid.alshami.audio.action.PLAY")
                .setClassName(app, "com.dev.app.walid.alshami.AudioService"), 0);
        cache.onStartCommand(new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // The DOWNLOAD intent makes the cache start a FileDownloader, which is delivered here.
        assertTrue(deliverNext() instanceof FileDownloader);
        await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals("DOWNLOADED", lastHeard());

        CacheItem item = cache.getCacheItem(url);
        File file = new File(cache.getCachePath(item.fileName));
        assertTrue(item.complete);
        // The stored file must have the full served size, not just part of it.
        assertEquals(44 + 16000, file.length());
        assertEquals(file.getPath(), heard.get(heard.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The download put the cache in the foreground, and finishing must end that.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With autoplay the PLAY intent is started after the download; it is taken off the queue
        // without delivering it, so the saver comes next.
        assertEquals("com.dev.app.walid.alshami.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(deliverNext() instanceof AudioCacheSaver);

        // As after a restart: a new service and an empty registry read the saved map.
        cache.onDestroy();
        // Clearing the registry entry makes the new service read the map from disk instead of
        // reusing the shared one.
        AudioCacheService.putMap("audio_cache.dat", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.setCurrentFile("audio_cache.dat");
        assertTrue(deliverNext() instanceof AudioCacheLoader);
        assertTrue(again.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getCacheItem(url).state);

        // The DELETED broadcast arrives only later, hence the await.
        assertTrue(again.deleteCache(url));
        await(() -> "DELETED".equals(lastHeard()));
        assertFalse(file.exists());
        assertFalse(again.isCached(url));
        assertEquals(CacheItem.CacheState.NONE, again.getCacheItem(url).state);
    }

    @Test
    public void mergeAndDeleteTakesAnOldCacheFileInOnceAndDeletesIt() throws Exception
    {
        // Saved with AudioCacheMap itself, so the merge reads a real cache file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("http://old/a.wav", "a.wav");
        old.setCached("http://old/a.wav", true);
        old.save(app.getFileStreamPath("Audio475942_cache.dat"));
        cache.setCurrentFile("audio_cache.dat");
        deliverNext();
        // A QUEUED entry in the current map shows that merging adds the old items without
        // overwriting existing ones.
        cache.setStatus("http://new/b.wav", CacheItem.CacheState.QUEUED);

        cache.mergeAndDelete("Audio475942_cache.dat");
        // Runs the service the merge started.
        deliverNext();
        assertTrue(cache.isCached("http://old/a.wav"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://new/b.wav").state);
        // The old file is deleted off the test thread, so the test waits for it.
        await(() -> !app.getFileStreamPath("Audio475942_cache.dat").exists());
        // A second merge, with the file already gone, must start no service at all.
        cache.mergeAndDelete("Audio475942_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadRefusedOrAlreadyCachedStartsNothingAndLeavesNoForeground() throws Exception
    {
        String url = url("/files/tone-440.wav");
        cache.setCurrentFile("audio_cache.dat");
        deliverNext();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // Robolectric's default
        // With storage removed, download refuses and returns false.
        assertFalse(cache.download(url, false, false, null));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A complete entry whose file exists counts as already cached: download returns true and
        // only broadcasts ALREADY_IN_CACHE.
        cache.cacheMap.setFilename(url, "cached.wav");
        cache.setComplete(url, true);
        File file = new File(cache.getCachePath("cached.wav"));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        assertTrue(cache.download(url, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", lastHeard());

        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void failedOrCancelledDownloadsLeaveNoFileAndEndTheForeground() throws Exception
    {
        cache.setCurrentFile("audio_cache.dat");
        deliverNext();
        String[] failing = {url("/files/tone-10.wav"), url("/7.html")}; // 404; an HTML page
        for (String url : failing)
        {
            heard.clear();
            cache.download(url, false, false, null);
            deliverAll(); // the downloader, after the saver of the previous round
            await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.ERROR);
            assertEquals("ERROR", lastHeard());
            Intent error = heard.get(heard.size() - 1);
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            // Neither failure may leave the final file behind.
            assertFalse(new File(cache.cacheMap.getCachePath(url)).exists());
        }

        // Runs what the last failure queued before the next download starts.
        deliverAll();
        String live = url("/stream");
        cache.download(live, false, false, null);
        deliverNext();
        File part = new File(cache.cacheMap.getCachePath(live) + ".part");
        // Waits until bytes reach the .part file, so the download is surely under way before it is
        // cancelled.
        await(() -> part.length() > 0);
        cache.cancelDownload(live);
        // Cancelling starts one more service, which is delivered here before waiting for
        // CANCELLED.
        deliverNext();
        await(() -> cache.getCacheItem(live).state == CacheItem.CacheState.CANCELLED);
        // After a cancel, neither the partial file nor the final file may remain.
        assertFalse(part.exists());
        assertFalse(new File(cache.cacheMap.getCachePath(live)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInTheFileThatAskedForIt() throws Exception
    {
        String url = url("/files/tone-660.wav");
        cache.setCurrentFile("a.dat");
        deliverNext();
        cache.download(url, false, false, null);
        cache.setCurrentFile("b.dat"); // saves a.dat, loads b.dat

        assertTrue(deliverNext() instanceof FileDownloader);
        // These two deliveries run the services queued by the switch.
        deliverNext();
        deliverNext();
        // The updater starts only when the download ends, so the test waits until something is
        // queued.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(deliverNext() instanceof AudioCacheUpdater);

        // b.dat is now current and never tracked the url; the finished download was recorded in
        // a.dat instead.
        assertFalse(cache.isTracked(url));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("a.dat")).isCached(url));
        assertEquals("DOWNLOADED", lastHeard());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
