/*
 * An Android screen that lists audio tracks and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist comes from one of two places. It is
 * built straight from the track resource arrays, or it is loaded or expanded by
 * Audio475922_PlaylistManager, whose local broadcasts replace the `playlist` field and hand it to
 * the service. Shuffle and repeat modes live in a private preferences file and are copied into
 * both the screen's list and the service's list. onStart binds the services and registers the
 * receivers, and onStop undoes each of those steps. Long-press menu groups map a row to ringtone
 * setting (with a write-settings and storage permission chain), sharing, a track-info dialog or
 * cache actions.
 */
package com.dev.app.walid.alshami;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen registers itself as the transport buttons' click listener and as both adapter
 * listeners, so row taps arrive in onPlaylistItemClick and long presses in
 * onCreatePlaylistContextMenu.
 */
public class Audio475922 extends AndromoActivity
                        implements View.OnClickListener,
                                   PlaylistAdapter.PlaylistItemListener,
                                   PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Class handling playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies to LOAD, EXPAND and SAVE requests. Only LOADED, EXPANDED
         * and the ERROR kind ERROR_EXPANDING change anything on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either holds no list or holds one matching
                // the screen's current list. It is worked out before `playlist` is replaced,
                // because afterwards the comparison would be against the newly loaded list.
                boolean playingFromOldList = !(audioService == null ||
                                               (audioService.getPlaylist() != null &&
                                                !audioService.getPlaylist().matches(playlist)));
                // Both modes are read before the swap. getShuffleMode and getRepeatMode consult
                // the preferences first, so the saved choices override whatever modes the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static holder rather than the
                // intent. If the holder is null, the broadcast changes nothing.
                Playlist oldPlaylist = Audio475922_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // `playlist` already points at the new list here, so the instance check inside
                    // syncServicePlaylist compares the service's list against the new one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back with the modes just applied. The expanded branch below
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // If the service was on the old version of this list or had none, it is moved
                    // onto the new instance so both sides share one object.
                    if (playingFromOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi stops the blink, so it is restarted here when the service is
                    // paused on this list.
                    if ((audioService != null) && isServicePlaying())
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                }
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays. The answer comes back as PLAYLIST_EXPANDED or as an ERROR.
                expandPlaylist();
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED, without the save and without refreshing the
                // player UI.
                boolean playingFromOldList = !(audioService == null ||
                                               (audioService.getPlaylist() != null &&
                                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist oldPlaylist = Audio475922_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingFromOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner that expandPlaylist put
                // on the refresh item always ends.
                stopRefreshProgress();
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name. valueOf throws if the string is not
                // a PlaylistStatus name, so a missing extra is skipped by the null check first.
                String statusString = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // A failed expansion would otherwise leave the refresh spinner running
                        // forever, because no EXPANDED broadcast will follow.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class for handling SetRingtoneService broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Class for handling AudioCacheService broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Class for handling AudioService broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service events onto the seek bar, time labels, title and play/pause buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is dropped unless the bound service is playing a list that matches this
            // screen's list. Playback started from another screen therefore never touches this UI.
            if (!isServicePlaying()) {
                return;
            }

            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, because valueOf throws
                // for anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                case Stopped:
                    // The seek bar reference is cleared in onStop and refreshed lazily, so it is
                    // looked up again before use.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it already shows the "no track" text,
                    // which stays visible.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // While the next track is being prepared, the title switches to the new
                // now-playing text and progress resets to 0:00. The pause button shows because
                // preparation counts as playing.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    // refreshPlayerUi sets the seek bar maximum from the duration and schedules
                    // progressRunnable for once-a-second updates.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    // The blink timer toggles the current-time label so a paused position flashes.
                    // Playing and Preparing stop it again through stopBlinking.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                default:
                    break;
                }

                // Rows draw per-track state, so every state change redraws the list. recyclerView
                // is assumed non-null from onCreate on.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration, and the label shows it through
                    // TimeFormatter.
                    int position = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "no track". A non-empty text that arrives after
                // the service has stopped clears the title instead, unless the title already reads
                // "no track".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                           ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.walid.alshami.broadcast.ERROR".equals(action)) {
                // The error text replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Class for monitoring playback service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. Its get() may yield null, which the
            // later checks guard against.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handover so the controls show the service's state at once.
            // Until the lists are matched below, that usually means the disabled, zeroed state.
            refreshPlayerUi();
            if ((audioService != null) && isServicePlaying() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                if (blinkTimer != null)
                    blinkTimer.start();

            // A service with no list, or an empty one, is given this list without autostarting. If
            // the service's list matches, the screen adopts the service's instance so the current
            // index and state are shared, and the adapter is pointed at it. A different list is
            // left alone, so the service keeps playing it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                }

                // The "AutoPlayTrack" intent extra is honoured once, after the list is in the
                // service, and then reset to -1 so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Class for monitoring cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at "audio_cache.dat" and calls mergeAndDelete with this
            // screen's own cache file name. It then reconciles the playlist with the cache in the
            // background.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio475922_cache.dat");
            // The activity must be set before execute, because doInBackground reads its playlist,
            // cacheService and audioService fields. onStop cancels this task.
            cacheTask = new CacheSyncTask(); cacheTask.activity = Audio475922.this; cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * AsyncTask to sync playlist and cached items
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Read from the background thread and in onPostExecute. It must be assigned before execute
         * is called.
         */
        Audio475922 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if ((playlist == null) || (cacheService == null))
                return (changed ? Boolean.TRUE : Boolean.FALSE);

            // With caching disabled, savedFileExists stays false below. Every complete item is
            // then marked incomplete and every DOWNLOADED item is reset to NONE.
            boolean savedFileRequired = CacheSettings.isCachingEnabled();
            boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService == null) {
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.url;
                    if (!cacheService.isTracked(uri))
                        continue;

                    CacheItem cacheItem = cacheService.getCacheItem(uri);
                    // Example: an item is complete with fileName "a.mp3", but
                    // getCachePath("a.mp3") points at a file that no longer exists.
                    // setComplete(uri, false) runs and changed becomes true. If the file does
                    // exist, nothing changes.
                    if (cacheItem.complete) {
                        boolean savedFileExists = false;
                        if (savedFileRequired &&
                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                            File file = new File(cacheService.getCachePath(cacheItem.fileName));
                            savedFileExists = file.exists();
                        }

                        if (!savedFileExists) {
                            cacheService.setComplete(uri, false);
                            changed = true;
                        }
                        continue;
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean savedFileExists = false;
                        if (savedFileRequired &&
                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                            File file = new File(cacheService.getCachePath(cacheItem.fileName));
                            savedFileExists = file.exists();
                        }

                        if (savedFileExists)
                            cacheService.setComplete(uri, true);
                        else
                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        changed = true;
                    }
                }
            } else {
                // Service icons apply only when the service's list matches this one. Otherwise the
                // comparison item is AudioItem.empty(), and itemFileOfService being false blocks
                // the icon branch below.
                boolean itemFileOfService = playlist.matches(activity.audioService.getPlaylist());
                AudioItem serviceItem;
                if (itemFileOfService)
                    serviceItem = activity.audioService.getCurrentItem();
                else
                    serviceItem = AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.url;
                    // Decides, per row, whether this is the track the service is on. It drives
                    // both the STOPPED reset and the icon branch.
                    boolean serviceAudioItem = audioItem.isSameAs(serviceItem);
                    if (cacheService.isTracked(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if (cacheItem.complete) {
                            boolean savedFileExists = false;
                            if (savedFileRequired &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                savedFileExists = file.exists();
                            }

                            if (!savedFileExists) {
                                cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean savedFileExists = false;
                            if (savedFileRequired &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                savedFileExists = file.exists();
                            }

                            if (savedFileExists)
                                cacheService.setComplete(uri, true);
                            else
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        // If item is queued, download it
                        if (queueDownloads && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                            // Don't cache live streams
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                // Auto-download starts each queued, downloadable, non-live item
                                // right away.
                                cacheService.downloadNow(audioItem.url);
                            }
                        } else {
                            // A row still showing PLAYING or STREAMING that is not the service's
                            // current track on this list is reset to STOPPED. This branch is
                            // skipped for queued items when auto-download is on.
                            if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                (cacheItem.state == CacheItem.CacheState.STREAMING)) {
                                if (!itemFileOfService || !serviceAudioItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // Set icon based on current audio service track and state
                    if (itemFileOfService && serviceAudioItem) {
                        // This runs after the reset above and also for rows the cache does not
                        // track, so the current track always ends up STREAMING, PLAYING or PAUSED.
                        // A stopped service leaves its status as is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }

            return (changed ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. The redraw is skipped
            // after cancellation or when nothing changed.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Blink timer to show paused play time
     */
    private boolean        blinkOn = false;
    /**
     * Posts the track-info dialog work onto the main thread.
     */
    private final Handler  handler = new Handler();
    /**
     * Each tick flips blinkOn after applying it. Starting from false, the first tick hides the
     * current time, the next shows it, and so on until stopBlinking forces it visible.
     */
    private BlinkTimer     blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * A new task is created on every cache connection. onStop cancels it and drops the reference.
     */
    private CacheSyncTask  cacheTask;

    /**
     * Playback control
     */
    private AudioService           audioService;
    /**
     * Set on cache connection and cleared on unbind in onStop. Every use checks it for null
     * because the binding is asynchronous.
     */
    private AudioCacheService      cacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives, so
     * onStop unbinds only a binding that was made.
     */
    private boolean                cacheBound;
    private AudioServiceReceiver   audioReceiver;
    private SetRingtoneReceiver    ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager  broadcastManager;
    private CacheSession           cacheRef;
    /**
     * A single reused toast, so quick mode toggles replace the text instead of queueing messages.
     */
    private Toast                  toast = null;
    /**
     * May be the very instance the service holds once the lists match. Changes to its index or
     * modes then reach the service directly.
     */
    private Playlist               playlist;
    private TextView               titleView;
    private TextView               currentTimeView;
    private TextView               totalTimeView;
    private SeekBar                seekBar;
    private ImageButton            playButton;
    private ImageButton            pauseButton;
    private int                    toolbarColor;
    /**
     * Starting colours only, until applyToolbarTheme replaces both at the end of onCreate and
     * again on the swatch callback.
     */
    private int                    accentColor = -536870913;
    private int                    iconColor = -536870913;
    private PlayerType             streamType = PlayerType.STREAM;
    /**
     * serviceBound is true once connected. bindRequested is true from bindService until onStop, so
     * onStart never binds twice while a connection is pending, and onStop unbinds either way.
     */
    private boolean                serviceBound = false;
    private boolean                bindRequested = false;
    /**
     * Mirrors the title text. It is compared with the "no track" string to decide whether to
     * overwrite or blank the title, and it is saved across recreation.
     */
    private String                 statusText;
    /**
     * These flags gate which long-press entries onCreatePlaylistContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean                ringtoneEnabled = true;
    private boolean                notificationEnabled = true;
    private boolean                alarmEnabled = true;
    private boolean                shareEnabled = true;
    private boolean                shareMenuEnabled = true;
    /**
     * A row index to start once the list and service are both ready, or -1 for none. It comes from
     * the launching intent.
     */
    private int                    autoPlayTrack = -1;
    private boolean                autoPlayPending;
    private boolean                paused;
    protected RecyclerView         recyclerView;
    protected LinearLayoutManager  layoutManager;
    /**
     * Resolved in onCreate and used as the share text fallback when no track text is available.
     */
    int                            appLabelResId = -1;

    /**
     * Dialog support
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean  enabled = true;
    /**
     * The display rotation captured in onCreate.
     */
    private int             rotation = -1;
    /**
     * Set when the refresh spinner is requested before the menu item exists. onCreateOptionsMenu
     * applies it once the item is inflated.
     */
    private boolean         progressPending;
    /**
     * Whether the refresh action stays in the menu. It is true only for lists that load or expand
     * through the playlist manager.
     */
    private boolean         needRefresh;
    private MenuItem        refreshItem;

    /**
     * Restored from the saved state and compared against stream URIs before fetching metadata
     */
    volatile String lastHtml;

    /**
     * Playlist manager variables
     */
    private boolean        playlistExpandable;

    /**
     * Callbacks from ringtone and notification sound alert dialogs
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * Track info
     */
    private View           trackInfoView;
    /**
     * The texts dialog 2 shows. showTrackInfo fills them, and they survive recreation through the
     * saved state.
     */
    String                 trackTitle;
    String                 trackAlbum;
    String                 trackArtist;
    String                 trackYear;
    String                 trackShoutcast;
    String                 trackDescription;
    boolean                showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved in
     * the state so the fetch can restart after recreation.
     */
    AudioItem              pendingItem;
    /**
     * The running fetch for dialog 3. It is cancelled on dialog cancel and in onDestroy.
     */
    BlinkTask              pendingTask;
    /**
     * The track-info scroll offset, captured on save and restored after dialog 2 lays out.
     */
    int                    trackInfoScrollY;

    /**
     * Called to setup the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Check if parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Check if we handle custom window coloring
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Check if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check if we should show the toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return section title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475922_activity_title);
    }

    /**
     * @return section type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return analytics event name
     */
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the preferences we need to store locally
     */
    private SharedPreferences getPlayerPrefs() {
        // Holds only PLAYLIST_MODE and REPEAT_MODE. This file is separate from getPreferences,
        // which stores the list position and player state.
        return getSharedPreferences("com.dev.app.walid.alshami.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Create the seekbar refresh runnable
     */
    private Runnable progressRunnable = new Runnable() {
        // Mirrors the service position onto the seek bar and reposts itself every 1000 ms while
        // the service plays. The chain ends on the first run after playback stops. A position of
        // -1 means unknown, and the label then shows 0:00.
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Get the saved shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Whenever preferences are available, the saved name wins, defaulting to SEQUENTIAL when
        // nothing is stored. The playlist or service fallback runs only if no preferences object
        // exists. valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                                                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Get the saved repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Works like getShuffleMode, with OFF as the default when nothing is saved.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Set the shuffle mode and save it
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffles the screen's list, then the service's list only if it holds different items. A
        // list with the same items, such as the instance adopted on connect, is not shuffled a
        // second time. commit writes the mode synchronously, and a null or empty message shows no
        // toast, which is the menu path.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameList = false;
                if (playlist != null)
                    isSameList = servicePlaylist.hasSameItems(playlist);
                if (!isSameList)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Set the repeat mode and save it
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, whichever list it is playing. The
        // screen's list gets the field directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Update the shuffle icon
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable the button has and only tints it with the accent colour.
        // SEQUENTIAL resets the drawable and uses the icon colour.
        int color;
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat icon
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
        // drawable, with the accent or icon tint respectively.
        int color;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Build a message that describes what is being listened to
     */
    private String getListeningText(AudioItem audioItem) {
        // Example: title "Intro", no album, artist "Choir", year "2001", and a non-network URL
        // give "Intro (Choir, 2001)". A network item also gets a space and its URL appended. With
        // no title, only the URL is used. The result is always wrapped in the listening_to string,
        // even when empty.
        String nowListening = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean validAlbum = ((album != null) && (album.length() > 0));
                boolean validArtist = ((artist != null) && (artist.length() > 0));
                boolean validYear = ((year != null) && (year.length() > 0));
                if (validAlbum || validArtist || validYear) {
                    title += " (";
                    if (validAlbum) {
                        title += album;
                        if (validArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (validYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (validArtist) {
                        title += artist;
                        if (validYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (validYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isNetworkUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.url;
                }
                nowListening = title;
            } else {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0))
                    nowListening = audioItem.url;
            }
        }
        nowListening = getString(R.string.listening_to, nowListening);
        return nowListening;
    }

    /**
     * Check if the service is playing this activity's playlist
     */
    private boolean isServicePlaying() {
        // Despite its name, this is true whenever the bound service holds a list matching this
        // one, whether it is playing, paused or stopped.
        boolean playing = ((audioService != null) &&
                           (playlist != null) &&
                           playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Check that WRITE_SETTINGS permission is available
     */
    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the user-granted write-settings permission.
        // Earlier versions grant it at install, so the check passes.
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Handle button clicks
     */
    @Override
    public void onClick(View view) {
        // Shuffle toggles the mode, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each
        // with a toast. Prev and next go to the service when it holds this list. Otherwise they
        // only move the local cursor and redraw the rows.
        if (view == null)
            return;

        switch (view.getId()) {
        case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            break;

        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;

        case R.id.prev:
            if (isServicePlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if (isServicePlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.play:
            if (audioService != null) {
                // Play always hands this list to the service and starts at its current index, or
                // at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
    }

    /**
     * Get the label of a ringtone type
     */
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted, and any other value throws. Callers
        // pass only those constants.
        String typeString;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeString = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeString = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeString = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Show a message box asking for a permission
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id. The cancel
        // listener covers dismissal by back or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Set the specified item as a ringtone, notification or alarm sound
     */
    private void setRingtone(int itemIndex, int type) {
        // The checks run in order: external storage is mounted, a playlist exists, the index is
        // valid, the track is not a live stream, and a ringtone needs telephony. Only then is
        // SetRingtoneService started with the item, the list folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String typeString = getTypeLabel(type);
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, typeString),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     typeString),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the sound if storage permission is granted, otherwise request it.
     * Request types: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        // Records the request before checking, so the permission result can find the track. The
        // request code equals the type (1, 2 or 3), which onRequestPermissionsResult maps back to
        // a RingtoneManager type. When the permission is already granted, it sets the sound at
        // once and clears the pending values.
        pendingRequest = type;
        pendingTrack = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest still holds the type here, so it serves as the
                                // request code.
                                ActivityCompat.requestPermissions(Audio475922.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequest = -1;
                            pendingTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Show a message box to confirm enabling write settings if not enabled
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        // Used when write-settings access is missing. The positive button opens the system screen
        // for this package with request code 50, and onActivityResult continues from there.
        pendingRequest = type;
        pendingTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Result of the storage permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. An empty grantResults array, as when the
        // request is interrupted, does nothing. The pending values are cleared after every result.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Continue setting the sound after returning from the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // On return from the system screen with access now granted, the chain goes on to the
        // storage permission step with the saved type and track. A refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingTrack != -1))
                    setSoundWithPermission(pendingRequest, pendingTrack);
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Apply the toolbar theme colors to the player controls
     */
    private void applyToolbarTheme(int swatchColor) {
        // A swatch of -1 means no swatch: the accent then comes from the toolbar theme attribute,
        // and stays as it was if that attribute is missing. The icon colour is the theme's
        // secondary colour for that accent, or the accent itself when there is no theme.
        if (swatchColor == -1) {
            int res = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (res != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            accentColor = swatchColor;
        }

        iconColor = accentColor;
        int res = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (res != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, res), accentColor);
        }

        ImageView playButton = (ImageView)Audio475922.this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)Audio475922.this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)Audio475922.this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView timeView = (TextView)Audio475922.this.findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);
        ImageView prevButton = (ImageView)Audio475922.this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)Audio475922.this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totTimeView = (TextView)Audio475922.this.findViewById(R.id.time_total);
        if (totTimeView != null)
            totTimeView.setTextColor(accentColor);
    }

    /**
     * Callback called when action bar color changes
     */
    @Override
    protected void onToolbarSwatchReady(int color, int initialColor) {
        // A swatch colour fills the control bar background. The theme colours are then recomputed
        // from initialColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(initialColor);
    }

    /**
     * Called when the options menu is first created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when enabled and removed otherwise. The
        // refresh item is kept only when needRefresh is set, and a spinner requested earlier is
        // attached now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the superclass, whose result is returned. The
        // repeat items count as handled only while a playlist exists.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // The list position is saved first so that refreshPlaylistView can scroll back to it
            // once the expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share: {
            // The service's now-playing text is preferred, with a network URL appended after it.
            // Next comes the screen's own current item, and finally the app label, so the shared
            // text is never empty.
            String nowListening = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track)))
                    nowListening = getString(R.string.listening_to, title);
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isNetworkUrl()) {
                    if (nowListening.length() > 0)
                        nowListening += " ";
                    nowListening += audioItem.url;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowListening = getListeningText(audioItem);
            }
            if (nowListening.length() == 0) {
                nowListening = getString(R.string.listening_to,
                                         AppDefaults.getLabel(this, appLabelResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        }

        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (!superHandled)
                return false;
        }
        return true;
    }

    /**
     * Prepare menu items
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem openMenu = menu.findItem(R.id.shuffle_mode);
        if (openMenu != null) {
            SubMenu subMenu = openMenu.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        openMenu = menu.findItem(R.id.repeat_mode);
        if (openMenu != null) {
            SubMenu subMenu = openMenu.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                   subItem.setChecked(true);
            }
        }
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Return true if phone telephony is available
     */
    private boolean hasTelephony() {
        // Without a TelephonyManager, telephony is assumed present, so the ringtone option stays
        // available.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager == null)
        {
            return true;
        }
        else
        {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Creates the context menu for a playlist item
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the row position.
        // onContextItemSelected reads both back. The track-info entry (group 6) is added only when
        // the row has an item.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) // Can't set ringtones on Wi-Fi only devices
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache actions (groups 11 to 19) are offered for a track that can be downloaded
            // and is not live, by the state of its cached copy.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
            {
                // When the cache service is not bound, CacheItem.empty() stands in, and the
                // branches below read its state and completeness.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(audioItem.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.complete)
                {
                    // On the row of the track that the service is on in this list, Play or Pause and Stop
                    // take the place of Play from cache.
                    boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                            && audioItem.isSameAs(audioService.getCurrentItem());
                    if (onThisTrack && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    else if (onThisTrack && audioService.isPaused())
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    else
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_play_cached);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                }
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position. -1 means the entry did not come from the playlist menu.
        int index = menuItem.getItemId();

        if (index == -1)
             return super.onContextItemSelected(menuItem);

        AudioItem audioItem;
        switch (menuItem.getGroupId())
        {
        // Changing system sounds needs write-settings access first and then storage permission.
        // Each step stores the type and row so the chain can resume from the system callbacks.
        case 1: // Ringtone
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    setSoundWithPermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
                return true;
            }
            break;

        case 2: // Notification
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    setSoundWithPermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
                return true;
            }
            break;

        case 3: // Alarm
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    setSoundWithPermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
                return true;
            }
            break;

        case 4: // Share
        {
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    // The index is not range-checked here. The row position was already validated
                    // when the menu was built.
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String nowListening = getListeningText(audioItem);
                        if (nowListening.length() == 0)
                        {
                            nowListening = getString(R.string.listening_to,
                                                     AppDefaults.getLabel(this, appLabelResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        }

        case 6: // Track info
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // The item is stashed for dialog 3, whose onPrepareDialog starts the info
                    // fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        case 11: // Download with a playback intent
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                {
                    Context context = this;
                    // Two distinct request codes from IdGenerator keep the play and load
                    // PendingIntents from matching earlier ones, which the platform would
                    // otherwise reuse.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    // Once the download finishes, the service is told to play this row. It
                    // receives the list id, the manager action prefix, and a PendingIntent that
                    // reloads the saved playlist file, so it can rebuild the list without this
                    // screen.
                    Intent autoPlayIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY",
                                                       null, this,
                                                       AudioService.class);
                    autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX",
                                            index);
                    autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                    autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio475922_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", title);
                    Intent loadIntent = Audio475922_PlaylistManager.createLoadIntent(context,
                                                                      "Audio475922_playlist.json");
                    autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(context, requestCode,
                                       autoPlayIntent, 0);
                    if (playIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise the same request is sent
                    // as a DOWNLOAD intent carrying the autoplay PendingIntent.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.url, false, true, playIntent);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                        intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        case 12: // Download
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        // Downloads without autoplay, either directly or through a DOWNLOAD intent
                        // with AUTOPLAY false.
                        cacheService.downloadNow(audioItem.url);
                        return true;
                    }
                    Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                              getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;

        case 13: // Cancel download
            if (playlist != null && (cacheService != null))
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;

        case 14: // Play
        case 15: // Play
            // Both the "play from cache" and the "play" entries start the row through the same
            // path as a row tap.
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16: // Pause
            // Only if this list is playing the item
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 17: // Stop
            // Only if this list is playing the item
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 18: // Clear play position
        {
            // For the track the service is on, playback seeks to 0 and the stored position is
            // cleared. For any other row, only the cache's stored position is reset, which is why
            // the list is redrawn afterwards.
            boolean updated = false;
            if ((audioService != null) && (playlist != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only if this list is playing the item
                if (playlist.matches(servicePlaylist) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    updated = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    updated = true;
                }

                if (updated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }

        case 19: // Delete download
            if (playlist != null)
            {
                audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        // A bound cache service is called directly. Otherwise a DELETE intent is
                        // sent for the same URL.
                        cacheService.deleteCache(audioItem.url);
                        return true;
                    }
                    Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null,
                                              getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Play the selected track
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        // Negative positions, which the adapter may report for stale rows, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Load the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is
        // forwarded unchanged, as one day from onCreate and onRestart or 0 while track info is
        // being restored.
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio475922_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME",
                        "Audio475922_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // The manager's current playlist is seeded with an empty list carrying the key, the saved
        // modes and this class name as id. The manager then fills it from the four resource
        // arrays, saves it because SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED.
        // The refresh spinner starts at once and stops on that broadcast or an ERROR_EXPANDING.
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio475922_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio475922/playlist_906341_532887_475922";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio475922_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio475922_track_files);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio475922_track_titles);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio475922_track_descriptions);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio475922_track_types);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME",
                        "Audio475922_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Save the playlist to a JSON file
     */
    private void savePlaylist() {
        // The list travels through the manager's static holder, since the intent carries only the
        // file name. setCurrentPlaylist must therefore run before startService.
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475922.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio475922_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME",
                        "Audio475922_playlist.json");
        Audio475922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the same track when a reloaded list replaces the one it holds. A
        // different instance that does not match the new list leaves the service untouched.
        // Example: the service's index is -1 but its current item exists. The item is searched for
        // in the new list, first as an item and then by URL. If found at 5, the new list's index
        // becomes 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if ((oldIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(oldIndex),
                                                               audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list inherits the service's playback state before it is handed over, and
                // it replaces the service's list even when none was set before.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Start the refresh menu item progress
     */
    private void updateRefreshItem() {
        // The flag is set first and cleared only once the spinner is attached. If the menu item
        // does not exist yet, onCreateOptionsMenu applies it later.
        progressPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
    }

    /**
     * Stop the refresh menu item progress
     */
    private void stopRefreshProgress() {
        // The spinner is detached and the pending flag dropped, so a later menu creation does not
        // restart it.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    /**
     * Set the playlist once loaded
     */
    private void refreshPlaylistView() {
        // The adapter is created on first use and afterwards only given the new list. The saved
        // "listIndex" row is scrolled into view.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475922));
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist == null) || (audioService == null))
            return;

        // An autoplay row starts only when the service is stopped, or paused on another list, so
        // active playback is never interrupted. Either way the request is consumed.
        if (autoPlayTrack >= 0)
        {
            boolean isPlaying = (audioService.isStopped() ||
                                 (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())));
            if (isPlaying)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else
        {
            if (!autoPlayPending)
                return;

            boolean isPlaying = (audioService.isStopped() ||
                                  (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())));
            if (isPlaying)
                playTrack(0);
        }
        autoPlayPending = false;
    }

    /**
     * Set the current time label
     */
    private void setCurrentTime(String time) {
        // The label is looked up lazily because onCreate never caches it. Calls made before the
        // layout has the view are ignored.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Set the total time label
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Stop the current time from blinking and show it
     */
    private void stopBlinking() {
        // The timer may have left the label invisible mid-blink, so it is forced visible. Nothing
        // happens until the label has been looked up.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the seekbar, times and buttons from the service
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call because onStop clears the reference. When
        // the service is not on this list, everything is zeroed, disabled and titled "no track",
        // and the method returns.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if ((audioService == null) ||
            !isServicePlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The maximum is the track duration, so progress values are positions in the service's
            // units. The title is overwritten only when it is missing or reads "no track".
            seekBar.setMax(audioService.getDuration());

            if ((titleView == null) || (statusText == null) ||
                statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();
            String timeText = "0:00";
            // A position or duration of -1 means unknown, and the labels then keep "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeText);
            int duration = audioService.getDuration();
            timeText = "0:00";
            if (duration != -1)
                timeText = TimeFormatter.format(duration);
            setTotalTime(timeText);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        } else
        {
            seekBar.setProgress(0);
        }

        // Only drags by the user are forwarded. The service is still checked on each drag, since
        // it may have moved to another list since this listener was set.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isServicePlaying())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) { /*nothing to do*/ }
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) { /*nothing to do*/ }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Show either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while playing and while the
        // service holds this list.
        boolean plugin = isPlaying && isServicePlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (plugin)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (plugin)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set the track title text
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so later "no track" checks and the
        // saved state still see the text.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Start playing the selected track
     */
    private void playTrack(int itemIndex) {
        // The local index moves first, even if the service is not bound. The item comes from the
        // adapter, so a row the adapter cannot return stops here.
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(itemIndex);
        if (audioItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // titleView is cleared so the next title update looks it up again. If the service is
            // not bound yet, the play intent also serves to bind it, and refreshPlayerUi runs on
            // connection.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    /**
     * Save the list position and player state
     */
    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible. When a list exists,
        // it also stores its player state and current index. Nothing is saved before the layout
        // manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called when activity first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state and reads the autoplay row. It then picks the
        // list source: a pending manager job is awaited, an expandable list is loaded from its
        // saved file, and a plain list is built straight from the resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475922_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout rather than taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setOnClickListener(this);
        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setOnClickListener(this);

        // The recycler view must exist in the layout. Later code dereferences it without checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppDefaults.getLabelRes(this);

        boolean isTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding from an earlier instance, no new request
        // is sent. Its broadcast will arrive at the receiver registered in onStart.
        if (!Audio475922_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                               R.array.Audio475922_track_types,
                                               R.array.Audio475922_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // One day in milliseconds (24 × 60 × 60 × 1000 = 86400000). It is 0 while a
                // track-info dialog is being restored.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || isTrackInfo)
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio475922/playlist_906341_532887_475922";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                R.array.Audio475922_track_files,
                                R.array.Audio475922_track_titles,
                                R.array.Audio475922_track_descriptions,
                                R.array.Audio475922_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy still works out whether the refresh action
            // applies. A recreated screen already restored that from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio475922_track_types,
                                                R.array.Audio475922_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio475922_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadBanner(this,
                         (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                                                         getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Applies theme-derived colours immediately. onToolbarSwatchReady repaints them later with
        // the swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Handle activity pause
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so refreshPlaylistView can scroll back after
        // a reload.
        savePlaylistState();
        paused = false;
    }

    /**
     * Delayed ad load
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                         (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called when activity is destroyed
     */
    @Override
    protected void onDestroy()
    {
        // A metadata fetch still running would otherwise call showTrackInfo on a destroyed screen.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when activity stops
     */
    @Override
    protected void onStop()
    {
        // Undoes onStart: saves an expandable list unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the three
        // receivers and drops view references.
        super.onStop();

        if (playlistExpandable &&
            !Audio475922_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // A binding still waiting for its connection also has to be unbound, which is why
            // bindRequested counts here.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        stopRefreshProgress();
    }

    /**
     * Called when activity returns from a stopped state
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable list reloads it. A last status of EXPANDED re-expands it, and
        // SAVED loads the file if it is at most one day old (1 × 24 × 60 × 60 × 1000 ms).
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio475922_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist((1 * 24 * 60 * 60 * 1000));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity is retained for a configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save settings when exiting so that they can be restored
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back. The track-info scroll offset is
        // captured only while that dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when activity first creates or returns from stopped state
     */
    @Override
    protected void onStart() {
        super.onStart();

        // streamType is refreshed from the podcast player preference on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to service to get playback status
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is attempted only when not already bound. A false return leaves
        // cacheBound false, so onStop does not unbind it.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // All three receivers go through the local broadcast manager, and onStop unregisters them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.walid.alshami.Audio475922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the disabled "no track" state until the connection callback supplies the service.
        refreshPlayerUi();
    }

    /**
     * Create a new dialog on demand
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and resets showingTrackInfo when closed. Dialog 3 is the
        // progress spinner, and cancelling it stops the running fetch and removes the dialog.
        Dialog dialog = null;
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = dialogBuilder.setCancelable(true).setView(
                trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        }

        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Set up the dialog before it is shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each section (artist, album, year, stream stats, description) is hidden entirely
            // when its text is empty. The scroll restore is posted so it runs after layout.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = trackTitle;
                    if ((titleText == null) || (titleText.length() == 0))
                        titleText = getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist == null) || (trackArtist.length() == 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum == null) || (trackAlbum.length() == 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear == null) || (trackYear.length() == 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast == null) || (trackShoutcast.length() == 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription == null) || (trackDescription.length() == 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;

        case 3: {
            // A live stream fetches metadata only when its URL differs from lastHtml. Otherwise it
            // shows at once with empty metadata. Other items read their info from an asset or a
            // stream, and every path ends in showTrackInfo or in removing dialog 3.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        MetadataFetchTask.ItemListener fetchListener = new MetadataFetchTask.ItemListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.url });
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        // Both info tasks report here and show the dialog with empty metadata, so
                        // the title and description come from the playlist item itself.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        // Assets are opened from inside the list folder when one is set. For
                        // example, folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
                        String urlString = audioItem.url;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if ((assetFolder != null) && !"".equals(assetFolder))
                            urlString = assetFolder + "/" + urlString;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(urlString) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // The dialog is removed through the handler rather than directly, because
                        // this runs inside onPrepareDialog for that same dialog.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                pendingTask = streamTask;
                streamTask.execute(new String[] { audioItem.url });
                return;
            }
            // With no pending item, the progress dialog has nothing to wait for and is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        }
    }

    /**
     * Show track info
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // May be called from a fetch callback, so the UI work is posted to the main thread.
        // Pending state is cleared first so cancellation no longer applies.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The metadata is compared by reference with TrackMetadata.empty(). With real
                    // metadata, the title gets a blank line and the song title, and the stream
                    // text gets lines for status, current and unique listeners, peak, maximum and
                    // bitrate.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        String titleText;
                        if (metadata.getSongTitle().length() > 0)
                            titleText = audioItem.title + newline + newline + metadata.getSongTitle();
                        else
                            titleText = audioItem.title;
                        trackTitle = titleText;
                        String shoutcastText;
                        if (metadata.status != 0)
                            shoutcastText = getString(R.string.metadata_status_online);
                        else
                            shoutcastText = getString(R.string.metadata_status_offline);
                        shoutcastText += newline + getString(R.string.metadata_current_listeners,
                                                             metadata.currentListeners,
                                                             metadata.uniqueListeners);
                        shoutcastText += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastText += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastText += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackShoutcast = shoutcastText;
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no metadata has its URL stored in lastHtml, so
                    // reopening its info skips the fetch and shows the plain dialog.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.trackType.isLiveStream())
                        lastHtml = audioItem.url;
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null URL counts as not new, so no fetch is started for it.
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Show toast with message
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the single toast gets the new text and is
        // shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
