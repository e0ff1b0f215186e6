/*
 * Runs playlist load, expand and save requests as a background service, one request at a time, and
 * reports each outcome through local broadcasts. Each request first records a status in a private
 * preferences file, which the static query methods read back, and the loaded or expanded playlist
 * is kept in a static field that the rest of the app reads and sets through the static accessors.
 * A cancel request sets volatile flags from the main thread, and the worker checks those flags
 * between steps. Expanding needs a current playlist, so a load or a set must come first.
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
 * All failures share one error broadcast whose status extra names the cause, while successful
 * load, expand and save each have their own broadcast action.
 */
public class Audio475942_PlaylistManager extends IntentService {
    private final String ACTION_BASE_NAME = "com.dev.app.walid.alshami.Audio475942.PlaylistManager";
    private final String ACTION_EXPAND = ACTION_BASE_NAME+".action.EXPAND";
    private final String ACTION_LOAD = ACTION_BASE_NAME+".action.LOAD";
    private final String ACTION_SAVE = ACTION_BASE_NAME+".action.SAVE";
    private final String ACTION_CANCEL = ACTION_BASE_NAME+".action.CANCEL";
    private final String BROADCAST_BASE_NAME = ACTION_BASE_NAME+".broadcast";
    private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME+".PLAYLIST_LOADED";
    private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME+".PLAYLIST_NOT_LOADED";
    private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME+".PLAYLIST_SAVED";
    private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME+".PLAYLIST_EXPANDED";
    private final String EXTRA_BASE_NAME = "com.dev.app.walid.alshami.PlaylistManager.extra";
    private final String EXTRA_FILENAME = EXTRA_BASE_NAME+".FILENAME";
    private final String EXTRA_STATUS = EXTRA_BASE_NAME+".STATUS";
    private final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME+".PLAYLIST_ID";
    /**
     * Static, so it outlives each service instance; it holds the last playlist loaded, expanded or
     * set.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the value last written to preferences; volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared in the shown code, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio475942_PlaylistManager() {
        super("Audio475942_PlaylistManager");
    }

    /**
     * Uses the same strings as ACTION_LOAD and EXTRA_FILENAME, spelled out because those fields
     * are not static.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent load = new Intent("com.dev.app.walid.alshami.Audio475942.PlaylistManager.action.LOAD", null, context, Audio475942_PlaylistManager.class);
        load.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        load.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * Returns null on a stale, cancelled, failed, missing or unreadable file. The stale, missing
     * and IO-error cases set their own status; the cancelled and failed cases leave it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long creationTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = creationTime - loader.timestamp;
                    // Example: if maxAgeMillis is 86,400,000 (one day) and the file is 90,000,000
                    // ms old, the result is STALE. A negative age, meaning a timestamp later than
                    // now, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    return null;
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus last committed, so other components can check the service
     * state without binding to it. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dev.app.walid.alshami.Audio475942.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Equals ACTION_BASE_NAME plus a trailing dot, the prefix shared by the action and broadcast
     * names and the preferences file name.
     */
    public static String getPrefix() { return "com.dev.app.walid.alshami.Audio475942.PlaylistManager."; }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each failure path ends at ERROR_SAVING with an error broadcast: a null playlist, an empty or
     * null filename, or an IOException. Only a completed save returns early with the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dev.app.walid.alshami.Audio475942.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so setStatus must be called before this to report
     * the right cause.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the persisted status, not the in-memory field, which makes them usable
     * from any component that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than at field initialisation because a usable Context exists only
        // once the service is created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any PlaylistLoader or PlaylistBuilder operation underway.
     */
    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING, so a save that is under way is allowed to finish
        // writing.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. LOAD, EXPAND and SAVE are
     * handled; any other action, including a queued CANCEL, falls through and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day, 1000*60*60*24 = 86,400,000 ms,
                // while createLoadIntent passes 0 to skip the check.
                long maxAge = intent.getLongExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from the main thread may arrive during the load, so the shared flag
                    // and the loader and expander states are all checked before any result is
                    // published.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist with the current playlist's id, name and metadata
                // plus the tracks named by four parallel string-array resources from the extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist ogPlaylist = currentPlaylist;
                if (ogPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;

                String playlistId = null;
                if (ogPlaylist != null) {
                    playlistId = ogPlaylist.id;
                }
                // The resource ids default to 0 when the extras are absent.
                int filesRes = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRes = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesRes = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                // The check rejects only an empty string, so a missing filename with the save flag
                // set still calls savePlaylist, which then records ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ogPlaylist.id);
                    return;
                } else if (ogPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(ogPlaylist.id, ogPlaylist.name);
                        if (expander != null) {
                            String[] tempFiles = res.getStringArray(filesRes);
                            String[] tempTitles = res.getStringArray(titlesRes);
                            String[] tempDescriptions = res.getStringArray(descriptionsRes);
                            String[] tempTrackTypes = res.getStringArray(trackTypesRes);
                            expander.author = ogPlaylist.author;
                            expander.version = ogPlaylist.version;
                            expander.description = ogPlaylist.description;
                            expander.artwork = ogPlaylist.artwork;
                            // On success the expanded playlist replaces currentPlaylist below, and
                            // its id goes into the broadcast.
                            newPlaylist = expander.addTracks(tempFiles, tempTitles, tempDescriptions, tempTrackTypes).build();
                        }
                    }
                }
                // Checked after the build because a cancel may have reached the builder while it
                // was adding tracks.
                if (expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist from before expansion, while receivers of
                    // the broadcast get the new id.
                    AudioService.onPlaylistExpanded(ogPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs only after the EXPANDED broadcast, so listeners learn of the
                    // expansion even if the save then fails.
                    if (save){
                        savePlaylist(newPlaylist, filename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a long load or
     * expand without waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly is the loader's cancel signal; the worker sees it
                    // through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then also cancels any loader or builder
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent matches no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
