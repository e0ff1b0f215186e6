/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling queued LOAD,
 * EXPAND and SAVE intents one at a time and reporting each outcome through local broadcasts. The
 * static currentPlaylist is the shared state between requests: a successful load sets it, an
 * expand reads it and replaces it with the built result, and a save writes it out. Every step
 * records a status both in a field and in shared preferences, so the static is…() helpers can read
 * it from any context. A CANCEL intent is handled early in onStartCommand on the main thread,
 * which sets volatile flags that the worker thread checks after loading or building.
 */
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
 * This class loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio475919_PlaylistManager extends IntentService {

    /**
     * Builder for the EXPAND in progress; volatile because onStartCommand and onDestroy cancel it
     * from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
     * their STATUS extra, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL in onStartCommand; once it is set, each later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every result goes out as a local broadcast, so only receivers in this
     * app process see it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the playlist outlives this service instance; an IntentService stops once its
     * queue is empty, and a later EXPAND or SAVE still finds the loaded playlist.
     */
    private static Playlist currentPlaylist;
    
    public Audio475919_PlaylistManager() {
        super("Audio475919_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist treat any saved file as fresh, while a LOAD intent without
     * this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                getActionPrefix() + "action.LOAD", 
                null, 
                context, 
                Audio475919_PlaylistManager.class
        );
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
     * error; on cancel or failure the status is left as LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            final long timeStart = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) { return result; }
            // Example with maxAge 86,400,000 (one day): an age of 90,000,000 is STALE, 3,600,000
            // is FRESH, and a negative age (timestamp after timeStart) is also STALE; with maxAge
            // 0 every age counts as FRESH.
            long age = timeStart - loader.timestamp;
            PlaylistStatus status = (maxAge <= 0) ? PlaylistStatus.FRESH : ((age < 0 || age > maxAge) ? PlaylistStatus.STALE : PlaylistStatus.FRESH);
            if (status == PlaylistStatus.STALE) {
                /**
                 * We won't load a stale playlist!!!
                 */
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            /**
             * Build the playlist from the items loaded.
             */
            result = loader.toPlaylist(this);
            /**
             * Update the status.
             */
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Reads the same preferences file that setStatus writes, named by the action prefix without
     * its final dot; returns UNKNOWN when nothing was stored, and valueOf throws if the stored
     * text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences shared = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (shared != null && shared.contains("STATUS")) {
            result = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * One prefix is shared by the action names, the broadcast names and the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.dev.app.walid.alshami.Audio475919.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio475919_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * An empty or missing filename or a null playlist ends as ERROR_SAVING with an error
     * broadcast; success ends as SAVED with a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader exists, so onDestroy leaves this save running; a CANCEL
        // in onStartCommand still marks the loader cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so once this returns the new status is what readStatus sees
     * from any thread or context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences shared = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (shared == null) {
            return;
        }
        SharedPreferences.Editor editor = shared.edit();
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the failing status first; the
     * filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes by the persisted status, so it gives an answer even when no service instance is
     * running; it reflects the last status written, not a live check.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcaster is ready for every handler.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so a stopping service does not
        // cut a save short; otherwise a running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                /*
                 * If the loader is still running.
                 */
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        /**
         * Apply to the expander as well.
         */
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                // Without the extra a LOAD accepts files up to one day old; createLoadIntent
                // always sends 0, which skips the age check.
                final long maxAge = intent.getLongExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a CANCEL that arrived during loading ends
                    // as CANCELLED_LOADING even if a playlist was built.
                    if (cancelled == true || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // currentPlaylist is replaced only on success; a failed load leaves the
                    // previous playlist in place.
                    if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio475919_PlaylistManager.currentPlaylist = result;
                            loadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader reported failure.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                // Reached only when the filename is null or empty, before any load is tried.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /*
                 * Expand the current playlist with the track arrays named by the resource ids.
                 */
                Playlist currentPlaylist = Audio475919_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when missing; the resource lookups below need all four
                    // ids to name existing string arrays.
                    int filesResId = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check when the flag is set, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist result = null;
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the current id and name and, below, its four
                            // paths, so the expanded playlist keeps the identity of the one it
                            // extends.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] typesArray = resources.getStringArray(typesResId);
                                expander.filesPath = currentPlaylist.filesPath;
                                expander.descriptionsPath = currentPlaylist.descriptionsPath;
                                expander.titlesPath = currentPlaylist.titlesPath;
                                expander.trackTypesPath = currentPlaylist.trackTypesPath;
                                result = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                            }
                        }
                    }
                    // Catches a CANCEL that reached the expander while it was building; the result
                    // is dropped and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        /**
                         * Hand the playlist as it was before expanding to the audio service.
                         */
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        /**
                         * Broadcast the expanded playlist.
                         */
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio475919_PlaylistManager.currentPlaylist = result;
                            loadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // Saves after the broadcast, when result is already the current playlist,
                        // so an immediate SAVE request would write the same playlist.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                        return;
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                    }
                    // Reached when the builder yields no result, for example when getResources()
                    // returns null.
                    broadcastError(null, playlistId);
                    return;
                }
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current at the time, whether it was loaded or
                // expanded.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio475919_PlaylistManager.currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so cancellation takes effect while the worker is still busy;
        // super.onStartCommand still queues this intent, and onHandleIntent then ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled  = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The flag and the cancel marks are set before stopSelf, so onDestroy and the worker
            // thread both see the cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
