/*
 * Keeps the active audio cache map in memory and drives helper services that download files and
 * load or save cache files, turning their local broadcasts into this service's own broadcasts.
 * Requests arrive as onStartCommand actions or bound calls, and results return through four inner
 * receivers registered in onCreate. currentFilename and cacheMap form the active pair,
 * savingFilename and loadingFilename block duplicate saves and loads, and the static lookup lets
 * maps outlive a file switch. pendingDownloads with activeDownloads keeps the service in the
 * foreground until the last download ends, and lastChangeTime against lastSavedTime decides
 * whether a save is due.
 */
package com.dev.app.walid.alshami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dev.app.walid.alshami.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service for an audio player app to use to cache web audio files
 */

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class AudioCacheService extends Service implements CacheSession {
    // Built lazily by getNotificationBuilder and then reused, so each progress update changes the
    // same builder instead of starting a new notification.
    private NotificationCompat.Builder notificationBuilder;
    // Obtained in onCreate; it creates the notification channel and posts download progress under
    // the same id that startForeground uses.
    private NotificationManager notificationManager;

    // Number of downloads currently counted by this service. download() and a first DOWNLOADING
    // broadcast for a uri raise it, and each finished, cancelled or failed download lowers it. It
    // is clamped at zero, and reaching zero triggers a save if needed and leaves the foreground
    // state.
    private int activeDownloads;
    // Takes the value of saveStartTime when the saver confirms SAVED, not the time of the
    // confirmation, so changes made while a save was running still count as unsaved.
    private long lastSavedTime;
    // Time a save was started, recorded by startSaving and copied into lastSavedTime once that
    // save is confirmed.
    private long saveStartTime;
    // Stamped by statusListener and after loads and merges; hasChanged compares it with
    // lastSavedTime to decide whether the cache is dirty.
    private long lastChangeTime;
    // Name of the cache file that cacheMap belongs to; empty until setCurrentFile picks one.
    // Download and cancel intents carry it so receivers can tell results for the current file from
    // results for other files.
    private String currentFilename = "";
    // Name of the file whose save is running. startSaving refuses a second save of the same name,
    // and every saver result for this name clears it.
    private String savingFilename;
    // Name of the file whose load is running. startLoading refuses a duplicate, and loader results
    // for this name clear it.
    private String loadingFilename;
    // A load that is deferred until the running save ends; the saver receiver starts it after any
    // save result, and startLoading clears it when it loads that same name.
    private String pendingFilename = "";

    /**
     * URIs that we're in the process of downloading
     */
    private Set<String> pendingDownloads;

    /**
     * We store all the cache maps in this id-to-map lookup, so that
     * they persist for all the time the service is running. This allows
     * us to keep track of downloading files independent of whether the
     * app's UI is visible or not.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    // When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
    // sent.
    private AudioCacheListener listener;

    // Each of these four receivers is created and registered in onCreate only while still null,
    // and is unregistered and nulled in onDestroy.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // In-process broadcast manager assigned in onCreate. Every broadcast method sends through it,
    // so none of them can run before onCreate.
    LocalBroadcastManager broadcastManager;

    // Map for currentFilename. selectFile and completeMerge replace it, and onDestroy sets it to
    // null, which is why the public accessors check it.
    AudioCacheMap cacheMap;

    // Delete listener attached to every map this service builds or adopts. It turns a map's delete
    // result into a DELETED broadcast, or into an ERROR broadcast with a localized message that
    // names the path.
    private AudioCacheMap.DeleteListener mapListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    // Status listener attached to each adopted map. Stamping lastChangeTime marks the cache dirty
    // so the next saveIfChanged persists it; the change is broadcast first and then passed to
    // listener.
    private AudioCacheListener statusListener = (id, state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(id, state);
        if (listener != null) {
            listener.onStatusChange(id, state);
        }
    };

    // Gives cacheMap a value before onCreate runs, so it is never null in between. This map has
    // only the delete listener; onCreate attaches the status listener.
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    // Stores the map for a filename in the static lookup, creating the lookup on first use. A null
    // map removes the entry instead, because ConcurrentHashMap rejects null values. A null or
    // empty filename is ignored.
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.isEmpty())
            return;
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMaps == null)
            return;
        if (map != null)
            audioCacheMaps.put(filename, map);
        else
            audioCacheMaps.remove(filename);
    }

    // Returns null for a null or empty name, before any map has been stored, or when nothing is
    // stored under that name.
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.isEmpty() || audioCacheMaps == null)
            return null;
        return audioCacheMaps.get(filename);
    }

    // Saves the current file only when something changed since the last confirmed save. It goes
    // through startSaving, so a save of the same file that is already running is not repeated.
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            saveCache(currentFilename);
        }
    }

    // Records in this service's private preferences, under "notfound_" plus the filename, that a
    // cache file should not be loaded again; mergeAndDelete reads the same key. apply() writes the
    // change in the background.
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.isEmpty())
            return;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts the AudioCacheSaver service to save the specified cache map to disk
     *
     * @param filename The filename of the cache file
     * @param map      The cache map to save
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // With no name or no map there is nothing to save.
        if (filename == null || filename.isEmpty() || map == null)
            return;
        // A save of this file is already running; its result broadcast will clear savingFilename.
        if (filename.equals(savingFilename))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, not the map, so putMap first makes the map
        // reachable by that name through getMap.
        putMap(filename, map);
        saverIntent.putExtra("com.dev.app.walid.alshami.extra.FILENAME", filename);
        savingFilename = filename;
        // Worked example: a change at 1000, a save started at 2000, another change at 2500, and
        // SAVED arriving at 3000 give lastSavedTime 2000. Since 2500 > 2000, hasChanged stays true
        // and the later change is saved next time.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Sets the specified filename as the current cache
     */
    private void selectFile(String filename, boolean fullReset) {
        // If the lookup already holds a map for this name, that map becomes current. Otherwise a
        // fresh map is created, registered and filled by a load from disk. Both branches attach
        // this service's listeners before the switch.
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            // The fresh map stays without loaded data until the loader reports LOADED for this
            // name; that handler calls selectFile again, and this time the name is found in the
            // lookup.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            // Don't allow resets to entirely overwrite cached item data
            if (fullReset && oldMap != null) {
                // With fullReset, items already gathered in the previous map are merged into the
                // new one so the switch does not drop them.
                cacheMap.merge(oldMap);
            }
            putMap(filename, cacheMap);
            startLoading(filename);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            // Don't allow resets to entirely overwrite cached item data
            if (fullReset && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // currentFilename is updated only after cacheMap has been switched, so both again describe
        // the same file.
        currentFilename = filename;
    }

    // Strict comparison, so a save confirmed with the same time as the last change counts as up to
    // date.
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Merges the cache map from the given filename and deletes it
     */
    private boolean completeMerge(String filename) {
        // Refuses the current file because the steps below delete the named file from disk. It
        // also returns false when no map for the file is in the lookup, so only loaded data is
        // merged.
        if (filename == null || filename.isEmpty() || filename.equals(currentFilename))
            return false;
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null)
            return false;
        if (newMap != null) {
            // The loaded map becomes current, with the previous current map merged into it so
            // in-memory items are kept.
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            if (newMap != cacheMap && cacheMap != null) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
            // Registered under currentFilename, so the merged data now belongs to the current
            // file, not the file it came from.
            putMap(currentFilename, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, where
        // cache files are kept by name.
        final File cachefile = getFileStreamPath(filename);
        final String path = cachefile.getAbsolutePath();
        if (cachefile.exists()) {
            // The delete runs through FileDeleter with a callback that ignores the outcome.
            FileDeleter deleter = new FileDeleter(deleted -> {});
            deleter.execute(path);
        }
        // Marking the file as not found keeps later mergeAndDelete calls from starting another
        // load for a file that has just been removed.
        markNotFound(this, filename);

        // Removing the entry drops the static reference to a map that has already been merged.
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            audioCacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Get (or build) the notification for this service whenever it's
     * downloading a file.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses channel id "audio_cache", the channel onCreate creates on API 26 and above.
        // Alert-once and ongoing let repeated progress updates change the shown notification
        // quietly.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);// hides time posted
        }
        return notificationBuilder;
    }

    // Always saves cacheMap under the given name. SAVE_CACHE with an explicit filename therefore
    // writes the current map into that file.
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Adds a download request to the pending set
     */
    private void trackPending(String key) {
        // The set is created lazily, because the receivers set it back to null when it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    // Handles saver results. Each branch acts only when the filename matches savingFilename, so
    // results from an earlier save are ignored. Every branch clears savingFilename and then starts
    // any deferred load. Only SAVED moves lastSavedTime forward, so after CANCELLED or ERROR the
    // cache stays dirty and is saved again later.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets the next startSaving for this file go ahead.
                    savingFilename = "";

                    // The deferred load starts only now that the save has ended.
                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dev.app.walid.alshami.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.dev.app.walid.alshami.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a generic error to the registered listeners
     */
    final void broadcastError() {
        // Sends a generic ERROR with an empty FILE extra and no message, unlike
        // broadcastFileError, which carries the uri and a message.
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Handles loader results for two kinds of load. A normal load fills the current file; a load
    // flagged MERGE_AND_DELETE pulls another file's data into the current map and then deletes
    // that file. The flag decides the branch for LOADED, FILE_NOT_FOUND and ERROR.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    // "Merge and delete" occurs for cache files that are not the current
                    // active one, so any complete AudioCacheMap objects should simply be
                    // merged into the current active one (while keeping track of the latest
                    // stuff from the UI). After that the loaded-from file can go poof.
                    if (intent.getBooleanExtra("com.dev.app.walid.alshami.extra.MERGE_AND_DELETE", false)) {
                        // Only a merge that actually happened is stamped as a change and broadcast
                        // as LOADED.
                        if (completeMerge(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // selectFile with fullReset adopts the map the lookup now holds for this
                        // name and merges the in-memory map into it if they differ, so items
                        // gathered while loading are kept.
                        selectFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Stamped as a change so that the merged result is saved back later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                // Only the running load can be cancelled; a CANCELLED for any other name is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                // For a merge-and-delete load, a missing file is recorded so mergeAndDelete will
                // not ask for it again. For the running normal load, a generic error is broadcast
                // instead.
                if (intent.getBooleanExtra("com.dev.app.walid.alshami.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
                // Errors in merge-and-delete loads are dropped without a broadcast, and the other
                // file is left in place.
                if (intent.getBooleanExtra("com.dev.app.walid.alshami.extra.MERGE_AND_DELETE", false))
                    return;
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Starts the AudioCacheLoader in order to load the data in the given file
     */
    final void startLoading(String filename) {
        // Ignores a null or empty name and a load of the file that is already loading.
        if (filename == null || filename.isEmpty() || filename.equals(loadingFilename))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dev.app.walid.alshami.extra.FILENAME", filename);
        loadingFilename = filename;
        // Unlike the saver, the loader is started with plain startService rather than as a
        // foreground service.
        startService(loaderIntent);

        // Once a deferred load is actually started, it is no longer pending.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Receives the broadcasts of the AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of AudioCacheUpdater, which this service starts when a download finishes
         * for a cache file other than the current one. SAVED fires the autoplay intent if
         * requested and broadcasts DOWNLOADED. CANCELLED and ERROR only end the pending tracking
         * and send no broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String id = intent.getStringExtra("com.dev.app.walid.alshami.extra.KEY");
                if (id != null && !id.isEmpty()) {
                    String toPath = intent.getStringExtra("com.dev.app.walid.alshami.extra.PATH");
                    if (intent.getBooleanExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                // CanceledException means the target no longer accepts the
                                // PendingIntent; it is ignored and the download is still reported.
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // End-of-download bookkeeping shared by every receiver: drop the uri from the
                    // set, null the set when empty, and decrement the count. Example: with two
                    // downloads active the first end leaves 1 and the service stays foreground,
                    // and the second reaches 0, saves if changed and calls stopForeground(true),
                    // which also removes the notification.
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(id, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key this service was not tracking is still announced, but the count is
                        // left alone.
                        broadcastDownloaded(id, toPath);
                    }
                }
            } else if ("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.dev.app.walid.alshami.extra.KEY");
                if (id != null && !id.isEmpty()) {
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String id = intent.getStringExtra("com.dev.app.walid.alshami.extra.KEY");
                if (id != null && !id.isEmpty()) {
                    if (isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Translates FileDownloader broadcasts into cache state and this service's own broadcasts.
    // current is true when the download was requested for currentFilename. Each branch acts only
    // for the current file or for a uri that cacheMap already tracks.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                current = true;
            }
            if ("com.dev.app.walid.alshami.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING report adopts a download this service did not start. The uri
                    // is counted and made pending only when not already pending, so a download
                    // begun by download() is not counted twice.
                    if (current || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.dev.app.walid.alshami.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        if (!isPending(fromUri)) {
                            activeDownloads++;
                            trackPending(fromUri);
                        }
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            } else if ("com.dev.app.walid.alshami.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || (cacheMap.isTracked(fromUri))) {
                        String toPath = intent.getStringExtra("com.dev.app.walid.alshami.extra.TO_PATH");
                        // The item is marked cached and then given DOWNLOADED status, and through
                        // statusListener the change stamps lastChangeTime so the next save records
                        // it.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            broadcastDownloaded(fromUri, toPath);

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }
                    // A download requested for another cache file still has to be marked in that
                    // file on disk, so AudioCacheUpdater is started for it. All of file name, uri
                    // and path must be non-empty.
                    if (!current) {
                        // Pass this on to AudioCacheUpdater since the audiocache file that
                        // requested this needs to be updated.
                        String toPath = intent.getStringExtra("com.dev.app.walid.alshami.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dev.app.walid.alshami.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first so the explicit puts below
                                // override same-named keys; the autoplay extras travel along with
                                // the rest.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dev.app.walid.alshami.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dev.app.walid.alshami.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dev.app.walid.alshami.extra.PATH", toPath);
                            // The updater's result comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.dev.app.walid.alshami.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        // A missing extra gives 0 for progress and total.
                        long progress = intent.getLongExtra("com.dev.app.walid.alshami.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dev.app.walid.alshami.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.dev.app.walid.alshami.extra.TO_PATH");
                        // Shows only the last path segment: "/cache/a/b.mp3" gives "b.mp3". If
                        // there is no '/', '\' is tried, and a path with neither is shown whole; a
                        // null path shows an empty text.
                        String filenameForNotification = "";
                        if (path != null) {
                            int last = path.lastIndexOf('/');
                            if (last < 0) {
                                last = path.lastIndexOf('\\');
                            }
                            filenameForNotification = last >= 0 ? path.substring(last + 1) : path;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameForNotification)
                                .setProgress((int) (total), (int) progress, false)
                                .build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dev.app.walid.alshami.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        // A cancel only sets the status and ends tracking; no DOWNLOADED broadcast
                        // is sent.
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dev.app.walid.alshami.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        String message = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader becomes a file-specific error;
                        // otherwise a generic error is broadcast.
                        if (message != null && !message.isEmpty()) {
                            broadcastFileError(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns CacheItem.empty() when there is no map, as after onDestroy.
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    // Returns false when there is no map, no uri, no available storage, or the item is not cached.
    // A true result only means the deletion was started or was not needed; the outcome is reported
    // later as DELETED or ERROR. A cached item with an empty path returns true with its state
    // unchanged.
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.isEmpty() ||
                !CacheSettings.isStorageAvailable())
            return false;
        boolean cached = cacheMap.isCached(fromUri);
        if (!cached)
            return false;
        final String path = cacheMap.getCachePath(fromUri);
        if (path != null && !path.isEmpty()) {
            File cachefile = new File(path);
            if (cachefile.exists()) {
                // The callback runs after the file operation ends, and only a successful delete
                // clears the cached flag and resets the status.
                FileDeleter deleter = new FileDeleter(deleted -> {
                    if (deleted) {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheState.NONE);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                });
                deleter.execute(path);
            } else {
                // The file is already gone, so the state is reset directly and no broadcast is
                // sent.
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheState.NONE);
            }
        }
        return true;
    }


    /**
     * Requests that the given uri be downloaded and cached. If it is already cached,
     * an "already in cache" broadcast is sent instead.
     *
     * @param fromUri   The fully qualified web address of the audio file to download and cache
     * @param overwrite Whether to overwrite existing cached data for this uri
     * @param autoplay  Begin playing the file once downloaded?
     * @return True if the uri is already pending, already cached or queued for download
     */
    public final boolean download(String fromUri, boolean overwrite, final boolean autoplay, final PendingIntent autoPlay) {
        // Returns true at once for a pending uri, and true with ALREADY_IN_CACHE when the item is
        // cached and its file still exists. A cached item whose file is missing is downloaded
        // again. Otherwise it returns false without storage, and false for a null map or an empty
        // uri.
        boolean queued = false;

        if (isPending(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && !fromUri.isEmpty()) {
            // If we're not overwriting, first check whether the uri is in the map and has been downloaded.
            if (!overwrite) {
                String toPath;
                boolean cached = cacheMap.isCached(fromUri);
                if (cached) {
                    toPath = cacheMap.getCachePath(fromUri);
                    boolean fileExists = new File(toPath).exists();
                    if (fileExists) {
                        // Status goes back to NONE because no download will run for this item.
                        cacheMap.setStatus(fromUri, CacheState.NONE);
                        Intent intent = new Intent();
                        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", fromUri);
                        intent.putExtra("com.dev.app.walid.alshami.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }

            if (!CacheSettings.isStorageAvailable())
                return false;

            // Set the item's state, make sure the cache dir exists, and give the item
            // its cache filename before handing it to the downloader.
            cacheMap.setStatus(fromUri, CacheState.QUEUED);
            File dir = new File(cacheMap.getDirectory());
            // mkdirs result is not checked; an existing directory is fine.
            dir.mkdirs();
            // The item gets its cache filename before getCachePath is read for TO_PATH below.
            String cacheName = cacheMap.makeFilename(fromUri);
            cacheMap.setFilename(fromUri, cacheName);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", fromUri);
            intent.putExtra("com.dev.app.walid.alshami.extra.TO_PATH", cacheMap.getCachePath(fromUri));
            intent.putExtra("com.dev.app.walid.alshami.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", autoplay);
            // The current cache file name travels with the download so its results can be matched
            // back to the file that asked for it.
            intent.putExtra("com.dev.app.walid.alshami.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.dev.app.walid.alshami.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlay != null) {
                intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", autoPlay);
            }
            // OVERWRITE is false here because the cached check above has already decided whether
            // to download.
            intent.putExtra("com.dev.app.walid.alshami.extra.OVERWRITE", false);// handled above
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            // text/html is passed to the downloader as an unacceptable MIME type for audio
            // requests.
            intent.putStringArrayListExtra("com.dev.app.walid.alshami.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Counting the download before startForeground keeps activeDownloads in step with the
            // foreground state that later broadcasts undo.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            // Because the uri is pending, a later DOWNLOADING broadcast for it is not counted a
            // second time.
            trackPending(fromUri);
            queued = true;
        }
        return queued;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        } else {
            return false;
        }
    }

    // False for a null uri and while the set is null.
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    // Only QUEUED or DOWNLOADING items get a CANCEL request. The state changes later, when
    // FileDownloader sends its CANCELLED broadcast.
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState itemState = cacheMap.getStatus(fromUri);
            if (itemState == CacheState.QUEUED ||
                    itemState == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dev.app.walid.alshami.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.dev.app.walid.alshami.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dev.app.walid.alshami.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Manually marks the item as cached or not cached.
     *
     * @param fromUri A cached item uri
     * @param success True if the file specified by the uri is in the cache; false otherwise.
     */
    public final void setComplete(String fromUri, boolean success) {
        // Like the setters below, this does nothing after onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, success);
        }
    }

    public final void setStatus(String fromUri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the progress of the given cached item.
     *
     * @param fromUri  A cached item uri
     * @param progress The progress value
     */
    public final void setPlaybackPosition(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final String getCachePath(String fileName) {
        // Joins the map's directory with the given name: directory "/files/cache" and "a.mp3" give
        // "/files/cache/a.mp3". Returns "" when there is no map.
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        } else {
            return "";
        }
    }

    /**
     * Broadcasts that a cached file has been deleted
     *
     * @param fromUri  The complete uri of the deleted file's source
     * @param filename The full and absolute path to the deleted file
     */
    final void broadcastDeleted(String fromUri, String filename) {
        // Every broadcast here carries CATEGORY_DEFAULT, matching the category used by this
        // service's own filters.
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.walid.alshami.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error about the given file
     *
     * @param fromUri      The complete uri of the file concerned
     * @param errorMessage The message to display to the user
     */
    final void broadcastFileError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dev.app.walid.alshami.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a status change of an item
     *
     * @param fromUri The complete uri of the item whose status changed
     */
    final void broadcastStatusChange(String fromUri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so receivers turn it back with valueOf; state must
        // be non-null or name() throws.
        intent.putExtra("com.dev.app.walid.alshami.extra.STATUS", state.name());
        intent.putExtra("com.dev.app.walid.alshami.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download has started
     *
     * @param fromUri The complete uri of the file that is starting to download
     * @param toPath  The full and absolute path to the downloading file
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.walid.alshami.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download has finished
     *
     * @param fromUri The complete uri of the file that has finished downloading
     * @param toPath  The full and absolute path to the downloaded file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.walid.alshami.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache file has been loaded
     *
     * @param filename The name of the loaded cache file
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache file has been saved
     *
     * @param filename The name of the saved cache file
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving a cache file was cancelled
     *
     * @param filename The name of the cache file
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.walid.alshami.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.walid.alshami.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Starts a merge-and-delete load of another cache file, unless markNotFound has flagged it or
    // it is the current file. filename must be non-null. The result arrives at
    // AudioCacheLoaderReceiver, which merges the data and deletes the file.
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dev.app.walid.alshami.extra.FILENAME", filename);
                intent.putExtra("com.dev.app.walid.alshami.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Plain download: no overwrite, no autoplay, no autoplay intent.
    public final boolean downloadNow(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives the caller a ServiceBinder wrapping this service, through which the public
        // methods are called.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;//sets a flag saying whether onRebind(intent) should be called instead of onBind(intent)
    }

    // The channel is created on API 26 and above at low importance, hidden on the lock screen,
    // with no badge, lights or vibration. The map is then made ready with its status listener, and
    // the four receivers are registered for their helpers' actions.
    @Override
    public void onCreate() {
        super.onCreate();
        final String channelName = "audio_cache";

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelName,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or placeholder map with a fresh one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The constructor attached only the delete listener; status changes are reported from here
        // on.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Set up an intent filter to only get certain broadcasts
            IntentFilter intentDownloadedFilter =
                    new IntentFilter("com.dev.app.walid.alshami.FileDownloader.broadcast.DOWNLOADED");
            intentDownloadedFilter.addAction("com.dev.app.walid.alshami.FileDownloader.broadcast.DOWNLOADING");
            intentDownloadedFilter.addAction("com.dev.app.walid.alshami.FileDownloader.broadcast.PROGRESS");
            intentDownloadedFilter.addAction("com.dev.app.walid.alshami.FileDownloader.broadcast.CANCELLED");
            intentDownloadedFilter.addAction("com.dev.app.walid.alshami.FileDownloader.broadcast.ERROR");
            intentDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentDownloadedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A save name cannot survive from before registration, so no stale name blocks the
                // first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.app.walid.alshami.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so a save started by saveIfChanged below sends its result
        // to no receiver of this service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // onDestroy isn't guaranteed to be called... but if it is then save things now
        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static lookup, so its listeners are detached to stop it calling
            // into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // filename must be non-null. The same name does nothing. The first selection, with no current
    // name, uses fullReset so the items in the constructor's map are merged in. Otherwise the
    // outgoing map is registered and saved under its old name before switching without reset. With
    // no map, the method goes straight to selectFile.
    public final void setCurrentFile(String filename) {
        // Calls to this do nothing if there's no change in filename.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectFile(filename, true);
                    return;
                } else {
                    putMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            selectFile(filename, false);
        }
    }

    // Dispatches on the intent action; an unknown action does nothing. START_NOT_STICKY means the
    // system does not recreate the service after killing it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting or being requested to do something
        String action = intent.getAction();

        if (action.equals("com.dev.app.walid.alshami.AudioCache.action.START")) {
            // Nothing to do beyond starting the service
        } else if (action.equals("com.dev.app.walid.alshami.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
            // SAVE_CACHE without a filename falls back to the current file.
            if ((filename == null || filename.isEmpty()) && currentFilename != null && !currentFilename.isEmpty()) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it the save runs only when
            // hasChanged.
            if (!intent.getBooleanExtra("com.dev.app.walid.alshami.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dev.app.walid.alshami.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dev.app.walid.alshami.extra.FILENAME");
            // LOAD_CACHE without a filename reloads the current file; startLoading ignores an
            // empty result.
            if (filename == null || filename.isEmpty()) {
                if (currentFilename != null && !currentFilename.isEmpty()) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        } else if (action.equals("com.dev.app.walid.alshami.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map directly onto download's parameters, and a missing autoplay
            // intent arrives as null.
            download(intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dev.app.walid.alshami.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dev.app.walid.alshami.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.dev.app.walid.alshami.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    // Called when the task has been removed from the recent apps list.
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
