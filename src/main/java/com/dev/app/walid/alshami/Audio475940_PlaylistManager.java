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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is handled in onStartCommand on the main thread so it can reach the running request. Each
 * status change is stored in shared preferences, so other components can read it with
 * readStatus().
 */
public class Audio475940_PlaylistManager extends IntentService {
    // Common prefix of the keys of all extras.
    private static final String EXTRA_PREFIX = "com.dev.app.walid.alshami.PlaylistManager.extra.";

    // Name of the shared preferences in which the status is stored.
    private static final String PREFS_NAME = "com.dev.app.walid.alshami.Audio475940.PlaylistManager";

	// Action string indicating that the PlaylistManager should load a playlist from local storage.
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    
    // Action string indicating that the PlaylistManager should expand the current playlist.
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    
    // Action string indicating that the PlaylistManager should save a playlist to local storage.
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    
    // Action string indicating that the PlaylistManager should cancel the current load, save, or
    // expand operation (if any).
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    
    // Action indicating that a playlist was successfully loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    
    // Action indicating that the requested playlist could not be loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    // Action indicating that a playlist was successfully expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    // Action indicating that a playlist was successfully saved.
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    // Action indicating that an error occurred.
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // Extra: the local filename of the playlist to load or save.
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Extra for ACTION_LOAD: A long that indicates the maximum age of a saved playlist
    // (specified in milliseconds). If a saved copy of the playlist exists in local storage
    // but is older than this age, the PlaylistManager will report that the playlist is
    // "stale". If this "max age" value is less than 1, it will be ignored.
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Extra for ACTION_EXPAND: The resource ID for the String array with the stream URLs.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // Extra for ACTION_EXPAND: The resource ID for the String array with stream titles.
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // Extra for ACTION_EXPAND: The resource ID for the String array with stream descriptions.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // Extra for ACTION_EXPAND: The resource ID for the String array with track types.
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Extra for ACTION_EXPAND: A boolean value indicating whether the expanded playlist should be
    // saved immediately after it is expanded.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Extra for BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED: A string that indicates the
    // current status of the PlaylistManager.
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Extra for BROADCAST_PLAYLIST_{LOADED, EXPANDED} and BROADCAST_ERROR: A string that
    // uniquely identifies the playlist concerned.
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Milliseconds in a day.
    public static final long DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

    // Local broadcast manager, used to send local (in-app) broadcasts.
    private LocalBroadcastManager broadcastManager;

    // The status of this PlaylistManager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to indicate whether the operation in progress should be cancelled.
    private volatile boolean cancelled;

    // Playlist loader/serializer object.
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander object.
    private volatile Playlist.PlaylistBuilder expander;

