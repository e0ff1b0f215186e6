/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step of an operation goes through setStatus,
 * which keeps the status both in a field and in a private preferences file, so the static
 * isLoading, isSaving and isExpanding helpers can query it without a service instance. A
 * successful load or expand stores its result in the static currentPlaylist, which later expand
 * and save requests read, so expand needs a prior load or setCurrentPlaylist. Cancel requests are
 * acted on in onStartCommand on the main thread, where they flag the current loader or builder and
 * stop the service.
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
 * IntentService queues incoming intents and hands them to onHandleIntent serially on one worker
 * thread, so at most one load, expand or save runs at a time per instance.
 */
public class Audio475929_PlaylistManager extends IntentService {

    private static final String PACKAGE                 = "com.dev.app.walid.alshami";

    public static final String  ACTION_LOAD_PLAYLIST    = PACKAGE + ".Audio475929.PlaylistManager.action.LOAD";
    public static final String  ACTION_SAVE_PLAYLIST    = PACKAGE + ".Audio475929.PlaylistManager.action.SAVE";
    public static final String  ACTION_EXPAND_PLAYLIST  = PACKAGE + ".Audio475929.PlaylistManager.action.EXPAND";
    public static final String  ACTION_CANCEL_PLAYLIST_OP
                                                        = PACKAGE + ".Audio475929.PlaylistManager.action.CANCEL";

    public static final String  BROADCAST_PLAYLIST_LOADED
                                                        = PACKAGE + ".Audio475929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED
                                                        = PACKAGE + ".Audio475929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_PLAYLIST_SAVED
                                                        = PACKAGE + ".Audio475929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String  BROADCAST_PLAYLIST_EXPANDED
                                                        = PACKAGE + ".Audio475929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String  BROADCAST_PLAYLIST_ERROR
                                                        = PACKAGE + ".Audio475929.PlaylistManager.broadcast.ERROR";

    public static final String  EXTRA_FILENAME          = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String  EXTRA_FILES_RES_ID      = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String  EXTRA_TITLES_RES_ID     = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String  EXTRA_DESCRIPTIONS_RES_ID
                                                        = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String  EXTRA_TRACK_TYPES_RES_ID
                                                        = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String  EXTRA_PLAYLIST_ID       = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String  EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String  EXTRA_STATUS            = PACKAGE + ".PlaylistManager.extra.STATUS";
    public static final String  EXTRA_SAVE_AFTER_EXPANDING
                                                        = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Any max age at or below this value turns off the age check in loadPlaylist, so the stored
     * file is accepted whatever its timestamp.
     */
    public static final long    NEVER_EXPIRES           = 0;            // max age of cached playlist, in millisecs

    /**
     * Preferences file holding the persisted status under PREFERENCES_KEY_STATUS; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFERENCES_FILE        = PACKAGE + ".Audio475929.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS  = "STATUS";

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus   status    = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager       broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent assigns it on the worker thread; savePlaylist also replaces it with a loader
     * that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader
                                        loader;
    /**
     * Volatile for the same cross-thread reason; holds the builder of the most recent expand
     * request.
     */
    private volatile Playlist.PlaylistBuilder
                                        expander;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared in this class; the load and
     * expand branches check it to abort with a CANCELLED_* status.
     */
    private volatile boolean            cancelled;

    /**
     * Static, so it is shared with the static getter and setter and outlives a single service
     * instance; replaced on each successful load or expand.
     */
    private static Playlist             currentPlaylist;


    public Audio475929_PlaylistManager() {
        super("Audio475929_PlaylistManager");
    }

