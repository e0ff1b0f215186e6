/*
 * Shows a list of audio tracks and drives playback through a bound playback service, mirroring its
 * state in a seek bar, time labels, a title line, play/pause buttons and the list rows. In
 * onCreate the playlist is either built at once from resource arrays or requested from the
 * playlist manager service, whose load, expand and error results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver swaps in the new list and pushes it to the playback
 * service. Playback changes reach the screen through AudioServiceReceiver, and a cache service
 * binding starts CacheSyncTask, which reconciles each track's cache entry with files on disk.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. Shuffle
 * and repeat choices are kept in shared preferences and read back whenever the indicators or menus
 * are drawn.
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
 * Acts as the click listener for the transport and indicator buttons and as both PlaylistAdapter
 * callbacks, so row taps arrive in onPlaylistItemClick and row long-presses build their menu in
 * onCreatePlaylistContextMenu.
 */
public class Audio475940 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static final String AUDIO_TYPE_STRING = "Audio";
    /**
     * Key given to every playlist builder here, both the one filled from resources in onCreate and
     * the seed one in expandPlaylist.
     */
    private static final String AUDIO_GROUP_TAG = "Audio475940/playlist_906341_532887_475940";
    /**
     * The same file name goes with the manager's load, save and expand requests and with the load
     * intent built for download-and-play, so all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio475940_playlist.json";

    private static final int CONTENT_LAYOUT_ID_AUDIO475940 = R.layout.audio_main;
    private static final int LIST_ROW_LAYOUT_ID_AUDIO475940 = R.layout.audio_list_row_audio475940;
    private static final int TRACK_INFO_LAYOUT = R.layout.audio_track_info;

    /**
     * Context menu group ids; the three sound-setting ids also serve as runtime permission request
     * codes and as pendingPermissionCode values, so onRequestPermissionsResult can switch on the
     * same numbers.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int TOOLBAR_THEME = R.attr.toolbar_theme;

    /**
     * Ids handed to showDialog; onCreateDialog and onPrepareDialog switch on them to build and
     * fill the info dialog and the fetch progress dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Kept in this activity's own preferences (getPreferences), not in the file named by
     * PREFS_NAME; savePlaylistState writes it and updatePlaylistAdapter scrolls to it.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Actions of the manager's result broadcasts; onStart registers all five on the local
     * broadcast manager and PlaylistManagerReceiver tells them apart.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_IS_LOADED = "com.dev.app.walid.alshami.Audio475940.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.dev.app.walid.alshami.Audio475940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_SAVED = "com.dev.app.walid.alshami.Audio475940.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.dev.app.walid.alshami.Audio475940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_IO_ERROR = "com.dev.app.walid.alshami.Audio475940.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_CURRENT_INDEX_PREF = "currentTrack";

    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate, so an open or
     * pending info dialog and the refresh state outlive a configuration change.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Copied into autoPlayPending in onCreate; with false, playback starts by itself only when the
     * launching intent carries an AutoPlayTrack index.
     */
    private static final boolean DEFAULT_AUTOPLAY = false;

    /**
     * Preferences file that holds the shuffle and repeat modes by enum name, written by
     * setPlaylistMode and setRepeatMode and read by getPlaylistMode and getRepeatMode.
     */
    private static final String PREFS_NAME = "com.dev.app.walid.alshami.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYER_STATE_PREF = "playerState";

    private static boolean firstRun = true;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age on a normal load; onCreate
     * passes 0 instead when an info dialog is open or about to reopen.
     */
    private static final long MAX_METADATA_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // members
    private Playlist playlist;
    /**
     * -1 means not yet looked up; onCreate fills it, and the share actions use the label as
     * fallback text.
     */
    int appLabelResId = -1;
    /**
     * Auto-play requests wait here until both a playlist and the playback service exist; whichever
     * of onServiceConnected or updatePlaylistAdapter first sees both plays the track and clears
     * them, and autoPlayTrack wins over autoPlayPending.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * -1 in both means no sound-setting request is waiting; they are set before any permission
     * prompt so the result callbacks know which action and which track to resume, and cleared once
     * it is done or refused.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackId = -1;
    private CacheSession cacheSyncConnection;
    /**
     * Started from cacheConnection once the cache service is bound and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart checks both so a bind still in progress is not repeated,
     * and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService rather than waiting for the connection, so a bind that
     * failed is tried again on the next onStart.
     */
    private boolean cacheServiceBound;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Decides whether the playlist comes from the manager service (load, expand, refresh, save on
     * stop) or is built straight from resources.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starting tint values until applyToolbarTheme, called at the end of onCreate and again when
     * the toolbar swatch is ready, replaces both.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    private int toolbarColor;

    /**
     * Null until the options menu is built, or when the refresh item was removed;
     * showRefreshProgress uses it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was asked for before the menu item existed; onCreateOptionsMenu replays
     * it and it is saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open; both dismiss paths clear it, and onCreate
     * reopens the dialog from the saved value.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track info fields are filled by setTrackInfo, shown by onPrepareDialog and saved in the
     * bundle so a recreated dialog shows the same text; the scroll offset is read from the live
     * view when state is saved.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Mirrors the text last passed to setTrackTitle; several places compare it with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * The item whose info is being fetched, and the running fetch; both are cleared when the
     * result arrives, when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingTrackItem;
    BlinkTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata fetch returned nothing; a later request for the
     * same url shows empty info at once instead of fetching again. Volatile because it is written
     * from a posted runnable and saved from the main thread.
     */
    volatile String lastBadHtml;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blinker will apply to the current-time label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Resolves the service from the binder's reference, refreshes the controls, then reconciles
     * playlists: if the service has none it gets this one; if its list matches, this screen adopts
     * the service's instance so both share the current index and state. Any waiting auto-play runs
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            updatePlayerState();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused player on this screen's playlist makes the time label blink at once,
                // without waiting for a state broadcast.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent takes precedence; both flags are
                // cleared so updatePlaylistAdapter does not start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators come from the saved preferences, not from either playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which file to use and has the old per-screen file merged
            // into it before the sync task is created, so the task runs against the service in
            // that state.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio475940_cache.dat");
            // The task reads the activity's fields directly through this back reference.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio475940.this; cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSyncConnection = null;
        }
    };

    // toggles the current time label while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
        }
    }
    });

    /**
     * Reads the service position into the seek bar and label, then reposts itself every 1000 ms
     * only while the service is playing, so the loop ends by itself after a pause or stop.
     * updatePlayerState posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // methods

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                    intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        // A new track is starting: the title is taken from the service, the pause
                        // button shown, blinking stopped and position reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlayerState sets the bar maximum and total time for the new
                            // track and starts the progress loop.
                            updatePlayerState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the playing-row marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlaying = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // nothing to do
                } else if ("com.dev.app.walid.alshami.broadcast.ERROR".equals(intentAction)) {
                    // Error text from the service replaces the title line.
                    String messages = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                    if (messages != null) {
                        setTrackTitle(messages);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // nothing to do
            } else if ("com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(intentAction)) {
                // nothing to do
            }
        }
    }

    /**
     * Applies the manager's results. On load or expand the new list gets the saved repeat and
     * shuffle modes, is pushed to the service, bound to the adapter and the indicators redrawn; a
     * not-loaded result falls back to expanding, and only an expand error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean oldAutoStart;
            String intentAction = intent.getAction();
            if (PLAYLIST_MANAGER_BROADCAST_IS_LOADED.equals(intentAction)) {
                // Computed before the swap: true when the service has no list or is on the old
                // one, meaning the service should follow the new list.
                oldAutoStart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio475940_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes read from preferences are put on the loaded list so the stored file
                    // does not override the user's current choice.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (oldAutoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_MANAGER_BROADCAST_NOT_LOADED.equals(intentAction)) {
                // Nothing usable was stored, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_BROADCAST_EXPANDED.equals(intentAction)) {
                // Same steps as a load, without an explicit save, since expandPlaylist already
                // asks the manager to save after expanding.
                oldAutoStart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio475940_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (oldAutoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list was obtained, so the spinner never stays up after an
                // expand result.
                hideRefreshProgress();
            } else if (PLAYLIST_MANAGER_BROADCAST_SAVED.equals(intentAction)) {
                // nothing to do
            } else if (PLAYLIST_MANAGER_BROADCAST_IO_ERROR.equals(intentAction)) {
                // A status name that is no PlaylistStatus value makes valueOf throw; a missing
                // status is ignored.
                String status = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and walks the activity's playlist, bringing each tracked cache
     * entry in line with the cache settings, the files on disk and what the service is playing.
     * Returns whether any entry changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio475940 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both settings are read once before the loop and apply to every item.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another list, the current item is the empty item, so
                    // no track in this list counts as the one playing.
                    boolean isPlaying = currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int lastIndex = currentPlaylist.size();
                    for (int i = 0; i < lastIndex && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean match = item.isSameAs(currentItem);
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // An entry marked complete whose file is missing, or with caching
                                // off, is marked incomplete; a downloaded but incomplete entry
                                // becomes complete if its file exists and is reset to NONE
                                // otherwise.
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setComplete(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued track is fetched now, except
                                // live streams and tracks that cannot be downloaded.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadNow(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !match)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; no status is written when the service is
                            // stopped.
                            if (isPlaying && match) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(url, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int lastIndex = currentPlaylist.size();
                    for (int i = 0; i < lastIndex && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setComplete(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread after the background work; a cancelled task or no changes
            // leaves the list as is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE_STRING;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475940_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(CONTENT_LAYOUT_ID_AUDIO475940);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached under the given theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, appends the url for
     * network items, and falls back to the bare url when the title is empty. Example: title T,
     * album A, no artist, year Y gives "T (A, Y)"; artist B alone gives "T (B)". The text is then
     * set into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                nowPlaying = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;

                boolean hasArtist = artist != null && artist.length() > 0;

                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.isNetworkUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            } else {
                itemTitle = item.url;
                if (itemTitle != null && itemTitle.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The result comes back as a loaded or not-loaded broadcast; a stored list older than
     * maxAgeMillis is for the manager to judge.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pmIntent = new Intent("com.dev.app.walid.alshami.Audio475940.PlaylistManager.action.LOAD", null, this,
                Audio475940_PlaylistManager.class);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * False for null; otherwise true unless the value equals the last url whose metadata fetch
     * came back empty. Example: with lastBadHtml set to url U, U gives false and any other url
     * gives true.
     */
    private boolean isDifferentFromLast(String html) {
        boolean different = false;
        if (html == null) {
            return different;
        }
        if (!html.equals(lastBadHtml)) {
            different = true;
        }
        return different;
    }

    /**
     * Runs on CacheSyncTask's background thread; the field is copied first because onStop can set
     * it to null, so the null check and the use see the same reference. Empty or null paths give
     * false.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Records the action and track before any branch so whichever callback finishes the request
     * can resume it. Without storage permission it shows a rationale or asks directly, using the
     * menu id as request code; with permission it sets the sound now and clears the pending
     * values.
     */
    private void setRingtoneWithPermission(int contextOption, int trackId) {
        pendingPermissionCode = contextOption;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The OK button issues the request with the stored code; cancel, back or dismissal
                // drops the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio475940.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextOption);
            }
        } else {
            // Maps each menu id to its RingtoneManager type; any other code does nothing.
            switch (contextOption) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneForItem(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneForItem(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneForItem(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which to tell OK from Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With real metadata, the title gets the stream's current song after two line separators and
     * the status text lists online state, current and unique listeners, peak, maximum and bitrate.
     * Without it only the item title is kept. Artist, album and year are always cleared, so
     * onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String status;
        // The empty metadata is told apart by reference comparison with TrackMetadata.empty().
        if (info != null && info != TrackMetadata.empty()) {
            String crLf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + crLf + crLf + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            status = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    crLf +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) +
                    crLf +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    crLf +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                    crLf +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from fetch callbacks, so the dialog work is posted to the main thread. The task and
     * pending item are cleared first, so a later cancel or state save no longer sees a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A stream that gave no metadata is remembered, so the next request for it
                    // skips the fetch in onPrepareDialog.
                    if ((info == null || info == TrackMetadata.empty()) && isDifferentFromLast(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Pushes a new list to the service while keeping its current track. If the service holds
     * another instance that does not match, it returns and the service keeps its list. Otherwise
     * the service's current item is found in the new list, by its index if still right, else by
     * item, else by url, and set as current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // list with the new one.
                if (!serviceList.isSameInstance((Object) playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service list says index 3 but its item at 3 is not the
                    // service's current item; the item is then searched in the new list, say found
                    // at 5, and 5 becomes current. Not found by item or url leaves -1, and no
                    // index is set.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is updated even when the view is missing, so state saving and the no_track checks
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view reference is cached after the first successful lookup.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE only tints the icon with the accent and keeps its drawable; every other mode resets
     * the drawable and uses the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
     * accent, OFF and others with the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list (shuffling it for SHUFFLE) and on the service's list,
     * redraws the indicator, saves the mode name and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            switch (playlistMode) {
                case SHUFFLE:
                    playlist.shuffle();
                    break;

                case SEQUENTIAL:
                    break;

                default:
                    break;
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            boolean shuffle = true;
            switch (playlistMode) {
                case SHUFFLE:
                    // The service list is not shuffled again when it has the same items as the
                    // local list, which was already shuffled above.
                    if (playlist != null && servicePlaylist.hasSameItems(playlist)) {
                        shuffle = false;
                    }
                    if (shuffle) {
                        servicePlaylist.shuffle();
                    }
                    break;
                default:
                    break;
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, playlistMode.name());
                // commit writes synchronously, so the mode is stored before getPlaylistMode reads
                // it back.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the icon and stores it, so
     * getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf never returns null, so the playlist,
     * service and OFF fallbacks apply only when getPrefs gives null; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * From Android 6 on, changing system sounds needs the user to grant write-settings on a system
     * screen. The pending values are kept so onActivityResult can resume the same action for the
     * same track; cancel clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemId) {
        pendingPermissionCode = ringtoneType;
        pendingTrackId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackId = -1;
            }
        });
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing while the time label has not been looked up; otherwise the label is left
     * visible so it is not stuck hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when playing and the service is on this list; otherwise play shows. The two
     * are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the controls from the service. When the service is on this list the bar is enabled
     * and filled with duration and position, the title refreshed if needed and the progress loop
     * started; otherwise everything is reset to no_track and zero. The seek bar is looked up anew
     * each call.
     */
    private void updatePlayerState() {
        int progress;
        String timeText;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // progress serves first as a flag: 0 keeps a title already showing other text,
                    // 1 means the title is empty, missing or no_track and is fetched from the
                    // service.
                    if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        progress = 0;
                    } else {
                        progress = 1;
                    }
                    if (progress != 0) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        timeText = TimeFormatter.format(progress);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which stops by itself once the
                        // service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this list;
                        // otherwise just the label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first call and swaps the list on later ones, scrolls to the saved
     * row, then runs a waiting auto-play only if the service is stopped, or paused on another
     * list, so it never takes over playback in progress.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    LIST_ROW_LAYOUT_ID_AUDIO475940));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Row saved by savePlaylistState; 0 when nothing was saved.
            int defaultList = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(defaultList);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is dropped even when playback was not started, and
                // autoPlayPending is cleared below in both branches.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The intent carries only the file name, so the list is handed to the manager through its
     * static slot before the service starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.dev.app.walid.alshami.Audio475940.PlaylistManager.action.SAVE", null, this,
                Audio475940_PlaylistManager.class);
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio475940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, and the list's
     * player state and current index, in this activity's preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs;
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_PREF, firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        prefsEditor.putInt(PLAYLIST_CURRENT_INDEX_PREF, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty list carrying this screen's key, modes and id, gives it the
     * resource array ids to fill it from and asks it to save afterwards. The spinner shows until
     * the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.dev.app.walid.alshami.Audio475940.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475940_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = AUDIO_GROUP_TAG;
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio475940_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475940_track_files);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475940_track_titles);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475940_track_descriptions);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475940_track_types);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        pmIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefreshProgress();
    }

    /**
     * The gate used by most playback actions here: true only when the service exists and its
     * playlist matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Below Android 6 there is no separate grant, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reports a radio unless the telephony service says PHONE_TYPE_NONE; with none, the ringtone
     * entry is not offered and a ringtone request is refused.
     */
    private boolean hasCellularRadio() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Marks the index current, takes the item from the adapter and, if there is both an item and a
     * service, gives the service this list and starts the track by index. The title view is
     * dropped so the next update finds it again.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackId);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackId);
            startService(intent);
            trackTitleView = null;
            // audioService can still be set while unbound after a disconnect; the service is bound
            // again with the same intent and onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    private static String getEventName() {
        return AUDIO_TYPE_STRING.toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int defaultName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                defaultName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                defaultName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                defaultName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(defaultName);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, the index is
     * valid, the track is not a live stream and, for ringtones, that the device has a radio; each
     * failure shows its own long toast. Otherwise the item, playlist folder and type go to the
     * set-ringtone service.
     */
    private void setRingtoneForItem(int trackId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackId)) {
                    item = playlist.getItem(trackId);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the menu item exists its action view becomes the progress layout and the flag stays
     * false; if not, the flag is set so onCreateOptionsMenu shows progress once the item exists.
     */
    private void showRefreshProgress() {
        boolean delayed = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            delayed = false;
        }
        refreshInProgress = delayed;
    }

    /**
     * Also clears the deferred flag, so a menu built later does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then gets a playlist:
     * from the manager when the list is expandable, from resources otherwise, or by waiting for a
     * manager already busy. Services and receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475940_activity_title);

        ViewStub contentStub = (ViewStub) findViewById(R.id.music_controls);
        if (contentStub != null) {
            contentStub.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub.NO_ID, so the inflated controls keep the id from their own layout,
            // which onToolbarSwatchReady looks up.
            contentStub.setInflatedId(-1);
            View inflated = contentStub.inflate();
            if (inflated == null) {
                contentStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
            }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
                if (repeatButton != null) {
                    repeatButton.setOnClickListener(this);
                }

        boolean autoOpenTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppDefaults.getLabelRes(this);
        }

        if (savedInstanceState != null) {
            autoOpenTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = autoOpenTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch still pending when the old instance went away reopens the info flow.
            if (pendingTrackItem != null) {
                autoOpenTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so progress reappears once the options menu is built.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = DEFAULT_AUTOPLAY;

        // When the manager is already loading or expanding, no new request is sent; its result
        // reaches the receiver registered in onStart.
        if (!Audio475940_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475940_track_types,
                    R.array.Audio475940_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: rotating with the info dialog open gives showingTrackInfo true, so the
                // load passes 0 as maximum age instead of 86,400,000 ms.
                loadPlaylist(!showingTrackInfo && !autoOpenTrackInfo ? MAX_METADATA_AGE_MILLISECS : 0L);
            } else {
                // A list that cannot be expanded is built here at once from the four resource
                // arrays, with the stored modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = AUDIO_GROUP_TAG;
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio475940_track_files,
                        R.array.Audio475940_track_titles,
                        R.array.Audio475940_track_descriptions,
                        R.array.Audio475940_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // After recreation the restored values are kept; only a fresh start works out whether
            // the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio475940_track_types,
                        R.array.Audio475940_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio475940_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the accent from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If write-settings is now allowed and a request is waiting, it goes back through
        // setRingtoneWithPermission, which next checks storage permission.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackId != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackId);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and
     * both ways of closing it clear showingTrackInfo. The progress dialog's cancel stops a running
     * fetch and removes the dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(TRACK_INFO_LAYOUT, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info case shows each optional section, heading, divider and text together, only when its
     * value is non-empty, and restores the description scroll after layout. The progress case
     * starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String theTitle = trackTitle;
                        if (theTitle == null || theTitle.length() <= 0) {
                            theTitle = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(theTitle);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // text.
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
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get a metadata fetch unless their url is the one that last
                    // returned nothing; that case shows empty info at once.
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentFromLast(item.url)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.ItemListener listener = new MetadataFetchTask.ItemListener() {
                                @Override
                                public final void onResult(TrackMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // For files and non-live urls the fetched TrackInfo is not used; the
                        // dialog opens with empty metadata once the task reports back.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFile = item.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder F and file S open the asset F/S; an empty or
                                // missing folder opens S.
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + assetFile : assetFile;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No pending item means the row could not be resolved; the toast and dialog
                    // removal are posted so they run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showToast(getString(R.string.error_could_not_get_selected_item));
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each entry's group is its action and its item id is the track index, which
     * onContextItemSelected reads back. Entries are added only for a valid index, and the ringtone
     * entry also needs a radio.
     */
    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int itemId) {

        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO,
                        itemId,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE,
                        itemId,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
                        itemId,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND,
                        itemId,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE,
                        itemId,
                        0,
                        R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11 to 19) are offered for a track that can be downloaded
            // and is not live, by the state of its cached copy.
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.complete) {
                    // On the row of the track that the service is on in this list, Play or Pause and Stop
                    // take the place of Play from cache.
                    boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                            && item.isSameAs(audioService.getCurrentItem());
                    if (onThisTrack && audioService.isPlaying()) {
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    } else if (onThisTrack && audioService.isPaused()) {
                        menu.add(15, itemId, 0, R.string.audio_context_menu_play);
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    } else {
                        menu.add(14, itemId, 0, R.string.audio_context_menu_play_cached);
                    }
                    menu.add(18, itemId, 0, R.string.audio_context_menu_restart);
                    menu.add(19, itemId, 0, R.string.audio_context_menu_delete_cached);
                } else {
                    menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar when visible. The refresh item is kept only when the
     * list can be refreshed, and a progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int showAsActionAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(showAsActionAlways);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAsActionAlways);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Cancels any fetch so its callback does not open a dialog, stops the blinker and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Share builds its text from the service when it has a track, or from the list's current item,
     * falling back to the app label. Repeat choices need a playlist to be consumed, and shuffle
     * choices also fall through to the superclass after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isNetworkUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + nowPlayingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppDefaults.getLabel(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so
                // updatePlaylistAdapter can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                consumed = false;
                break;
        }
        if (consumed) {
            return consumed;
        }
        return super.onOptionsItemSelected(item) || consumed;
    }

    @Override
    public void onPlaylistItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        } else {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Dispatches on the entry's group, using its item id as the track index; entries with id -1 or
     * an unknown group go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent cachedIntent = null;

        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            // Set before showDialog because onPrepareDialog reads it to choose and
                            // start the fetch.
                            pendingTrackItem = trackInfoItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The write-settings screen comes first when that grant is missing; its
                        // result resumes the same action.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppDefaults.getLabel(this, appLabelResId));
                                }
                                cachedIntent = new Intent(Intent.ACTION_SEND);
                                cachedIntent.setType("text/plain");
                                cachedIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (cachedIntent != null) {
                            startActivity(cachedIntent);
                        }
                    }
                    break;
                case 11: // download the track, then play it
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code so one for another
                            // track does not replace it; the play intent also carries a pending
                            // LOAD intent for the playlist file.
                            int requestCode = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String theTitle = cacheItem.title;
                            Intent playCacheIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playCacheIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", itemId);
                            playCacheIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                playCacheIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            playCacheIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio475940_PlaylistManager.getPackagePrefix());
                            if (theTitle != null && !theTitle.isEmpty()) {
                                playCacheIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", theTitle);
                            }
                            Intent loadIntent = Audio475940_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            int pmRequestCode = IdGenerator.next();
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, pmRequestCode, loadIntent, 0);
                            playCacheIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playCacheIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same url and pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.url, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", cacheItem.url);
                                    downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when no PendingIntent could be made.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12: // download the track without playing it
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null &&
                                cacheItem.isDownloadable() &&
                                !cacheItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadNow(cacheItem.url);
                            } else {
                                cachedIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cachedIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", cacheItem.url);
                                cachedIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                                startService(cachedIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is on this list and the index is
                    // valid.
                    if (audioService != null && playlist != null &&
                            isPlayingCurrentPlaylist() &&
                            playlist.isValidIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            isPlayingCurrentPlaylist() &&
                            playlist.isValidIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // reset the playback position
                    boolean resetSuccess = false;
                    if (audioService != null && playlist != null) {
                        // On the list being played the service seeks to 0 and the stored position
                        // is cleared; otherwise only the stored position is cleared. Rows are
                        // redrawn only when something was reset.
                        if (isPlayingCurrentPlaylist() &&
                                playlist.isValidIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            }
                            resetSuccess = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            resetSuccess = true;
                        }
                        if (resetSuccess) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete the cached file
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(cacheItem.url);
                            } else {
                                cachedIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cachedIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", cacheItem.url);
                                startService(cachedIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenu != null) {
                SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
                if (shuffleSubMenu != null) {
                    MenuItem selectedMode;
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        selectedMode = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                    } else {
                        selectedMode = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                    }
                    if (selectedMode != null) {
                        selectedMode.setChecked(true);
                    }
                }
            }
            MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
            if (repeatMenu != null) {
                SubMenu repeatSubMenu = repeatMenu.getSubMenu();
                if (repeatSubMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    MenuItem selectedMenu;
                        int resourceId;
                        switch (repeatMode) {
                            case ONE_TRACK:
                                resourceId = R.id.repeat_mode_single;
                                break;
                            case ALL_TRACKS:
                                resourceId = R.id.repeat_mode_all;
                                break;
                            default:
                                resourceId = R.id.repeat_mode_off;
                                break;
                        }
                    selectedMenu = repeatSubMenu.findItem(resourceId);
                    if (selectedMenu != null) {
                        selectedMenu.setChecked(true);
                    }
                }
            }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            AudioItem trackInfoItem = pendingTrackItem;
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view so onPrepareDialog can
                // restore it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Request codes are the menu ids set in setRingtoneWithPermission; a grant sets the sound for
     * the stored track, and the pending values are cleared whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackId = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list and the current index is played, or 0 without
                    // a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, previous and next only move this list's
                // current index and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning to the screen reloads an expandable list by the manager's last status: expanded
     * lists are expanded again, saved ones loaded with the 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus priorStatus = Audio475940_PlaylistManager.readStatus(this);
            if (priorStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (priorStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_METADATA_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback service with the START action unless a bind is made or pending, binds the
     * cache service, registers the three receivers once each and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dev.app.walid.alshami.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_IS_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_IO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerState();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the sync task, unbinds both
     * services, unregisters the receivers, drops cached views so they are looked up again, and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio475940_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding whenever a bind was made; serviceBinding is reset here too so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; audioCacheService = null; }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no primary color; the accent is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryAccentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryAccentColor);
    }

    /**
     * Picks the accent from the argument, or from the toolbar theme when -1 is passed, derives the
     * indicator color from that theme and the accent, and tints the transport buttons, title,
     * times and indicators.
     */
    private void applyToolbarTheme(int primaryAccentColor) {
        if (primaryAccentColor == -1) {
            int theThemeResId = ThemeUtils.getResourceIdFromAttr(this, TOOLBAR_THEME);
            if (theThemeResId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theThemeResId));
            }
        } else {
            accentColor = primaryAccentColor;
        }

        indicatorColor = accentColor;
        int theThemeResId = ThemeUtils.getResourceIdFromAttr(this, TOOLBAR_THEME);
        if (theThemeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theThemeResId), accentColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
