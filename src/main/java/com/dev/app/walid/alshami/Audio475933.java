/*
 * Runs the screen for one fixed audio playlist: it builds the playlist from resource arrays or
 * asks Audio475933_PlaylistManager to load or expand it, binds to AudioService for playback and to
 * AudioCacheService for downloads, and mirrors their state in a control bar, a RecyclerView list,
 * row context menus and track-info dialogs. onCreate sets up the views and starts obtaining the
 * playlist, onStart binds both services and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters, so each start is paired with one stop. The playlist field is the
 * shared hub: service callbacks, receivers and menu handlers replace it or hand it to the service,
 * and isPlayingCurrentPlaylist decides whether service events apply to this screen. Shuffle and
 * repeat modes live in shared preferences and are copied into every playlist the activity builds
 * or receives.
 */
package com.dev.app.walid.alshami;

import android.Manifest;
import android.app.Activity;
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

public class Audio475933 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set true to show the ringtone option on the context menu
     */
    private boolean showRingtoneOption = true;

    /**
     * Set true to show the notification sound option on the context menu
     */
    private boolean showNotificationOption = true;

    /**
     * Set true to show the alarm sound option on the context menu
     */
    private boolean showAlarmOption = true;

    /**
     * Set true to show the share option on the context menu
     */
    private boolean showShareOption = true;

    /**
     * Set true to show the share action (in the action bar)
     */
    private boolean showShareAction = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475933_activity_title);
    }

    /**
     * Set to true when the activity hands over its non-configuration instance, and back to false
     * in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or refreshList starts track 0: onServiceConnected
     * plays it outright, while refreshList does so only when the service is stopped or paused on
     * another playlist. onCreate clears it and each consumer clears it after use, so it fires at
     * most once.
     */
    private boolean reloadPending;

    /**
     * The activity's own playlist. onCreate may build it from resources; later it can be replaced
     * by the service's copy when the two match (onServiceConnected) or by the manager's current
     * playlist after a load or expand. It stays null until one of these happens.
     */
    private Playlist playlist;

    /*
     * Fields for refreshing the playlist.
     *
     * Use <code>refreshNeeded</code> to indicate whether the refresh action
     * should be present or not.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is available, and startRefreshAnimation
     * then clears the flag.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
     * expandable playlists and restored from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion by the
     * playlist manager; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Content view of the TRACK_INFO dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up, cleared by its OK button or by cancelling; it and
     * the fields below are saved and restored across recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Track whose info the GETTING_TRACK_INFO dialog is fetching; non-null means a fetch is
     * pending. It is saved as a parcelable so a recreated activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * URL of the last live stream whose metadata came back empty; GETTING_TRACK_INFO then shows
     * plain info for it without fetching again. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The running metadata task, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared on each completion path.
     */
    BlinkTask trackInfoTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested
     * records that bindService was already called, so onStart and playTrack do not bind twice and
     * onStop knows it has to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSession pendingCacheRequest;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String nowPlayingText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * String resource id of the app label used in share text when nothing better is known; -1
     * until onCreate looks it up.
     */
    int fallbackAppName = -1;

    /**
     * Sound type (one of the REQUEST_ codes) and track index waiting for a permission answer; -1
     * in both means nothing is pending, and every answer path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Each code is both the permission request code and the sound kind (1 ringtone, 2
     * notification, 3 alarm), so onRequestPermissionsResult can tell which sound to set from the
     * code alone.
     */
    private static final int REQUEST_WRITE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Kept so showToast changes the text of one toast instead of queuing a new one per message.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyToolbarTheme overwrites both from the theme or the toolbar
     * swatch. primaryColor tints the active controls and secondaryColor the inactive mode icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Toolbar primary color received in onToolbarSwatchReady and used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * Flipped on each blink tick to alternate showing and hiding the current time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both playlist and service are ready, taken from the launching intent's
     * "AutoPlayTrack" extra; -1 means none, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, bound in onStart with the START action or in playTrack with a
     * PLAY intent, and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; the code below still checks
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraw the controls now that the service can be queried; until this point they show
            // the idle state.
            refreshPlayerUi();

            // A session on this list that is already paused shows as such by blinking the time.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconcile the two playlists. If the service holds a non-empty list that matches
            // ours, adopt the service's instance so its current index and state show in the list;
            // if the service holds nothing, hand ours over. A non-empty service list that does not
            // match is left alone. setAutoStart(false) keeps the service from starting playback by
            // itself.
            if (playlist != null && audioService != null) {
                final Playlist serviceCopy = audioService.getPlaylist();
                if (serviceCopy != null && serviceCopy.size() != 0) {
                    if (playlist.matches(serviceCopy)) {
                        playlist = serviceCopy;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCopy);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play track wins over reloadPending; both are cleared here so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Point the service at the shared cache file and merge this screen's own cache file
            // into it before the sync task runs, so the task sees the merged records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio475933_cache.dat");
            // CacheSyncTask reads the activity's fields from its worker thread through the
            // activity reference; onStop cancels it.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio475933.this; cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the time view alternates
        // between visible and invisible; stopBlinking stops the timer and forces the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * and time label and reposts itself only if isPlaying() is still true, so the loop ends by
     * itself on pause or stop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null ||
                    seekBar == null) return;
            final int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means unknown; the bar still receives it and the label falls back
            // to 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    //returns the activity class names array from the parent or top level class
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the local playlist to the service and starts it at the list's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service is on this list, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn so the selected row follows,
            // without starting playback.
            if (isPlayingCurrentPlaylist()) {
                final Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the stored mode as the
            // current one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step saves the mode
            // and toasts its label.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives AudioService's local broadcasts; registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore messages about other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state as an enum constant name, turned back into a
            // PlaybackState with valueOf.
            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing a new track: show its title, switch to the pause button and reset
                    // progress to 0:00 before any position arrives.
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
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration, position and title through refreshPlayerUi, which
                    // also restarts the one-second progress poll.
                    case Playing:
                        refreshPlayerUi();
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
                // Every state change rebinds all rows so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.walid.alshami.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, since TRACK_CHANGED fails the first test; a
                // non-null message replaces the title.
                String errorMessage = intent.getStringExtra(
                        "com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share or display text for one item: the title, then artist, album and genre in
     * parentheses with empty parts left out, then the URL for network items; an untitled item uses
     * just its URL. For example title Song, no artist, album LP and genre Jazz give "Song (LP,
     * Jazz)". The result always passes through the listening_to format string, so a null item
     * yields that format with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasGenre = false;
                if (genre != null && genre.length() > 0) {
                    hasGenre = true;
                }

                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                if (item.isNetworkUrl()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once storage write
     * permission is held. The type and index are parked in the pending fields first, because the
     * permission answer arrives later in onRequestPermissionsResult with the type as request code.
     * With permission already held it sets the sound at once and clears the pending fields.
     */
    private void requestStoragePermissionAndSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, ask through the confirm dialog
            // first; OK then requests the permission, while Cancel, back or any other button drops
            // the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio475933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Permission is already held, so map the request code to the RingtoneManager type and set
        // the sound directly.
        switch (type) {
            case REQUEST_WRITE_PERMISSION:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Finishes a storage permission request: a granted result for codes 1 to 3 sets the parked
     * track as that sound type, while a denial or empty result does nothing. The pending fields
     * are cleared afterwards in every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        switch (reqCode) {
            case REQUEST_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     *
     * @param maxAgeMillisecs the maximum age in milliseconds of the playlist file
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // onRestart passes 86,400,000 ms, which is one day; PlaylistManagerReceiver handles the
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
        Intent i = new Intent(
                "com.dev.app.walid.alshami.Audio475933.PlaylistManager.action.LOAD", null, this, Audio475933_PlaylistManager.class);
        i.putExtra(
                "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475933_playlist.json");
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Fills the track info fields from a live-stream metadata result and shows the TRACK_INFO
     * dialog. The work is posted to handler, which belongs to the thread that constructed the
     * activity, so dialog calls run there whatever thread delivers the result. The task fields are
     * cleared first so a later cancel does not touch a finished task.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    final String property = System.getProperty("line.separator");
                    // No metadata (null or the shared empty instance) leaves just the item title
                    // and no listener statistics.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes under the item title after a blank line;
                        // item Radio and song Tune give Radio, an empty line, then Tune.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property
                                    + property + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics text stacks status, current and unique listeners, peak,
                        // maximum and bitrate on separate lines; status 0 reads as offline and any
                        // other value as online.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + property
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners)
                                + property
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + property
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + property
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    // Live-stream results carry no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO);
                    // Remember a live stream that gave no metadata so the next info request for it
                    // skips the network fetch.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && item.trackType.isLiveStream()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the last one that failed, so a null URL is
     * never fetched.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, refreshes the icon,
     * stores the mode under PLAYLIST_MODE for getShuffleMode and later runs, and toasts a
     * non-empty message; menu callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceCopy;
        if (audioService != null) {
            serviceCopy = audioService.getPlaylist();
        } else {
            serviceCopy = null;
        }
        // The service copy is shuffled on its own only when there is no local playlist or
        // hasSameItems reports a difference; otherwise it keeps its order and only takes the mode.
        if (serviceCopy != null) {
            serviceCopy.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceCopy.hasSameItems(playlist) : true) {
                    serviceCopy.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        // Store the playlist mode for next run
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle icon: SHUFFLE keeps the current drawable in primaryColor, SEQUENTIAL
     * resets to the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = 0;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the icon, saves the
     * mode under REPEAT_MODE and toasts a non-empty message; a missing service or playlist just
     * skips its step.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the same drawable as OFF and
     * differs only by taking primaryColor instead of secondaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons follow the modes stored in preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows a dialog with standard OK and Cancel behavior
     *
     * @param message
     * @param handler
     * @param cancelHandler
     */
    private void showConfirmDialog(String message,
                                   Dialog.OnClickListener handler,
                                   Dialog.OnCancelListener cancelHandler) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // back or an outside touch goes to cancelHandler instead.
        new android.support.v7.app.AlertDialog.Builder(Audio475933.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is on
     * this list. The buttons are looked up lazily because the control bar comes from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * nowPlayingText mirrors the shown title; other code compares it with the no_track string and
     * onSaveInstanceState saves it as StatusText.
     */
    private void setTrackTitle(String title) {
        nowPlayingText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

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
     * Also looks the seek bar up again after onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever the playback state,
     * so paused and stopped sessions on this list still count.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns a string for the given sound type
     *
     * @param type The ringtone type (RingtoneManager.TYPE_*)
     * @return The corresponding string
     * @throws IllegalArgumentException if the type is invalid
     */
    private String getSoundTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a track that is not
     * live and, for ringtones only, a phone radio; the first failure shows a toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int track, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Negative positions are ignored; any other row is started through playTrack.
     */
    @Override
    public void onPlaylistItemClick(int track) {
        if (track < 0) {
            return;
        }

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track locally, then, if the adapter has an item at that row and the service
     * exists, hands the playlist to the service and sends PLAY with the index. Without a service
     * only the local selection changes. An unbound service is bound with the same intent, while a
     * bound one gets an immediate UI refresh.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent i = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", track);
            startService(i);

            trackTitleView = null; // Force the title view to be reloaded
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 19
     * cache), which onContextItemSelected reads back. An invalid position gets no entries.
     */
    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            String trackHeader = item.title;
            menu.setHeaderTitle(trackHeader);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache actions (groups 11 to 19) are offered for a track that can be downloaded and
        // is not live, by the state of its cached copy.
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            // Without a bound cache service the item counts as not cached, so the download entries
            // are offered.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.complete) {
                // On the row of the track that the service is on in this list, Play or Pause and Stop
                // take the place of Play from cache.
                boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                        && item.isSameAs(audioService.getCurrentItem());
                if (onThisTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                } else if (onThisTrack && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play_cached);
                }
                // Restart and Delete cached are offered for every complete copy, next to whichever
                // play, pause or stop entries apply.
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user to open the system page that lets this app change system settings. The type
     * and index stay parked until onActivityResult with code 50 continues into
     * requestStoragePermissionAndSet; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

    }

    /**
     * Before Android M there is no separate grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Handles entries from onCreatePlaylistContextMenu: the item id is the row index and the group
     * id the action; an id of -1 marks an item that did not come from that menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    pendingTrackInfoItem = infoItem;
                    showDialog(GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Sound actions need two grants in turn, write-settings first when missing and
                // then storage; onActivityResult carries the request from the first to the second.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_WRITE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION, index);
                    }
                }
                return true;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                }
                return true;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_WRITE_ALARM_SOUND_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND_PERMISSION, index);
                    }
                }
                return true;
            case 4:
                // Shares the row's text as plain text, or shows a toast when the playlist or item
                // is missing.
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText =
                                    getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppDefaults.getLabel(
                                                this, fallbackAppName));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Download and play: builds a PLAY intent for this row with the playlist id, manager
            // prefix, title and a pending intent that reloads the playlist file, then wraps it in
            // a PendingIntent whose fresh request code from IdGenerator keeps it from matching an
            // earlier one. The cache service receives it as the autoplay intent, by a direct call
            // when bound or in a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        final int downloadRequestId = IdGenerator.next();

                        Playlist playlistCopy = playlist;
                        String trackTitle = trackItem.title;
                        final Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        intent.putExtra(
                                "com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio475933_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.dev.app.walid.alshami.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio475933_PlaylistManager.createLoadIntent(this,
                                "Audio475933_playlist.json");
                        intent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestId, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.url, false, true, pendingIntent);
                        } else {
                            Intent i = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", trackItem.url);
                            i.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                            i.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }
                        // Only this path leaves the switch with break and reaches the analytics
                        // calls at the end; an item that cannot be downloaded returns true below.
                        break;
                    }
                }
                return true;
            // Play from cache and Play both start the row through playTrack.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Download only: queued with the bound service, or sent as a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadNow(audioItem.url);
                        } else {
                            Intent i = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                            i.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound service; without it the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            // Pause and Stop act only if the service is on this list and the row is its current
            // track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent i = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final Intent i = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    }
                }
                return true;
            // Restart rewinds the service to 0 when this row is the current track and resets the
            // cached playback position for the row's URI; a row that is not current only gets the
            // cache reset. The list is redrawn when either happened.
            case 18:
                boolean reloadList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        reloadList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        reloadList = true;
                    }
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly or through a DELETE intent when the service is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent i = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                            startService(i);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Back from the system write-settings page: if writing is now allowed and a request is parked,
     * continue to the storage step; otherwise forget the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, making share an always-shown action or removing it, and keeping
     * refresh only when refreshNeeded is set. A spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Customize menu for share action
        if (showShareAction) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /*
         * If we can refresh the playlist (i.e. the playlist is expandable)
         * then show that menu option
         */
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Check if we need to re-animate the refresh menu item
            if (refreshSpinning) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToSelect = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToSelect = subMenu.findItem(itemId);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu items and passes anything left unhandled to the base class. The shuffle
     * items leave handled false, so they also reach the base class after setting the mode; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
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

            // Share prefers the service's now-playing text with the URL added for network items,
            // then the local current item, then the app label. A network item thus gives the
            // listening_to text, a space and its URL.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleAndDate = audioService.getNowPlayingText();
                    if (titleAndDate != null && titleAndDate.length() > 0 &&
                            !titleAndDate.equals(
                                    getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                titleAndDate);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isNetworkUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppDefaults.getLabel(this, fallbackAppName));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                handled = true;

                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Computes the control tints and applies them. A color of -1 asks for the toolbar theme's
     * accent; if that theme attribute is missing, primaryColor keeps its old value. secondaryColor
     * starts equal to primaryColor and becomes the theme's secondary variant when a toolbar theme
     * exists. Play, pause, prev, next, title and times take primaryColor; the mode icons take
     * secondaryColor until updateShuffleIcon or updateRepeatIcon retints them.
     */
    private void applyToolbarTheme(int secondaryTextColor) {
        /*
         * Without a given color, the color comes from the toolbar theme.
         */
        if (secondaryTextColor == -1) {
            int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId));
                secondaryTextColor = primaryColor;
            }
        } else {
            primaryColor = secondaryTextColor;
        }

        /*
         * For the secondary text color, we might need to convert it to the
         * secondary text color of the theme.
         */
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }

        /*
         * Set up this info on the screen
         */
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar swatch; -1 means no primary color and leaves the control bar
     * background unchanged, while the text color goes on to applyToolbarTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(secondaryTextColor);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex in this
     * activity's own preferences, where refreshList reads it back, plus the playlist's player
     * state name and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to the screen an expandable playlist is refreshed by its saved status: EXPANDED
     * expands again, SAVED reloads the file if it is at most a day old, and any other status does
     * nothing. The ad is refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus s =
                    Audio475933_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With the refresh item present the spinner view goes on now; otherwise the flag waits for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner view, if any, and clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Cancels any metadata fetch and stops the blink timer so their callbacks no longer touch this
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; after that it stops the timer and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Receives the playlist manager's local broadcasts; registered in onStart and unregistered in
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or one matching the old local list, in which case the new list is
                // handed to the service below.
                final boolean reset = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                //We stored the shuffle and repeat mode in the preferences, so get it from there
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theNewPlaylist =
                        Audio475933_PlaylistManager.getCurrentPlaylist();
                // The new list takes the stored modes, is synced with the service, shown, and
                // saved back to the file.
                if (theNewPlaylist != null) {
                    playlist = theNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // As after binding, a session on this list that is paused shows by blinking
                    // the time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load minus the save and the player refresh; the spinner stops whether
                // or not a playlist came back.
                final boolean reset = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                //We stored the shuffle and repeat mode in the preferences, so get it from there
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theNewPlaylist =
                        Audio475933_PlaylistManager.getCurrentPlaylist();
                if (theNewPlaylist != null) {
                    playlist = theNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since PLAYLIST_SAVED fails the first test; of the
                // statuses only ERROR_EXPANDING needs action, which is stopping the spinner.
                final String statusStr = intent.getStringExtra(
                        "com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons and list, restores dialog and
     * refresh state, obtains the playlist in one of three ways, and finally sets ads, volume
     * stream and theme colors. Binding the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475933_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the control layout's root instead of replacing it; a null
            // inflation result hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later callbacks use recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        /*
         * Retrieve the fallback app name if we don't already have it
         */
        if (fallbackAppName == -1) {
            fallbackAppName = AppDefaults.getLabelRes(this);
        }

        // True when track info was shown or being fetched before a restore
        boolean trackInfoPending;
        // Reads back what onSaveInstanceState wrote; the managed dialogs come back through
        // showDialog's restore, and these fields refill them in onPrepareDialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null) {
                setTrackTitle(nowPlayingText);
            }
            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        reloadPending = false;
        // If the manager is already loading or expanding, no new request is sent; a fresh start
        // only works out expandability, and the spinner starts only for an expansion.
        if (Audio475933_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio475933_track_types,
                                R.array.Audio475933_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio475933_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            /*
             * Is the playlist expandable?
             */
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475933_track_types, R.array.Audio475933_track_files);
            // An expandable playlist is loaded from the saved file no older than one day, except
            // that 0 is passed when track info was showing or pending.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                /*
                 * Not expandable, so just populate it
                 */
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                // A fixed list is built straight from the four resource arrays, with the stored
                // modes and the class name as id, and shown at once.
                expander.key =
                        "Audio475933/playlist_906341_532887_475933";
                Playlist.PlaylistBuilder filled = expander.fromResources(this,
                        R.array.Audio475933_track_files,
                        R.array.Audio475933_track_titles,
                        R.array.Audio475933_track_descriptions,
                        R.array.Audio475933_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();

                refreshList();
            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /*
         * Set up our ad
         */
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Preferences holding the shuffle and repeat modes under a fixed file name; separate from the
     * activity-private preferences that hold listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * @return the playlist's repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, defaulting to OFF, goes through valueOf; the fallback chain of local
        // playlist, then service, then OFF applies only when getPrefs returns null.
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode with the PLAYLIST_MODE key and a SEQUENTIAL default.
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the current playlist to Audio475933_playlist.json: the playlist itself is placed in
     * the manager's static slot through setCurrentPlaylist before the SAVE intent goes out, and
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent i = new Intent(
                "com.dev.app.walid.alshami.Audio475933.PlaylistManager.action.SAVE", null, this,
                Audio475933_PlaylistManager.class);
        i.putExtra(
                "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME",
                "Audio475933_playlist.json");
        Audio475933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Hands the new playlist to the service, keeping the service's current
     * track selected in it when the service plays an equal playlist.
     *
     * @param newPlaylist The new playlist to use
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCopy = audioService.getPlaylist();
            if (serviceCopy != null) {
                Playlist.prepare();
                // If the service holds a different instance that does not match, return without
                // touching either list. If it matches, find the service's track in the new list:
                // keep the service copy's index while it still points at the service's current
                // item, else search the new list by item and then by URL. Example: service index 3
                // holds A but the service plays B; B found at index 5 makes 5 current. A track not
                // found leaves the index as it was.
                if (!serviceCopy.isSameInstance((Object) playlist)) {
                    if (!serviceCopy.matches(newPlaylist)) {
                        return;
                    }
                    int track = serviceCopy.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(serviceCopy.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            track = newPlaylist.indexOf(serviceTrack);
                            if (track == -1) {
                                track = newPlaylist.indexOf(serviceTrack.url);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so unless the early return fired the
            // new list becomes the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playlist: creates the adapter on the first call or swaps its playlist, scrolls to
     * the saved listIndex, then handles a pending auto-play or reload once both playlist and
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            // The saved index defaults to 0, the top of the list.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean newPlaylistLoaded;
            // Playback starts only when the service is stopped, or paused on a different playlist;
            // a paused session on this list is left alone. The request is cleared either way, so
            // AutoPlayTrack 2 with the service paused on this list plays nothing and resets
            // autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                newPlaylistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylistLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                reloadPending = false;
            } else if (reloadPending) {
                newPlaylistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylistLoaded)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A template playlist with key, load mode, stored modes and class-name id is
     * placed in the manager's static slot first, and the intent carries the array ids and file
     * name. The spinner starts at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.dev.app.walid.alshami.Audio475933.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio475933_PlaylistManager.class);
        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.key =
                "Audio475933/playlist_906341_532887_475933";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio475933_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475933_track_files);
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475933_track_titles);
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475933_track_descriptions);
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475933_track_types);
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME",
                "Audio475933_playlist.json");
        i.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Update the UI with the refresh button
        startRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info and refresh state that onCreate restores. The scroll offset is written
     * only while the dialog is showing with its view, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        /*
         * Save the refresh state
         */
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", nowPlayingText);
    }

    /**
     * Fills dialogs before each show. TRACK_INFO copies the stored fields into the view, hiding a
     * section's heading, line and text when its value is empty. GETTING_TRACK_INFO starts the
     * fetch for pendingTrackInfoItem, or closes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restoring the scroll offset is posted so it runs after layout;
                                // it only happens when there is a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    // Live streams go through MetadataFetchTask unless their URL already failed,
                    // in which case plain info shows at once.
                    if (trackItem.trackType.isLiveStream()) {
                        /*
                         * Live streams get their info from the stream server,
                         * unless that page already failed before.
                         */
                        if (isNewTrackHtml(trackItem.url)) {
                            pendingTrackInfoItem = trackItem;

                            final MetadataFetchTask dispatcher =
                                    new MetadataFetchTask(new MetadataFetchTask.ItemListener() {
                                        @Override
                                        public void onResult(TrackMetadata trackInfo) {
                                            showTrackInfo(trackItem, trackInfo);
                                        }
                                    });
                            trackInfoTask = dispatcher;
                            dispatcher.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = trackItem;

                    // Shared by the asset and stream tasks: copies the result fields, clears the
                    // task state, then posts the dialog switch to the handler. An empty title
                    // falls back to the item title, and the listener statistics text is always
                    // empty on this path.
                    final TrackInfoListener taskListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) { final String title = info.title, album = info.album,
                                                              artist = info.artist, year = info.year;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO);
                                                trackInfoTitle = title != null && title.length() > 0
                                                        ? title : trackItem.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackItem.description;
                                                trackInfoScrollY = 0;
                                                trackInfoShowing = true;
                                                showDialog(TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    // Assets are read through a file descriptor; with a non-empty playlist folder
                    // the path becomes folder/url, so folder tracks and url a.mp3 give
                    // tracks/a.mp3.
                    if (trackItem.isAsset()) {
                        final AssetInfoTask assetTask =
                                new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackItem.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" +
                                        trackItem.url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends in plain info rather than
                            // leaving the progress dialog up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other track is probed by StreamInfoTask from its URL.
                    final StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{trackItem.url});
                    break;
                }
                // No item to fetch, so the progress dialog just closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the two managed dialogs. TRACK_INFO keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears trackInfoShowing.
     * Cancelling the progress dialog stops the running task and removes the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        }).
                        setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).
                        create();
            case GETTING_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(
                        R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Binds AudioService with the START action unless a bind is already up or requested, binds
     * AudioCacheService, registers each of the three local receivers once, then refreshes the
     * controls, which show the idle state until the audio connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Connect to the audio service
            bindRequested = true;
            final Intent i = new Intent(
                    "com.dev.app.walid.alshami.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's result, so true means a bind is in place even
        // before onServiceConnected runs.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        /*
         * Create a receiver for messages from AudioService if there isn't one
         * already
         */
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        /*
         * Receiver for ringtone message
         */
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /*
         * Receiver for playlist manager messages
         */
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.walid.alshami.Audio475933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Redraws the control bar from the service, looking the seek bar up on every call. Without a
     * service on this list everything returns to the idle state: disabled bar, 0:00 times,
     * no_track title, no blinking. Otherwise the bar takes the track duration as its max, the
     * title is replaced only when unset or still no_track, a position or duration of -1 shows
     * 0:00, and the one-second poll starts if the service is playing.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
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
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                            nowPlayingText == null ||
                            nowPlayingText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it is still on this list, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio475933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; audioCacheService = null; }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null; // Force the text view to be reloaded
        seekBar = null; // Force the seek bar to be reloaded
        stopRefreshAnimation();
    }

    /**
     * Shows the given message in a Toast, reusing the current one if any.
     * If the toast is null, it will be created.
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Background pass that reconciles the cache service's records with the files on disk and with
     * playback. For each tracked item, a complete record whose file is missing, or with caching
     * off, becomes incomplete; a DOWNLOADED but incomplete record becomes complete if its file
     * exists and NONE otherwise. With a service, queued items start when auto-download is on,
     * PLAYING or STREAMING marks on other rows become STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection right after construction; the worker thread reads the
         * activity's fields through it.
         */
        Audio475933 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioCacheService cacheService = activity.audioCacheService;
            final Playlist playlist = activity.playlist;
            if (playlist == null ||
                    cacheService == null) {
                return new Boolean(false);
            }

            boolean changed = false;

            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a service the pass also updates playback marks; without one only the file
            // checks below run.
            if (activity.audioService != null) {

                boolean isCurrentPlaylist =
                        playlist.matches(activity.audioService.getPlaylist());
                // When the service is on another list the current item is AudioItem.empty(), and
                // isCurrentTrack is only acted on together with isCurrentPlaylist.
                AudioItem trackItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) continue;
                    String itemUri = audioItem.url;
                    boolean isCurrentTrack = audioItem.isSameAs(trackItem);
                    if (cacheService.isTracked(itemUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(
                                itemUri);
                        if (cacheItem.complete) {
                            // A file counts as present only with caching enabled, a non-empty file
                            // name and an existing file at the cache path.
                            boolean exists = cachingEnabled &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(cacheService.
                                            getCachePath(cacheItem.fileName))).exists();
                            if (exists == false) {
                                cacheService.setComplete(
                                        itemUri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cachingEnabled &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(cacheService.
                                                getCachePath(cacheItem.fileName))).exists();
                                if (exists) {
                                    cacheService.setComplete(itemUri, true);
                                } else {
                                    cacheService.setStatus(
                                            itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, a queued item that is downloadable and not live
                        // starts downloading now.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() &&
                                    !audioItem.trackType.isLiveStream()) {
                                cacheService.downloadNow(
                                        audioItem.url);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isCurrentTrack)) {
                            // A PLAYING or STREAMING mark on any row other than the service's
                            // current track is out of date and becomes STOPPED.
                            cacheService.setStatus(
                                    itemUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's mark follows the service even when the cache does not
                    // track that item.
                    if (isCurrentPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService.setStatus(
                                        itemUri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                cacheService.setStatus(
                                        itemUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cacheService.setStatus(
                                    itemUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String itemUri = audioItem.url;
                    if (cacheService.isTracked(itemUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(
                                itemUri);
                        if (cacheItem.complete) {
                            boolean exists = cachingEnabled && cacheService !=
                                    null && cacheItem.fileName != null && cacheItem.fileName.length() >
                                    0 && (new File(cacheService.getCachePath(cacheItem.fileName))).exists();
                            if (exists == false) {
                                cacheService.setComplete(itemUri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cachingEnabled && cacheService !=
                                        null && cacheItem.fileName != null && cacheItem.fileName.length() >
                                        0 && (new File(cacheService.getCachePath(cacheItem.fileName))).exists();
                                if (exists) {
                                    cacheService.setComplete(
                                            itemUri, true);
                                } else {
                                    cacheService.setStatus(
                                            itemUri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // Redraw only when something changed and the task was not cancelled.
            boolean refreshNeeded = ((Boolean) result).booleanValue();

            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lower-cases the fixed type label, giving audio_event.
     */
    private static String getEventName() {
        final String activityTypeForAnalytics = "Audio"
                .toLowerCase();
        return activityTypeForAnalytics + "_event";
    }

}
