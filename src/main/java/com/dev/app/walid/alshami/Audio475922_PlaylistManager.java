/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus in a field and in private SharedPreferences, so
 * other components can query progress through readStatus and the is… helpers. Results go out as
 * LocalBroadcastManager broadcasts. The loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE read. CANCEL is intercepted in onStartCommand on the main thread, where it flags
 * the running loader or expander.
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

public class Audio475922_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset here, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    public Audio475922_PlaylistManager() {
        super("Audio475922_PlaylistManager");
    }

    /**
     * Action strings here start with this prefix, but extra keys use
     * "com.dev.app.walid.alshami.PlaylistManager.extra." without the Audio475922 part, so senders
     * must match each key exactly.
     */
    public static String getActionPrefix() {
        return "com.dev.app.walid.alshami.Audio475922.PlaylistManager.";
    }

    // Save the status.
    private void saveStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read it.
        // commit() writes synchronously, so readStatus in another component sees the new value
        // once this returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.walid.alshami.Audio475922.PlaylistManager",
                Context.MODE_PRIVATE);
        String statusName = status.name();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", statusName);
                editor.commit();
            }
        }
    }

    // Creates the Intent for the load action.
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so any readable file is
        // accepted. If the extra is absent, onHandleIntent uses one day instead.
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.LOAD", null, context,
                Audio475922_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Send a broadcast with the current status and the error.
    private void broadcastError(String filename,
                                String playlistId) {
        // The status extra comes from the field, so callers must call saveStatus before this.
        // Filename and playlist id are added only when they are non-null.
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }


    // Static methods to get and change the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the preferences or the key are missing. valueOf throws
        // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.dev.app.walid.alshami.Audio475922.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below uses this instance, so it relies on onCreate having run before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so while SAVING the loader is left
        // alone and only a load in progress is cancelled. The expander is cancelled in every
        // state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning()
                    || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAge = intent.getLongExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null
                        && !"".equals(filename)) {
                    // Load the playlist and broadcast the result.
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before CANCEL is discarded and the FRESH status is overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist's id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // Get the resources to be parsed.
                    int filesArrayResId = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra(
                            "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra(
                            "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename also passes this check. For example, SAVE_AFTER_EXPANDING
                    // true with no filename sets save, savePlaylist then rejects the null name,
                    // and ERROR_SAVING is broadcast.
                    if (!"".equals(saveFilename)
                            && intent.getBooleanExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))
                        save = true;

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        // Expand the playlist from the string array resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while addTracks is running.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] audioFilesArray = resources.getStringArray(filesArrayResId);
                                String[] audioTitlesArray = resources.getStringArray(titlesArrayResId);
                                String[] audioDescriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                String[] audioTrackTypesArray = resources.getStringArray(trackTypesArrayResId);
                                // Use the existing description.
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expander.author = playlistToExpand.author;
                                // Use the existing flag indicating whether the playlist is read-only.
                                expander.readOnly = playlistToExpand.readOnly;
                                playlist = expander.addTracks(audioFilesArray,
                                        audioTitlesArray,
                                        audioDescriptionsArray,
                                        audioTrackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander wins even if build() returned a playlist, so the result
                    // is dropped and currentPlaylist is kept.
                    if (expander != null
                            && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given playlistToExpand, the playlist as it was before
                        // expansion, and this happens before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the broadcast. savePlaylist then overwrites EXPANDED
                        // with SAVING, and after that with SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, saveFilename);
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Load the playlist file unless it is older than maxAge.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null unless the file loads, is not cancelled or failed, and passes the age
        // check.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long beginTime = System.currentTimeMillis();
                // The loop body always ends in a break or an exception, so it runs once; the loop
                // only serves as a block that can be left early.
                for (; ; ) {
                    loader.load(this, filename);

                    // A cancelled or failed loader leaves the status at LOADING and returns null,
                    // and onHandleIntent decides what to report.
                    if (loader.isCancelled()
                            || loader.isFailed())
                        break;
                    // Age is measured from when loading began. With maxAge 86400000, a timestamp
                    // two days older gives age 172800000 and STALE. A timestamp later than
                    // beginTime gives a negative age, which also counts as STALE.
                    long age = beginTime - loader.timestamp;
                    if (maxAge > 0
                            && (age < 0
                            || age > maxAge)) {
                        saveStatus(PlaylistStatus.STALE);
                        break;
                    }

                    playlist = loader.toPlaylist(this);
                    // FRESH is saved and AudioService notified here, before onHandleIntent checks
                    // for cancellation.
                    saveStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    break;
                }
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save the complete playlist and broadcast the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // the error report.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the shared field. With status SAVING, onDestroy
            // leaves this loader uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                // Returning here means the error report below runs only for invalid input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when startService is called, so CANCEL reaches work that is
        // already in onHandleIntent instead of waiting in the queue behind it.
        if (intent != null
                && "com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which cancels whichever loader or expander is still
            // running.
            stopSelf();
        }

        // Called for CANCEL as well, so that intent is also queued, and it does nothing when it
        // reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