    // The currently-loaded playlist.
    private static Playlist currentPlaylist;
    /**
     * Creates an Intent for a LOAD operation.
     * @param caller the calling context
     * @param filenameToLoad the filename from which to load the playlist
     */
    static Intent buildLoadIntent(Context caller, String filenameToLoad) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                caller,
                Audio475940_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
        // A max age of 0 turns off the staleness check, so a playlist built with this intent loads
        // however old it is. An intent without this extra gets DAY_IN_MILLISECS instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the specified Playlist; return null if the specified file was not
     * found. If the local file has expired (based on the max age), return
     * null.
     * @param localFilename filename of Playlist to load
     * @param maxAgeMilliSecs the maximum age (in milliseconds) of the local
     *                        save; if older, null is returned
     * @return the Playlist, or null if not found (or if expired)
     */
    private Playlist loadPlaylist(String localFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, localFilename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // The load did not complete, so there is no playlist to return.
                	return null;
                }
                // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                // which is fresh under a one-day limit of 86,400,000. A negative age, meaning a
                // timestamp after now, also counts as stale when a limit is set.
                long playlistAgeMilliSecs = now - loader.timestamp;
                if (maxAgeMilliSecs > 0
                        && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    // A stale playlist is left unconverted and null is returned. The caller then
                    // sends BROADCAST_PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent assigns currentPlaylist. At
                    // this point getCurrentPlaylist() still returns the previous playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current (i.e., most recently cached) playlist.
     * @return the current Playlist, or null if none has been accessed yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the most recent playlist status.
     * @param currContext the current Context
     * @return the most recent playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper currContext) {

        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = currContext
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf only accepts an exact PlaylistStatus name. setStatus only ever writes
            // status.name().
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Checks the last-known status to determine whether the PlaylistManager
     * is currently expanding a playlist. (A true result does not necessarily
     * guarantee that a playlist is currently being expanded, but it
     * would be a reliable indicator unless the service was terminated
     * prematurely.)
     * @param currContext the current Activity
     * @return true if the PlaylistManager was last known to be expanding;
     *              otherwise, false
     */
    static boolean isExpanding(ContextWrapper currContext) {
        return readStatus(currContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the last-known status to determine whether the PlaylistManager
     * is currently loading or expanding a playlist. (A true result does not
     * necessarily guarantee that a playlist is currently being loaded or
     * expanded, but it would be a reliable indicator unless the service was
     * terminated prematurely.)
     * @param currContext the current Activity
     * @return true if the PlaylistManager was last known to be loading or
     *              expanding; otherwise, false
     */
    static boolean isLoadingOrExpanding(ContextWrapper currContext) {
        PlaylistStatus status = readStatus(currContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the last-known status to determine whether the PlaylistManager
     * is currently saving or expanding a playlist. (A true result does not
     * necessarily guarantee that a playlist is currently being saved or
     * expanded, but it would be a reliable indicator unless the service was
     * terminated prematurely.)
     * @param currContext the current Activity
     * @return true if the PlaylistManager was last known to be saving or
     *              expanding; otherwise, false
     */
    static boolean isSavingOrExpanding(ContextWrapper currContext) {
        PlaylistStatus status = readStatus(currContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Variable to hold the key for storing status information in the service's
     * shared preferences.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     */
    public static String getPackagePrefix() {
        // A method, not a constant, so the static action fields above can use it. A simple-name
        // forward reference to a later static field is illegal in an initializer.
        return "com.dev.app.walid.alshami.Audio475940.PlaylistManager.";
    }

    /**
     * Sets the current (i.e., most recently cached) playlist.
     * @param playlist the playlist to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio475940_PlaylistManager() {
        // The name given here becomes the name of the IntentService worker thread.
        super("Audio475940_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent depends on this being set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * loader also does the write in savePlaylist. The SAVING check keeps a write in progress from
     * being marked cancelled; an expand is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load if this service is destroyed (unless the status
        // indicates that we're saving a playlist -- in which case we *shouldn't*
        // cancel); a running expand is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent action) {
        if (action != null) {
            final String intentAction = action.getAction();
            if (ACTION_LOAD.equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = action.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent. A value below 1 disables the
                // staleness check.
                long maxAgeMilliSecs = action.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DAY_IN_MILLISECS);

                // Validate the parameters
                if (filename == null || "".equals(filename)) {
                    // A null filename is passed on, so the error broadcast then carries no
                    // EXTRA_FILENAME.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Report a cancelled load if a cancel request has arrived, or if the
                // loader or expander object has been cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // The cancel check runs even if the load produced a playlist, and a cancelled load
                // never replaces currentPlaylist. cancelled is only ever set to true, never
                // cleared, so it holds for the rest of this service instance.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // If playlist load succeeds, send a local broadcast. Whoever
                        // receives the broadcast can call the getCurrentPlaylist() method,
                        // which this PlaylistManager will have updated.
                        Intent message = null;
                        if (playlist != null) {
                            message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_LOADED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getCurrentPlaylist()
                            // get this playlist.
                            currentPlaylist = playlist;
                            message.putExtra(EXTRA_FILENAME, filename);
                            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(message);
                        }
                        return;
                    } else {
                        // A failed load sends a "not loaded" broadcast rather than
                        // an error broadcast.
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
                        // when the loader aborted without being cancelled.
                        message.putExtra(EXTRA_STATUS, status.name());
                        message.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(message);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, which is why the field is written below
                // through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;

                // All four resource IDs are required. A missing extra defaults to 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                int filesResId = action.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = action.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = action.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = action.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = action.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                		&& action.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If a cancel request has already arrived, report it instead of expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources appResources = getResources();
                    if (appResources != null) {
                        expander = new Playlist.PlaylistBuilder(
                                currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {
                            String[] files = appResources.getStringArray(filesResId);
                            String[] titles = appResources.getStringArray(titlesResId);
                            String[] descriptions = appResources.getStringArray(descriptionsResId);
                            String[] trackTypes = appResources.getStringArray(trackTypesResId);
                            // Reads the volatile field once, so the rest of the build uses a
                            // single builder.
                            Playlist.PlaylistBuilder expander = this.expander;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expandedPlaylist = expander.addTracks(
                            		files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the expand has been cancelled, report it and don't save anything
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Written through the class name because the local currentPlaylist
                            // shadows the static field. It is assigned before the broadcast so
                            // receivers see the expanded playlist.
                            Audio475940_PlaylistManager.currentPlaylist = expandedPlaylist;
                            message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(message);
                        }
                        if (saveAfterExpanding) {
                        	// This will update the status and send a broadcast
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist is not rejected here. savePlaylist reports it as
                // ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = action.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // Cancel requests are handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect on the request in
     * progress instead of waiting in the queue behind it. stopSelf() then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent action, int flags, int startId) {
        if (action != null) {
            if (ACTION_CANCEL.equals(action.getAction())) {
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
        // This still queues the intent. When a CANCEL later reaches onHandleIntent, it does
        // nothing.
        return super.onStartCommand(action, flags, startId);
    }

    /**
     * Saves the specified playlist. If saving fails for any reason, a PlaylistStatus.ERROR_SAVING
     * status is set. Otherwise, if the save is successful, a PlaylistStatus.SAVED status is set,
     * and a broadcast is sent with the Intent action BROADCAST_PLAYLIST_SAVED.
     * @param playlistToSave the Playlist to save
     * @param localFilename the filename under which to save the Playlist
     */
    private void savePlaylist(Playlist playlistToSave, String localFilename) {
        // Null and empty filenames are both rejected, and the error broadcast carries whatever
        // filename was given.
        if (playlistToSave == null || localFilename == null || "".equals(localFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFilename, null);
            return;
        }
        // Set again because ACTION_EXPAND calls this with the status already at EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets onDestroy see the writer and skip cancelling it while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.save(this, localFilename);
                // SAVED is set only after write() returns without throwing.
                setStatus(PlaylistStatus.SAVED);

                Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_SAVED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, localFilename);
                broadcastManager.sendBroadcast(message);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();

                // Fall through to the code below...
            }
        }
        // If we reach here then something went wrong.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(localFilename, null);
    }

    /**
     * Sets the status for this manager. This method also sets a shared
     * preference with the current status, so that other activities in the same app are able to
     * retrieve the most recently-set status.
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
    	// The field serves this instance, and the preference serves readers outside the service.
    	this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF_KEY, status.name());
                // commit() writes synchronously, so readStatus() elsewhere sees this value once
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status with the specified information.
     * @param filename the localFilename
     * @param playlistId the playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers call setStatus before this.
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }
}
