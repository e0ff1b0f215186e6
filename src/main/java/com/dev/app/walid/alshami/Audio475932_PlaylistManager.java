package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach work that is already running. The
 * status is also written to shared prefs so other components can read it.
 */
public class Audio475932_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX_SINGLE = "com.dev.app.walid.alshami.Audio475932.";
    /**
     * Action and broadcast names use this prefix with a trailing dot. PREFS_NAME uses the same
     * text without the dot.
     */
    private static final String PACKAGE_PREFIX = PACKAGE_PREFIX_SINGLE + "PlaylistManager.";

    // Name of the shared prefs holding the status
    private static final String PREFS_NAME = PACKAGE_PREFIX_SINGLE + "PlaylistManager";

    // Actions intent extras
    static final String EXTRA_FILENAME =
            "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID =
            "com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast extras
    static final String EXTRA_STATUS =
            "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID =
            "com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID";

    // Action codes
    private static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    // Broadcast codes
    static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last loaded or expanded playlist. EXPAND and SAVE always act on this value rather
     * than on anything passed in the intent.
     */
    private static Playlist sharedPlaylist;

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Save the given playlist to a file.
     * Broadcasts the file name when completed.
     * @param playlist The playlist
     * @param filename The name of the playlist file
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        // An empty filename is rejected the same way as a null one. The error broadcast then
        // carries no filename extra when filename is null.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {

            // The status must be set before broadcastError, because that method reads the status
            // field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any earlier loader. onDestroy skips cancelling the loader while the status
        // is SAVING, so a save that is under way is not interrupted.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast an intent with the filename when we've completed saving
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException exceptionLoading) {
            exceptionLoading.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Create an intent to load a playlist from a file
     *
     * @param context  The context to use
     * @param filename The name of the playlist file
     * @return The intent
     */
    static Intent createLoadIntent(Context context,
                                              String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio475932_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent built without
        // this extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Load a playlist from a file
     * @param filename     The Name to use
     * @param maxAgeMillis In MILLISECONDS!
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        PlaylistStatus errorStatus;

        try {
            // The clock is read before load(), so time spent reading the file does not count
            // toward the age.
            long nowMillis = System.currentTimeMillis();

            loader.load(this, filename);

            // Returns without setting a status, so the status stays LOADING. The caller then
            // checks the cancel flags.
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // Example: with maxAgeMillis = 86,400,000 (one day), a file stamped 25 hours earlier
            // is 90,000,000 ms old and is STALE. A timestamp in the future gives a negative age,
            // which is also STALE.
            long ageMillis = (nowMillis - loader.timestamp);

            if (maxAgeMillis > 0
                    && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                setStatus(PlaylistStatus.STALE);
                return null;
            }
            else {
                Playlist playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before the caller stores sharedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
        }
        catch (FileNotFoundException exceptionNotFound) {
            // This catch must stay before the IOException catch. FileNotFoundException is a
            // subclass, so it would otherwise be unreachable.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException exceptionLoading) {
            exceptionLoading.printStackTrace();

            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        return null;
    }

    /**
     * This constructor is required, and calls the super IntentService(String) constructor with the
     * name for a worker thread.
     */
    public Audio475932_PlaylistManager() {
        super("Audio475932_PlaylistManager");
    }

    /**
     * Get the playlist status
     * Safe to call from other Activities or Services
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Status is held in shared prefs
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after an enum constant is renamed.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the playlist status
     * @param status The status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so a reader that gets a broadcast sent after this call sees the new value.
        this.status = status;

        // Save the status in shared prefs so we can read it across multiple Activities
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status
     * @param filename   The file name, if any
     * @param playlistId The playlist ID, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first; the broadcast reports whatever status is current.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the shared playlist
     * Returns the current playlist that's loaded in memory.
     * It is safe to call this from other Activities or Services.
     * @return The playlist or null if none
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Set the shared playlist
     * @param playlist The playlist
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Determine if the PlaylistManager is currently expanding a playlist
     * @param contextWrapper A ContextWrapper
     * @return true if expanding the playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads shared prefs, so the answer is the last status written. That value persists
        // until the next setStatus.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the PlaylistManager is currently loading or expanding a playlist
     * @param contextWrapper A ContextWrapper
     * @return true if loading or expanding the playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the PlaylistManager is currently saving or expanding the playlist
     * @param contextWrapper A ContextWrapper
     * @return true if saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts from this service go through this manager, so they stay within the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ensure we cancel blocked threads
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // These are checked after the load, because CANCEL can set them from the main thread
            // while loadPlaylist runs. Any one set flag counts as cancelled.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                // Broadcast the ID of the playlist when completed
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Also save the playlist via a static var so it can be retrieved by others
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Broadcast that the playlist has not been loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason the playlist was not returned, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Always expanding the shared playlist
            Playlist currentPlaylist = sharedPlaylist;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            String playlistId = currentPlaylist.id;
            Playlist playlist = null;
            // Each ID defaults to 0 when the extra is missing. 0 is not a valid resource ID, so
            // getStringArray would throw Resources.NotFoundException.
            int filesResID =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces saveAfter to false. A null filename still follows the
            // extra, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfter = (!"".equals(filename)
                    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    : false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);

                return;
            }
            else if (currentPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                            currentPlaylist.name);

                    if (expander != null) {
                        // Local lists of files, titles, descriptions and track types
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        // The expanded playlist keeps the same ID, name, options, extras, flags
                        // and metadata as the current one. Only the tracks come from the four
                        // arrays.
                        expander.options = currentPlaylist.options;
                        expander.extras = currentPlaylist.extras;
                        expander.flags = currentPlaylist.flags;
                        expander.metadata = currentPlaylist.metadata;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // expander stays null only if getResources() returned null. In that case playlist is
            // also null, and the result is ERROR_EXPANDING.
            if (expander == null || !expander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the playlist as it was before expanding, not the built one.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    // Broadcast the ID of the playlist when completed
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Also save the playlist via a static var so it can be retrieved by others
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the playlist if specified
                    if (saveAfter) {
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING if the shared playlist or
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);

            // Always saving the shared playlist
            Playlist playlist = sharedPlaylist;

            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Does nothing - cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel the current loading / expanding
            if (ACTION_CANCEL.equals(action)) {
                // This runs before the intent is queued, so the worker sees the cancellation at
                // its next check. The CANCEL intent still goes to super and reaches
                // onHandleIntent, which ignores it.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
