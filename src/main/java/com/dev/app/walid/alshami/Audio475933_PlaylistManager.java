/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader, expand intents rebuild the current playlist with tracks from
 * string-array resources through Playlist.PlaylistBuilder, and save intents write the current
 * playlist to a file. Each of these steps records a PlaylistStatus both in the status field and in
 * private shared preferences, so static helpers such as isLoadingOrExpanding can check progress
 * without a service instance. Results go out as local broadcasts (loaded, not loaded, expanded,
 * saved or error). The loaded or expanded playlist is kept in the static currentPlaylist, which
 * later expand and save intents act on. Cancel intents are caught in onStartCommand on the main
 * thread, so they can flag the running loader or expander while onHandleIntent is still busy.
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
 * An {@link IntentService} subclass used to load, expand and save the playlist.
 *
 */
public class Audio475933_PlaylistManager extends IntentService {
    // Intent actions.
    private static final String ACTION_BROADCAST = getActionPrefix() + "broadcast";
    /**
     * ACTION_BROADCAST calls the static getActionPrefix() during class initialization, which works
     * because that method returns a literal and reads no static field; every action string is
     * built from that prefix, so receivers must register for exactly these strings.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";
    /**
     * These four request actions are what onHandleIntent and onStartCommand match on, while the
     * broadcast actions above are only ever sent.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // shared preferences
    private static final String PREFS = "com.dev.app.walid.alshami.Audio475933.PlaylistManager";
    /**
     * setStatus stores the enum name under this key and readStatus parses it back with valueOf, so
     * renaming a PlaylistStatus constant makes a previously stored value throw
     * IllegalArgumentException on read.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Intent extra data keys.
    private static final String EXTRA_FILENAME = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";
    /**
     * Carries status.name() in the error and not-loaded broadcasts, so receivers get the status
     * that caused them.
     */
    private static final String EXTRA_STATUS = "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS";
    /**
     * Read with a default of 86400000 (one day) when absent; a value of 0 or less accepts a saved
     * playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource id extras default to 0 when missing, and each must name a string-array
     * resource, since getStringArray throws Resources.NotFoundException for an id it can't find.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Expansion saves only when this flag is true and the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Static, so it outlives any one service instance; a successful load or expand sets it,
     * setCurrentPlaylist can replace it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and save, and kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a cancel intent sets this, and nothing resets it, so it stays true for the rest of this
     * service instance and makes later load and expand intents end as cancelled.
     */
    private volatile boolean cancelled;