    /**
     * Uses NEVER_EXPIRES as max age, so the stored file is used however old it is; without this
     * extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio475929_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, NEVER_EXPIRES);
        return i;
    }


    /**
     * Loads the specified playlist but not necessarily all its data.
     * @param filename the name of the file to load.
     * @param maxAge the maximum age allowed for the file.
     * If the file is too old, it will not be loaded.
     * @return a Playlist instance if the file specified could be loaded, null otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before load() runs, so the duration of the load itself is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader reports cancelled or failed without throwing, no status is set
                // here and it stays at the LOADING set by the caller.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // compute age of file
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a file stamped one hour ago, fileAge is
                    // 3600000, within range, so FRESH; a file stamped two days ago, or one stamped
                    // in the future (negative fileAge), is STALE and p stays null. With maxAge 0
                    // or below, every file passes.
                    if (maxAge <= NEVER_EXPIRES || (fileAge >= NEVER_EXPIRES && fileAge <= maxAge)) {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a playlist that passed the age check is handed to AudioService;
                        // stale, cancelled or failed loads return null without notifying it.
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O errors, so the not-loaded broadcast
                // can carry NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return p;
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it with any
     * ContextWrapper; returns UNKNOWN when nothing has been stored yet, and valueOf expects an
     * enum name as written by setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences
                = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            ));

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_FILE + ".";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio475929_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException from save(), ends in ERROR_SAVING plus an error broadcast, and the early return
     * after the SAVED broadcast keeps a successful save off that path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now points at this saving loader, so onStartCommand and onDestroy
            // see it; onDestroy leaves it untouched while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast saved status
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);

                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists the name with commit(), which writes synchronously, so a readStatus call made right
     * afterwards returns the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // save status to app settings
        SharedPreferences preferences
                = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure uses the same action, so receivers tell which operation failed from the status
     * name (for example ERROR_SAVING versus CANCELLED_EXPANDING); filename and playlist ID are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the current playlist, i.e. the last one loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true while the status is EXPANDING.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expand can end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every result is sent through broadcaster, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled when the service is
        // destroyed, unless the status is SAVING; a pending or running builder is cancelled in any
        // case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename check, so isLoading reports true as
                // soon as the request is picked up.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the given playlist
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loadPlaylist returns, from the service flag or
                // either worker's own state; it takes precedence, so a cancelled load is reported
                // as an error even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // playlist loaded successfully, notify
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                else {
                    // playlist load error, notify
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader stopped without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name()); // pass current status info
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist of the last successful load, expand or
                // setCurrentPlaylist; playlistId is kept so the final error broadcast can still
                // name it.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // retrieve resource IDs for playlist elements from the intent
                int     filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filenameToSaveExpanded
                        = intent.getStringExtra(EXTRA_FILENAME);
                // The test excludes only "", so a null filename with the flag set still makes
                // saveAfterExpanding true, and savePlaylist then reports ERROR_SAVING for it.
                boolean saveAfterExpanding
                        = !"".equals(filenameToSaveExpanded) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                Playlist expandedPlaylist
                        = null;

                // A cancel flag set before this request started skips creating the builder
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (playlist != null) {
                    // retrieve arrays from resource IDs
                    Resources       res
                            = getResources();
                    if (res != null) {
                        expander
                                = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.name
                                );
                        if (expander != null) {
                            String[]    paths
                                    = res.getStringArray(filesResId),
                                    titles
                                    = res.getStringArray(titlesResId),
                                    descriptions
                                    = res.getStringArray(descriptionsResId),
                                    trackTypes
                                    = res.getStringArray(trackTypesResId);


                            // The builder takes the source playlist's folder, extension, prefix
                            // and source before the tracks are added, so the expanded playlist
                            // keeps those values.
                            expander.folder = playlist.folder;
                            expander.extension = playlist.extension;
                            expander.prefix = playlist.prefix;
                            expander.source = playlist.source;

                            // set the arrays and do the building
                            expandedPlaylist
                                    = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reached the builder during build() takes precedence over its
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the playlist as it was before expansion;
                    // currentPlaylist is replaced with expandedPlaylist just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        // playlist expanded successfully, notify
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filenameToSaveExpanded);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the save uses currentPlaylist,
                // so nothing is saved until a load, expand or setCurrentPlaylist has stored one.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            }
            else if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
                // do nothing here.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, before it is
        // queued behind the running operation, which is why cancellation is done here rather than
        // in onHandleIntent.
        if (intent != null && ACTION_CANCEL_PLAYLIST_OP.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // After stopSelf, the cancel intent is still passed to super and queued, where
            // onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
