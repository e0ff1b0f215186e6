/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in private shared preferences, which the static helpers read from
 * any context. A successful load or expand stores its playlist as the static current playlist,
 * which expand and save then work from; both fail with an error status while it is null. Cancel
 * requests are handled in onStartCommand on the main thread by setting flags that the worker
 * checks once the running step returns.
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

public class Audio475917_PlaylistManager extends IntentService
{
    /**
     * Action strings are built from getActionPrefix when the class initialises; the four private
     * ones are requests to this service and the five public ones are broadcasts it sends.
     */
    private static final String ACTION_LOAD                           = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND                         = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE                           = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL                         = getActionPrefix() + "action.CANCEL";
    public static final  String ACTION_PLAYLIST_NOT_LOADED            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final  String ACTION_PLAYLIST_LOADED                = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final  String ACTION_PLAYLIST_EXPANDED              = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final  String ACTION_PLAYLIST_SAVED                 = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final  String ACTION_ERROR                          = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys are shared by incoming request intents and outgoing broadcasts, so senders and
     * receivers must use these exact constants.
     */
    public static final  String PLAYLIST_MANAGER_EXTRA_STATUS         = "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS";
    public static final  String PLAYLIST_MANAGER_EXTRA_FILENAME       = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";
    public static final  String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID    = "com.dev.app.walid.alshami.PlaylistManager.extra.PLAYLIST_ID";
    public static final  String PLAYLIST_MANAGER_EXTRA_MAX_AGE        = "com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final  String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID   = "com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID";
    public static final  String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID  = "com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID";
    public static final  String PLAYLIST_MANAGER_EXTRA_DESCRIPT_RES_ID= "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final  String PLAYLIST_MANAGER_EXTRA_TYPES_RES_ID   = "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final  String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER     = "com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private shared preferences file that holds the persisted status.
     */
    private static final String PLAYLIST_MANAGER                      = "com.dev.app.sample.player.Audio475917.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the status.
     */
    private static final String PLAYLIST_MANAGER_STATUS               = "STATUS";
    /**
     * Loader and expander of the job in progress; volatile because onStartCommand and onDestroy
     * touch them on the main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistBuilder  expander;
    /**
     * Last status written by setStatus, used for the STATUS extra in broadcasts and by onDestroy
     * to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class, so it stays set for the life of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix()
    {
        return "com.dev.app.walid.alshami.Audio475917.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }
    
    /**
     * Judged only from the persisted status, so it reflects the last step any instance recorded,
     * not whether a worker is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as accepting a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio475917_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * One per process; set by the loaded and expanded broadcast helpers and read by the expand and
     * save jobs.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    public Audio475917_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio475917_PlaylistManager");
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Must exist before any intent is handled because every broadcast helper sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // A loader that is still running or pending is cancelled unless a save is under way, so a
        // save is left to finish; the expander is cancelled in any status.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) 
        {
            if (this.loader.isRunning() || this.loader.isPending()) 
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) 
        {
            if (this.expander.isRunning() || this.expander.isPending()) 
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; the action selects one of three jobs, and a cancel action
        // does nothing here.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Defaults to one day when no maximum age is given
                final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // omits a null filename and carries an empty one as is.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself; this method
                // only picks the broadcast.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel arrives from onStartCommand on the main
                // thread. A cancelled loader or expander also counts as cancelled here,
                // and this overrides any result.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist sends the not-loaded broadcast with whatever status loadPlaylist
                // left, such as STALE or NOT_FOUND.
                if (playlist != null)
                {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else
                {
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                // An expand builds on the current playlist; with none the job ends with
                // ERROR_EXPANDING and an error broadcast with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = getCurrentPlaylist();
                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String  id = current.id;
                // Ids of four string arrays read side by side to describe the added tracks; each
                // defaults to 0 when the extra is missing.
                final int     filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,0);
                final int     titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,0);
                final int     descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPT_RES_ID,0);
                final int     typesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TYPES_RES_ID,0);
                final String  filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty; a null
                // filename passes this test, and savePlaylist then records ERROR_SAVING.
                final boolean saveAfterExpanding = ( "".equals(filename) == false) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER, false);
                
                Playlist playlist = null;
                // A cancel that arrived before the builder exists ends the job here with
                // CANCELLED_EXPANDING.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    final Resources res =  getResources();
                    if (res != null)
                    {
                        // Stored in the field before any work so a cancel from the main thread can
                        // reach this builder.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (this.expander != null)
                        {
                            final String fileNames[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String trackTypes[] = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder exp = this.expander;

                            // Copies folder, source, cache directory and flags so the expanded
                            // playlist keeps the current one's settings. Id and title come through
                            // the constructor.
                            exp.folder = current.folder;
                            exp.source = current.source;
                            exp.cacheDir = current.cacheDir;
                            exp.flags = current.flags;
                            // addTracks takes the four arrays as parallel lists; a null result
                            // from build leads to ERROR_EXPANDING below.
                            playlist = exp.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled builder wins over a built playlist, as on the load path.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (playlist != null)
                {
                    // AudioService hears about the playlist that was current before expansion; the
                    // expanded one only becomes current inside the broadcast helper.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);
                    if (playlist != null)
                    {
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (saveAfterExpanding)
                    {
                        // savePlaylist moves the status to SAVING and then SAVED or ERROR_SAVING,
                        // so the persisted status ends on the save result rather than EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist records ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
                return;
            }
            // Cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can flag the loader and
            // expander of the job the worker is running right now.
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // The cancel intent is still handed to the superclass, which queues it for
                // onHandleIntent where it is ignored.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when the loader is cancelled or fails, when the playlist is older than maxage, or
     * on a read error. The last three set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        // Stored in the field before loading so a cancel or onDestroy can set its state mid-load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
            return null;
        Playlist result = null;
        try
        {
            // Taken before reading, so the time spent loading does not count toward the age.
            final long startTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed())
                return result;

            // A non-positive maximum age accepts a playlist of any age
            final long age = startTime - this.loader.timestamp;
            // Example: maxage 86400000 and a timestamp 90000000 ms before startTime give age
            // 90000000, over the limit, so STALE; a timestamp after startTime gives a negative age
            // and is also STALE.
            if (maxage > 0L && (age < 0L || age > maxage))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only an accepted playlist is converted, marked FRESH and reported to AudioService;
            // the caller makes it current when broadcasting.
            result = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e) 
        {
            // FileNotFoundException is a subclass of IOException, so this handler has to precede
            // the general one; it tells a missing file apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }

        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) 
    {
        // Rejects a null playlist and a null or empty filename before the loader field is touched.
        if (playlist == null || filename == null || "".equals(filename)) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist, so a cancel request now
        // targets the save, while onDestroy skips it as long as the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;
        try
        {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Writes the field first, then the preference that the static readers use.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) 
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) 
            {
                ed.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so the status is readable from other threads as
                // soon as this returns.
                ed.commit();
            }
        }
    }

    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND and other outcomes.
     */
    private void broadcastPlaylistNotLoaded(String filename) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the playlist current before sending, so a receiver reacting to the broadcast finds it
     * through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the current playlist with the expanded one before receivers are told.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        if (filename != null) 
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistID != null) 
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
