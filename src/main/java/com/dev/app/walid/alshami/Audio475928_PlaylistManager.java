/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this app process through local broadcasts. Callers send
 * intents carrying a file name, a maximum age or string-array resource ids, and onHandleIntent
 * dispatches on the action. Every step records progress through setStatus, which also writes the
 * status to shared preferences, so getStatus, isLoading, isExpanding and isSaving can read it from
 * another context. The static currentPlaylist holds the last loaded or expanded playlist and is
 * the input to expand and save. Cancel requests are acted on in onStartCommand, on the main
 * thread, by flagging the cancelled field and the live loader and expander.
 */
package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves Playlists and broadcasts the results.
 */
public class Audio475928_PlaylistManager extends IntentService {

    // The action requests for the intent service for the Playlist Manager
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Every action and broadcast name is built from getActionPrefix(), so changing the prefix
     * renames all of them together.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";

    // The intent extras used by the Playlist Manager
    public static final String EXTRA_FILENAME                  = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID               = "com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist. createLoadIntent
     * passes 0, and an intent without this extra gets 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS         = "com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID              = "com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID             = "com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                    = "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS";


    // The broadcasts used by the Playlist Manager
    public static final String BROADCAST_ERROR                 = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Miscellaneous
    private static final String SHARED_PREFERENCES_NAME        = "com.dev.app.walid.alshami.Audio475928.PlaylistManager";
    /**
     * Shared across service instances and with callers through setCurrentPlaylist. Expand and save
     * read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are volatile so that values written by onHandleIntent on the worker thread are
     * visible to onStartCommand and onDestroy on the main thread, which read loader, expander and
     * status to cancel work.
     */
    private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand. It is checked after a load and before an
     * expansion is built.
     */
    private volatile boolean cancelled;


    /**
     * Always carries the current status name, so receivers can tell which kind of failure
     * happened. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio475928_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A maximum age of 0 accepts a saved file of any age, unlike the 24-hour default that applies
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio475928_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio475928_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.dev.app.walid.alshami.Audio475928.PlaylistManager.";
    }

    /**
     * Returns the status of the Playlist Manager as last saved in shared preferences,
     * or UNKNOWN if none is saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value that setStatus wrote. A stored name that matches no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio475928_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio475928_PlaylistManager.getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller polling during
        // an expansion sees both as true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio475928_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads the Playlist with the given file name into RAM, only if the file is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null on cancel, loader failure, staleness, a missing file or an I/O error.
        // Staleness, a missing file and an I/O error each set their own status. A cancelled or
        // failed loader leaves the status unchanged, so it is still LOADING from onHandleIntent.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // The current time is taken before loading, so the file's age is measured against the
            // moment loading started.
            long milliSecsNow = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed())
                return playlist;

            // See if the file is too old to use
            long delta = milliSecsNow - loader.timestamp;
            // Example: with maxAge 86400000, a timestamp 25 hours old gives a delta of 90000000,
            // which is more than maxAge, so the file is STALE. A timestamp in the future gives a
            // negative delta, which is also stale. A maxAge of 0 skips this check.
            if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the given playlist with the given file name.
     * Broadcasts success or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast that carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced with one that wraps the playlist being saved. onDestroy
        // leaves it alone while the status is SAVING, but a cancel request still marks it
        // cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a "Playlist Saved" broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio475928_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_FILENAME, filename);

            localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        catch (IOException ioex) {
            // After the stack trace, execution falls through to the error status and error
            // broadcast below.
            ioex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves a playlist status string to be able to retrieve it from another context.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    public Audio475928_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio475928_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call. Every broadcast from this service goes through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio475928_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel a loader that is loading or saving
        if (status != PlaylistStatus.SAVING) {
            // Cancellation works by setting the loader's state directly. A save in progress is
            // left to finish.
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any running expander
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Executes the load, expand and save requests dispatched in the intent.
     * When loading/saving, broadcast a load/save finished broadcast upon success,
     * or an error broadcast upon error (e.g. couldn't be found).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the parameters are checked, so even a rejected request
            // passes through this status.
            setStatus(PlaylistStatus.LOADING);

            // Get the parameters from the Intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
            // hours.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // 24 hours

            // Try to load the playlist
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Stop if cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // A cancel that arrives while loading discards any playlist that was loaded.
                // currentPlaylist stays unchanged and an error broadcast reports
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If no playlist was returned, there was an error. Send failure broadcast.
            if (playlist == null) {
                // Broadcast a failure broadcast. The status indicates if the file was stale or not found.
                Intent broadcastIntent = new Intent();
                // The status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
                // loader failed without an exception.
                broadcastIntent.setAction(Audio475928_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Broadcast a "Playlist Loaded" Intent back to subscribed activities
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio475928_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is assigned through this, and it becomes the input to later
                // expand and save requests.
                this.currentPlaylist = playlist;
                broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on currentPlaylist, so a load or setCurrentPlaylist has to come
            // first. Otherwise the request ends with ERROR_EXPANDING.
            Playlist passedPlaylist = currentPlaylist;
            if (passedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = passedPlaylist.id;

            // Get the parameters from the Intent
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audio475928_PlaylistManager.EXTRA_FILENAME);
            // Saving is requested only when the flag is true and the file name is not empty. A
            // null file name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveWhenExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // The cancel flag is checked before any builder is created, so a request cancelled
            // earlier never starts building.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, passedPlaylist.id);
                return;
            }

            // Expand
            else if (passedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(passedPlaylist.id, passedPlaylist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Pass the paths of the passed playlist
                        expander.filesPath = passedPlaylist.filesPath;
                        expander.titlesPath = passedPlaylist.titlesPath;
                        expander.descriptionsPath = passedPlaylist.descriptionsPath;
                        expander.trackTypesPath = passedPlaylist.trackTypesPath;
                        // Make the expansion and return the resulting Playlist object
                        expandedPlaylist = expander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    }
                }
            }

            // onStartCommand or onDestroy can cancel the builder during build. Any result from a
            // cancelled builder is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist from before the expansion, not the expanded
                // one.
                AudioService.onPlaylistExpanded(passedPlaylist);

                // Broadcast a "Playlist Expanded" Intent back to subscribed activities
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio475928_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast is sent, so
                    // receivers that call getCurrentPlaylist see it.
                    this.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(Audio475928_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // Also save, if requested to
                if (saveWhenExpanded)
                    savePlaylist(expandedPlaylist, filename);

            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // SAVING is recorded here and again inside savePlaylist once the inputs pass
            // validation.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(Audio475928_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        // Cancelling is handled in onStartCommand
        if (ACTION_CANCEL.equals(action)) {
            // Cancel intents still reach onHandleIntent after onStartCommand queues them, and
            // nothing more is done here.
            return;
        }
    }

    /**
     * Called each time a startService is called to start the PlaylistManager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while an earlier request is still running on the worker thread.
            if(ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null) expander.cancel();

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed to IntentService so that it gets queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
