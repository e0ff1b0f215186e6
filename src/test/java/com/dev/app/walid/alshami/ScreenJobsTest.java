/*
 * Runs each of the ten audio screens through the jobs a user does, such as playing, shuffling,
 * sharing, setting an alarm sound, showing track info, refreshing, saving and caching. Services
 * are created once per class name in a map, and that one instance serves both the binds set up
 * before each test and the start intents that pump forwards, so the assertions can read
 * AudioService state directly. await repeats pump until a condition holds, which covers work on
 * other threads. Row, menu and dialog helpers reach the screen only through its own views and
 * callbacks. The static cache registry is reset before each test, and the media player shadow
 * consults the offline set for every source.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * One test per job of an audio screen (the parameter), each opened from the launcher and run
 * through the screen's own code. Started intents go to real service instances as the system would
 * hand them over, and the binds reach real AudioService and AudioCacheService instances. Remote
 * tracks come from the StreamHost stand-in on the port of R.string.live_stream_url.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
    /**
     * Each test is named after the screen class it runs with.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Audio475917.class}, {Audio475919.class}, {Audio475922.class},
            {Audio475928.class}, {Audio475929.class}, {Audio475932.class}, {Audio475933.class}, {Audio475939.class},
            {Audio475940.class}, {Audio475942.class}});
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a bind and a later start of the same service reach one instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The bind intents, kept so that pump can tell a bind from a start.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Every intent pump handed to a service, read by managerDid.
     */
    private final List<Intent> started = new ArrayList<>();
    // Sources the player cannot reach
    private final Set<DataSource> offline = new HashSet<>();
    private StreamHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Grows over the whole test, so every startCommand gets a new id.
     */
    private int startId;

    public ScreenJobsTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp()
    {
        // The cache registry is static and outlives a test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // Every reachable source reports 2000 ms, which the screen shows as "0:02". Sources in the
        // offline set get no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> offline.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The shadow hands back the binder only for a bind intent equal to this one, so the action
        // must be the one the screens bind with.
        bind(AudioService.class, "com.dev.app.walid.alshami.audio.action.START");
        bind(AudioCacheService.class, null);
    }

    @After
    public void tearDown()
    {
        if (host != null) host.stop();
        if (controller != null) controller.pause().stop().destroy();
        services.values().forEach(ServiceController::destroy);
    }

    private void bind(Class<? extends Service> type, String action)
    {
        binds.add(new Intent(action, null, app, type));
        // The binder comes from the instance kept in the services map, so bound calls and started
        // commands act on one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
            new ComponentName(app, type), service(type.getName()).get().onBind(null));
    }

    private ServiceController<? extends Service> service(String name)
    {
        // Created on first use, from a class name that can come from an intent's component.
        return services.computeIfAbsent(name, n -> Robolectric.buildService(
            ReflectionHelpers.loadClass(getClass().getClassLoader(), n).asSubclass(Service.class)).create());
    }

    /** Runs the main looper and hands every started intent to its service, until all is quiet. */
    private void pump()
    {
        // At most 100 rounds. A service that keeps starting services ends the pump after that
        // instead of hanging it.
        for (int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> intents = new ArrayList<>();
            // Drains every start queued so far before handling any of them.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) intents.add(intent);
            if (intents.isEmpty()) return;
            for (Intent intent : intents)
            {
                // Robolectric lists a bind among the started services; the system does not start it.
                if (binds.stream().anyMatch(intent::filterEquals)) continue;
                started.add(intent);
                Service service = service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId).get();
                // An IntentService works on its own looper, so that looper is idled here to finish
                // the work inside this pump.
                if (service instanceof IntentService) shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    /** Pumps until the condition holds; work on other threads (downloads, fetches) gets 20 s. */
    private void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms for up to 20,000 ms, then fails the test.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            pump();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private void startHost() throws Exception
    {
        // Up to 600 retries 100 ms apart, about a minute, before the BindException is rethrown.
        for (int tries = 0; host == null; tries++)
        {
            try
            {
                host = StreamHost.start(Uri.parse(app.getString(R.string.live_stream_url)).getPort());
            }
            catch (BindException e)
            {
                // Another build on this machine may hold the port for a while.
                if (tries == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Opens the screen from the launcher, as a user does. */
    private void open()
    {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The position clicked is the screen's simple name's index in MainActivity.SCREENS, as in
        // the launcher test.
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen.getSimpleName()));
        // The screen is built from the intent the launcher started, so it receives exactly what
        // the launcher put in it.
        controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Delivers the service starts the screen made while it was being set up.
        pump();
    }

    /** Starts the host and opens the screen once its list shows the tracks. */
    private void openList() throws Exception
    {
        startHost();
        open();
        await(() -> rows().contains(track("asset")));
    }

    private void reopen()
    {
        // The old screen is fully destroyed before the launcher opens a new one.
        controller.pause().stop().destroy();
        open();
    }

    private String[] array(String name)
    {
        // For example, screen Audio475917 with "titles" reads R.array.Audio475917_track_titles. A
        // missing array gives id 0 and the lookup throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
            screen.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    /** An entry of the screen's track arrays, of its first track of the given type. */
    private String track(String type, String array)
    {
        // The index of the first matching type selects the same position in the other array. If no
        // track has that type, indexOf returns -1 and the access throws.
        return array(array)[Arrays.asList(array("types")).indexOf(type)];
    }

    private String track(String type)
    {
        return track(type, "titles");
    }

    /** The titles of the list's rows; the list is laid out tall enough to show them all. */
    private List<String> rows()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView only lays out rows that fit, so a 480 by 9000 pixel layout is measured on
        // each call to bind every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 9000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private View row(String title)
    {
        int index = rows().indexOf(title);
        assertTrue(title, index >= 0);
        // The child index matches the rows list, because both come from the same layout pass.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(String title)
    {
        row(title).performClick();
        pump();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        pump();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The entry of a row's context menu (long press) with the given label, or null. */
    private MenuItem entry(String title, int label)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row runs whatever context-menu listener the screen registered on it.
        row(title).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Entries are matched by their label text, not by id.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(label))) return menu.getItem(i);
        }
        return null;
    }

    private boolean offers(String title, int label)
    {
        return entry(title, label) != null;
    }

    /** Chooses a context menu entry; the services it starts run at the next pump. */
    private void select(String title, int label)
    {
        MenuItem item = entry(title, label);
        assertNotNull(app.getString(label), item);
        // Calls the screen's handler directly, without the long press.
        activity.onContextItemSelected(item);
    }

    private void choose(String title, int label)
    {
        select(title, label);
        pump();
    }

    /** The options menu as the action bar builds it. */
    private Menu options()
    {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Preparing after creating lets the checked states show the current shuffle and repeat
        // modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id)
    {
        MenuItem item = options().findItem(id);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        pump();
    }

    private AudioService audio()
    {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    private String shared()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A text of the showing dialog, "" while there is none. */
    private String info(int id)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest one, so isShowing is checked.
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : "";
    }

    private void writeSettings(int mode)
    {
        // Sets the app's mode for the write-settings app op: MODE_ERRORED denies it and
        // MODE_ALLOWED allows it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** True when the screen's playlist manager was started with the action. */
    private boolean managerDid(String action)
    {
        for (Intent intent : started)
        {
            // Matches the class name screen name + "_PlaylistManager" and an action ending in
            // "action." plus the given action.
            if (intent.getComponent().getClassName().equals(screen.getName() + "_PlaylistManager")
                && intent.getAction().endsWith("action." + action)) return true;
        }
        return false;
    }

    @Test
    public void theListShowsTheTracks() throws Exception
    {
        openList();
        String[] titles = array("titles");
        String[] types = array("types");
        for (int i = 0; i < titles.length; i++)
        {
            // A playlist entry shows the tracks of its M3U list instead.
            assertEquals(titles[i], !types[i].equals("playlist"), rows().contains(titles[i]));
        }
        assertTrue(rows().contains(StreamHost.STATION));
        assertTrue(rows().contains(StreamHost.title(440)));
    }

    @Test
    public void tapAndTheControlsDriveTheServiceAndTheTitleAndTimesFollow() throws Exception
    {
        openList();
        String first = track("asset");
        // The row right below the first asset, used for next and prev.
        String second = rows().get(rows().indexOf(first) + 1);
        tap(first);
        assertTrue(audio().isPlaying());
        assertEquals(first, text(R.id.track_title));
        // 2000 ms from the media info provider, shown as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());

        click(R.id.next);
        assertEquals(second, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as when the user drags the bar to 1000 ms, which is shown as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        pump();
        assertEquals(1000, audio().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        option(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossRestarts() throws Exception
    {
        openList();
        click(R.id.indicator_shuffle);
        // The shuffle toggle starts from off, so one tap turns it on.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // After one tap, repeat stands at the current song.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // Only the service instances survive the reopen, so the checked modes are read back from
        // whatever the screen keeps.
        reopen();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        option(R.id.shuffle_mode_off);
        reopen();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void setsATrackAsSoundThroughTheWriteSettingsAndStorageSteps() throws Exception
    {
        openList();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The MediaStore audio entry with id 1 gets a writable stream, and the same uri is
        // expected as the alarm sound at the end.
        Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());
        // Write settings start out denied, so the screen must go through its dialog first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(track("asset"), R.string.audio_context_menu_alarm_sound);

        // Write settings: the screen asks, then opens the system's page, where the user allows it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // Storage: the screen requests the permission and the user grants it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant comes before the result callback, so a permission check made during the
        // callback sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception
    {
        openList();
        choose(track("asset"), R.string.audio_context_menu_share);
        // The share text is listening_to formatted with the track title.
        assertEquals(app.getString(R.string.listening_to, track("asset")), shared());

        // Playing another row shows that the share option uses the playing track, not the last one
        // chosen.
        String playing = rows().get(rows().indexOf(track("asset")) + 1);
        tap(playing);
        option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, playing), shared());
    }

    @Test
    public void showsTrackInfoOfAnAssetTrackAndOfTheLiveStream() throws Exception
    {
        openList();
        choose(track("asset"), R.string.audio_context_menu_track_info);
        // The dialog text may be filled after choose returns, hence the wait.
        await(() -> info(R.id.title_text).equals(track("asset")));
        assertEquals(track("asset", "descriptions"), info(R.id.description_text));
        // An asset track shows no stream status.
        assertEquals("", info(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it, so the stream's info is
        // asked for on a fresh screen.
        reopen();
        await(() -> rows().contains(track("stream")));
        choose(track("stream"), R.string.audio_context_menu_track_info);
        await(() -> info(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(info(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, StreamHost.BITRATE)));
        assertTrue(info(R.id.title_text).startsWith(track("stream")));
        assertTrue(info(R.id.title_text).contains("Tone "));
    }

    @Test
    public void askedAgainTheLiveStreamIsFetchedAgainExceptOnAudio475928() throws Exception
    {
        openList();
        choose(track("stream"), R.string.audio_context_menu_track_info);
        // The stream's status is read from the host, on another thread.
        await(() -> info(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        // Robolectric prepares a managed dialog only when it creates it, so the shown one goes.
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
        // Audio475928 remembers the stream it fetched and shows it again without its status.
        choose(track("stream"), R.string.audio_context_menu_track_info);
        await(() -> info(R.id.title_text).startsWith(track("stream")));
        // On the second request, only Audio475928 shows an empty status.
        assertEquals(screen == Audio475928.class, info(R.id.shoutcast_text).isEmpty());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception
    {
        openList();
        host.stop();
        // Clearing the field keeps tearDown from stopping the host twice and lets startHost start
        // a new one.
        host = null;
        choose(track("stream"), R.string.audio_context_menu_track_info);
        await(() -> info(R.id.title_text).startsWith(track("stream")));
        assertEquals("", info(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
        // The screen keeps the stream whose status page could not be read, and shows its info again
        // without asking.
        startHost();
        choose(track("stream"), R.string.audio_context_menu_track_info);
        await(() -> info(R.id.title_text).startsWith(track("stream")));
        // Even with the host back, the failed stream is shown again without a status.
        assertEquals("", info(R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsTheListThroughTheManager() throws Exception
    {
        // While the host is down the first expansion fails and the list stays empty.
        startHost();
        host.stop();
        host = null;
        open();
        // The expansion failed, so there are no rows, not even the assets.
        assertEquals(0, rows().size());

        startHost();
        option(R.id.refresh);
        // The refresh option starts the manager's EXPAND, which then succeeds against the new
        // host.
        assertTrue(managerDid("EXPAND"));
        await(() -> rows().contains(StreamHost.title(440)));
        assertTrue(rows().contains(track("asset")));
    }

    @Test
    public void theListIsSavedOnStopAndLoadedAgainOnReturn() throws Exception
    {
        openList();
        // With every file removed, finding the playlist file afterwards shows that stopping wrote
        // it again.
        for (String name : app.fileList()) app.deleteFile(name);
        // Pause and stop only, so the SAVE comes from stopping and not from destroying.
        controller.pause().stop();
        pump();
        assertTrue(managerDid("SAVE"));
        assertTrue(Arrays.asList(app.fileList()).contains(screen.getSimpleName() + "_playlist.json"));

        // The host is gone, so the expanded list can only come from the saved file.
        host.stop();
        host = null;
        // Cleared so that the checks below only see the starts made by the new screen.
        started.clear();
        controller.destroy();
        open();
        await(() -> rows().contains(StreamHost.title(440)));
        assertTrue(managerDid("LOAD"));
        assertFalse(managerDid("EXPAND"));
    }

    @Test
    public void downloadsPlaysFromTheCacheCancelsAndDeletes() throws Exception
    {
        openList();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String remote = track("file");
        // The player cannot reach the remote file itself, so only a cached copy plays.
        offline.add(DataSource.toDataSource(track("file", "files")));

        choose(remote, R.string.audio_context_menu_download_and_play);
        // The download runs on another thread, so the test waits for playback.
        await(() -> audio().isPlaying());
        assertEquals(remote, text(R.id.track_title));
        option(R.id.stop);
        // A stopped track that was played offers restart.
        assertTrue(offers(remote, R.string.audio_context_menu_restart));
        choose(remote, R.string.audio_context_menu_play_cached);
        assertTrue(audio().isPlaying());
        // While it is playing, the cached copy is not offered again.
        assertFalse(offers(remote, R.string.audio_context_menu_play_cached));
        choose(remote, R.string.audio_context_menu_pause);
        assertTrue(audio().isPaused());
        choose(remote, R.string.audio_context_menu_play);
        assertTrue(audio().isPlaying());
        choose(remote, R.string.audio_context_menu_stop);
        assertTrue(audio().isStopped());

        choose(remote, R.string.audio_context_menu_delete_cached);
        // Deleting the cached copy takes effect asynchronously, until the track offers download
        // again.
        await(() -> offers(remote, R.string.audio_context_menu_download));
        assertFalse(offers(remote, R.string.audio_context_menu_play_cached));

        // A download cancelled before it ends leaves nothing to play. The live stream holds the
        // one download worker meanwhile, so the cancel always comes first.
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
        cache.download(track("stream", "files"), false, false, null);
        pump();
        // Selecting without a pump queues the download. The cancel's pump then delivers both, with
        // the download first.
        select(remote, R.string.audio_context_menu_download);
        choose(remote, R.string.audio_context_menu_cancel_download);
        // Cancelling the stream frees the download worker.
        cache.cancelDownload(track("stream", "files"));
        await(() -> offers(remote, R.string.audio_context_menu_download));
        assertFalse(offers(remote, R.string.audio_context_menu_play_cached));
        tap(remote);
        // The remote file is offline and nothing was cached, so tapping it does not start
        // playback.
        assertFalse(audio().isPlaying());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception
    {
        openList();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The Up button starts the launcher and finishes the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