    public Audio475933_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio475933_PlaylistManager");
    }

    //Returns an intent for loading a playlist with the given parameter(s).
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio475933_PlaylistManager.ACTION_LOAD, null, context, Audio475933_PlaylistManager.class);
        intent.putExtra(Audio475933_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 accepts a saved playlist of any age.
        intent.putExtra(Audio475933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        // Without the max age extra, onHandleIntent would fall back to a one-day limit.
        return intent;
    }

    //Loads a playlist from the given file and updates the status; returns null if it can't be used.
    private Playlist loadPlaylist(final String file, final long maxAge) {
        // Stays null on every failure path, so callers tell success from failure by null alone.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before loading, so the time the load itself takes is not counted in
                // the age.
                final long now = System.currentTimeMillis();

                // load the playlist file.
                loader.load(Audio475933_PlaylistManager.this, file);

                // This path sets no status, so the status stays LOADING from onHandleIntent.
                if (loader.isCancelled() || loader.isFailed())
                    return null;

                // check whether the loaded playlist is not stale.
                final long age = now - loader.timestamp;
                // Example: maxAge 86400000 and a timestamp two hours old give an age of 7200000,
                // so the playlist is FRESH; a timestamp in the future gives a negative age, which
                // counts as STALE unless maxAge is 0 or less.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    // ready to get the playlist.
                    playlist = loader.toPlaylist(Audio475933_PlaylistManager.this);

                    setStatus(PlaylistStatus.FRESH);

                    // hand the new playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // playlist is too old.
                    this.setStatus(PlaylistStatus.STALE);

                    return null;
                }

            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null here means NOT_FOUND, ERROR_LOADING, STALE or a cancelled or failed loader, and
        // status says which.
        return playlist;
    }

    /**
     * Reads the mirrored status from shared preferences, so any context can query it without a
     * running service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(Audio475933_PlaylistManager.PREFS, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(Audio475933_PlaylistManager.PREFS_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(
                        Audio475933_PlaylistManager.PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    public static String getActionPrefix() {
        return "com.dev.app.walid.alshami.Audio475933.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio475933_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy leaves the loader alone during a
            // save.
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced with a loader that wraps the playlist, so a cancel intent can
            // reach the one doing the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio475933_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                // playlist saved, so broadcast that.
                Intent broadcast = new Intent();

                broadcast.setAction(Audio475933_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);

                // Returning here skips the ERROR_SAVING status and broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and when save threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // invalid arguments or a problem writing the playlist file.
        broadcastError(filename, null);
    }
    //Updates the current playlist status
    private  void setStatus(PlaylistStatus status) {
        // Both the field and the preferences are updated; commit() writes synchronously, so
        // readStatus in another component sees the new value once this returns.
        this.status = status;

            // save the current status.
            SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putString(PREFS_STATUS, status.name());

                    editor.commit();
                }
            }

    }
    //Broadcasts an error with the current status and, if given, the file name and playlist id.
    private void broadcastError(final String filename, final String pId) {
        // The status extra comes from the field, so callers set the failure status before calling
        // this.
        final Intent broadcast = new Intent();

        broadcast.setAction(Audio475933_PlaylistManager.ACTION_BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null)
            broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_FILENAME, filename);

        if (pId != null)
            broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_PLAYLIST_ID, pId);

        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Returns the static playlist shared by all instances, which may be null before any load,
     * expand or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio475933_PlaylistManager.currentPlaylist;
    }


    /**
     * Like the two helpers below, this goes through readStatus and so reflects the last status
     * written to preferences, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (Audio475933_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio475933_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio475933_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so that a write in progress isn't marked
        // cancelled, but a pending or running expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {  // don't cancel the loader while saving.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio475933_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check so that isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio475933_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day.
                final long maxAge = intent.getLongExtra(Audio475933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends at once with ERROR_LOADING and an error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A loaded or not-loaded result is broadcast only when neither a cancel intent,
                // the loader nor the expander reports cancellation; otherwise CANCELLED_LOADING
                // replaces whatever status loadPlaylist set.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // playlist loaded, so broadcast that.
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // this manager's current playlist.
                            Audio475933_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_FILENAME, filename);
                            // The broadcast carries the playlist id so receivers can match it
                            // against currentPlaylist.
                            broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        return;
                    } else {
                        // playlist was not loaded (e.g., not found, stale, etc.).
                        Intent broadcast = new Intent();

                        broadcast.setAction(Audio475933_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING if the loader failed or was cancelled.
                        broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);

                        return;
                    }
                }

                // playlist loading was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
            } else if (Audio475933_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // expand a playlist using String resources.

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static, so the rest of this request keeps working on the
                // same playlist.
                final Playlist currentPlaylist = Audio475933_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // The id is taken before expansion so that cancel and error broadcasts can still
                // name the playlist.
                final String pId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(Audio475933_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio475933_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio475933_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio475933_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio475933_PlaylistManager.EXTRA_FILENAME);
                // Example: a null filename with the flag true gives save == true, and savePlaylist
                // then rejects the null name with ERROR_SAVING; an empty filename gives save ==
                // false.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio475933_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;

                // A cancel intent received before this point stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the remaining playlist properties to the expander.
                            expander.description = currentPlaylist.description;
                            expander.copyright = currentPlaylist.copyright;
                            expander.author = currentPlaylist.author;
                            expander.artwork = currentPlaylist.artwork;

                            // The four arrays are handed to addTracks together, and the playlist
                            // it builds keeps the id and name of the current one.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after building, so a cancel that arrives during
                // addTracks discards the result even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, pId);

                    return;
                }

                if (expanded != null) {
                    // EXPANDED is set before the broadcast; the optional save then moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (expanded != null) {
                        // playlist expanded, so broadcast that;
                        Intent broadcast = new Intent();

                        broadcast.setAction(Audio475933_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // this manager's current playlist.
                        Audio475933_PlaylistManager.currentPlaylist = expanded;

                        // Only the id is sent; receivers read the playlist itself through
                        // getCurrentPlaylist.
                        broadcast.putExtra(Audio475933_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save happens after the expanded broadcast, so receivers may see EXPANDED
                    // before the file is written.
                    if (save)
                        // save the expanded playlist.
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, pId);
                }
            } else if (Audio475933_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, so readers see it even before
                // the argument checks.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio475933_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio475933_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio475933_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while onHandleIntent is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // The loader's state is written directly because its cancellation is shown
                    // only as a state value.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                    expander.cancel();

                // stopSelf() leads to onDestroy, which runs its own cancel checks on the loader
                // and expander.
                stopSelf();
            }
        }

        // super queues the intent as usual, and a queued cancel intent does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


}
