/*
 * Shows a list of audio tracks and a bar of playback controls that steer a bound AudioService by
 * sending it intents. onCreate builds the playlist from array resources or, for an expandable set
 * of tracks, asks Audio475917_PlaylistManager to load or expand a saved copy, which arrives as a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers the receivers, and onStop unbinds and unregisters them. The long-press menu sets
 * ringtone, notification or alarm sounds after permission checks, shares tracks, opens a track
 * info dialog filled by background tasks and drives cache downloads, whose states CacheSyncTask
 * reconciles with the files on disk.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio activity showing a list of the available audio tracks.
 * Supports playlist save, load and expand.
 */
public class Audio475917 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.PlaylistItemListener,
               PlaylistAdapter.PlaylistContextMenuListener
{
    /**
     * Returns false so the base activity does not treat this list screen as a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Receives the toolbar colors. A primary of -1 leaves the controls bar background as it is and
     * only the accent is applied; applyTheme in turn treats an accent of -1 as a request to read
     * the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1)
        {
            statusColor = primary;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(statusColor);
        }
        applyTheme(accent);
    }

    // -- Private constants --
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids used with showDialog: 2 is the filled track info dialog and 3 the indeterminate
     * progress dialog shown while the info is fetched. onCreateDialog and onPrepareDialog both
     * switch on these two values.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request. It stays apart from 1, 2 and 3, which requestSetSound uses as
     * permission request codes for the three sound types.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;
    // Helper that checks whether the parent activity is reachable
    private static ParentChecker activityHelper = new ParentChecker();

    // -- Private variables --
    // Background color of the music controls
    private int statusColor;
    // Title text shown for the current track
    private String statusText;
    // Bound audio service
    private AudioService audioService;
    // Receiver for broadcasts from the AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // Flag set to true when the AudioCacheService is bound
    private boolean cacheBound;
    // Bound audio cache service
    private AudioCacheService cacheService;
    // Receiver for broadcasts from the SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    // Receiver for broadcasts from the PlaylistManager service
    private PlaylistManagerReceiver playlistReceiver;
    // Local broadcast manager used to register the receivers
    private LocalBroadcastManager broadcastManager;
    // Task for reconciling the cache state
    private Audio475917.CacheSyncTask cacheSyncTask;
    // The view for track info
    private View trackInfoView;
    // Track info dialog scroll position
    int trackInfoScrollY;
    // Track info dialog title
    String trackInfoTitle;
    // Track info dialog album
    String trackInfoAlbum;
    // Track info dialog artist
    String trackInfoArtist;
    // Track info dialog year
    String trackInfoYear;
    // Track info dialog shoutcast status
    String trackInfoShoutcast;
    // Track info dialog description
    String trackInfoDescription;
    // Item whose track info is being fetched
    AudioItem pendingItem;
    // Task for requesting track info
    BlinkTask fetchTask;
    // Last stream url that returned a bad page instead of stream info
    volatile String lastBadHtml;

    // Flag set to true when the playlist can be expanded
    private boolean playlistExpandable;
    // Flag set to true when a track should be played once the playlist is ready
    private boolean pendingRefresh;
    // Screen rotation at creation
    private int lastRotation = -1;
    // Track to autoplay after this activity has finished loading
    private int autoPlayTrack = -1;
    // Set when a non-configuration instance is retained
    private boolean retained;
    // Recycler view with list of files
    protected RecyclerView recyclerView;
    // Layout manager of the recycler view
    protected LinearLayoutManager layoutManager;

    // The refresh menu item
    private MenuItem refreshItem;
    // Flag set to true when the refresh progress should be shown once the menu is ready
    private boolean refreshSpinning;
    // Flag set to true when the refresh action is shown
    private boolean refreshNeeded;
    // Flag set to true while showing the track info dialog
    boolean showingTrackInfo;
    // Current playlist
    private Playlist playlist;
    // Cache session object
    private CacheSession cacheSession;
    // Progress seek bar
    private SeekBar seekBar;
    // Current time text view
    private TextView currentTimeView;
    // Total time text view
    private TextView totalTimeView;
    // Text view showing the track title
    private TextView titleView;
    // Play button
    private ImageButton playButton;
    // Pause button
    private ImageButton pauseButton;
    // Active theme
    int appLabelResId = -1;
    // Request code of the sound the user will select a track for
    private int pendingType = -1;
    // Track that the user will select a sound for
    private int pendingTrack = -1;

    // Type of player used to play tracks
    private PlayerType playerType = PlayerType.STREAM;

    // Reusable toast object
    private Toast toast = null;
    // Color for buttons
    private int accentColor = 0xdfffffff;
    // Color for toggle buttons in the off state
    private int inactiveColor = 0xdfffffff;
    // Flag set to true when the AudioService is bound
    private boolean serviceBound = false;
    // Flag set to true while the AudioService is binding
    private boolean serviceBinding = false;
    // Flag set to true if ringtone setting is enabled
    private boolean ringtoneEnabled = true;
    // Flag set to true if notification sound setting is enabled
    private boolean notificationEnabled = true;
    // Flag set to true if alarm sound setting is enabled
    private boolean alarmEnabled = true;
    // Flag set to true if the share context menu item is enabled
    private boolean shareEnabled = true;
    // Flag set to true if the share menu item is enabled
    private boolean shareMenuEnabled = true;
    // Next visibility of the blinking time text
    private boolean blinkVisible = false;
    // Handler to allow running code on the main (UI) thread
    private final Handler handler = new Handler();

    //region ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs when the AudioService binding completes. It takes the service from the binder,
        // marks it bound, refreshes the controls and then reconciles playlists: if the service
        // already holds a non-empty playlist that matches ours, the activity adopts the service's
        // instance so both work on one object; otherwise it pushes its own playlist to the
        // service. A pending autoplay or refresh request is served last, then the shuffle and
        // repeat icons are redrawn.
        @Override
        public void onServiceConnected(
            ComponentName name,
            IBinder service
        )
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Restore controls on initial start or when coming back to activity
            refreshControls();

            // Blink the time when the service is paused on this playlist
            if (audioService != null && isPlayingPlaylist())
            {
                // Restarts the blinking of the time text so a track paused on this playlist still
                // looks paused after the activity reconnects; the Playing and Stopped states leave
                // the timer alone here.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Sync the playlist used in the audio service with the current playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts like no playlist at all, so the service is
                // given ours instead of ours being replaced by an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Replace the activity's playlist with the service's playlist
                        playlist = servicePlaylist;
                        // After the playlist hand-over the service's start index is reset to 0 and
                        // auto start is turned off; playback here only begins through playTrack
                        // below.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Ensure service uses our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent's AutoPlayTrack extra wins over
                // pendingRefresh. Either request is served once and then cleared so a later
                // reconnect does not replay it; for example AutoPlayTrack 4 plays index 4 and
                // leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh == true)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Update the repeat/shuffle icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only clears the bound flag; audioService keeps its last reference until onDestroy sets
        // it to null, so checks for a null service still see it.
        @Override
        public void onServiceDisconnected(
            ComponentName name
        )
        {
            serviceBound = false;
        }
    };
    //endregion

    //region ServiceConnection for the audio cache
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared cache file, merges the per-activity cache file
        // into it and deletes that file, then starts a CacheSyncTask in the background. The task
        // reads cacheService and playlist from the activity, so it has to start after cacheService
        // is assigned.
        @Override
        public void onServiceConnected(
            ComponentName name,
            IBinder service
        )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio475917_cache.dat");
            // The task receives this activity through its field rather than a constructor
            // argument; the field must be set before execute because doInBackground reads it
            // straight away.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio475917.this; cacheSyncTask.execute();
        }

        // Drops the cache session on disconnect; cacheService itself is only set to null in onStop
        // when the activity unbinds.
        @Override
        public void onServiceDisconnected(
            ComponentName name
        )
        {
            cacheBound = false;
            cacheSession = null;
        }
    };
    //endregion

    // Timer for blinking the time text when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time text between visible and invisible, and blinkVisible holds the
        // state for the next tick, so two ticks bring back the first look. stopBlink forces the
        // text visible again when blinking ends.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update the UI periodically while the track is playing.
    private Runnable progressRunnable;
    {
        // Set in an instance initialiser so the runnable can name its own field when it reposts
        // itself. Each run copies the service position to the seek bar and the time text, then
        // schedules itself again only while the service is playing, so the loop ends by itself on
        // pause or stop.
        progressRunnable = new Runnable() {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means none is known: the text shows 0:00, and the
                        // progress bar clamps the -1 to its minimum.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // The 1000 ms delay makes the time display update about once a second
                            // while the track plays.
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    //--------------------------------------
    // Class names of the parent activities
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource, for the base
        // activity's up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //--------------------------------------
    // Return true if the parent activity is reachable, false otherwise.
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with the string argument as given.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Play the track the user selected in the list
    @Override
    public void onPlaylistItemClick(int index)
    {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is dropped here before
        // playTrack would store it as the playlist's current index.
        if (index < 0) return;
        playTrack(index);
        getBroadcastEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected reads back; for example choosing Share
     * on row 5 yields group 4 with item id 5.
     */
    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int index)
    {
        // For an index outside the playlist nothing is added, not even a header, so the menu stays
        // empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 opens the track info dialog and is offered only when the item itself was
                // found.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its setting flag and a phone radio; hasTelephony
            // returns false only for PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11 to 19) are offered for a track that can be downloaded
            // and is not live, by the state of its cached copy.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
            {
                // Without a bound cache service the values of CacheItem.empty() are read, and the
                // branches below then depend on its state and complete flag.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(selectedItem.url) : CacheItem.empty();
                // A track that is queued or downloading can only have its download cancelled
                // (group 13).
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.complete)
                {
                    // On the row of the track that the service is on in this list, Play or Pause and Stop
                    // take the place of Play from cache.
                    boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                            && selectedItem.isSameAs(audioService.getCurrentItem());
                    if (onThisTrack && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    else if (onThisTrack && audioService.isPaused())
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    else
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_play_cached);
                    }
                    // Restart (18) and Delete cached copy (19) are offered for every track whose
                    // download is complete.
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
                }
                else
                {
                    // A track without a complete cached copy offers Download and play (11) and
                    // Download only (12).
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Sends the EXPAND action to the playlist manager service with the resource array ids, the
     * JSON file name and a save-after-expanding flag, then shows the refresh spinner. The spinner
     * is hidden when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status,
     * or in onStop.
     */
    private void startPlaylistExpand()
    {
        final Intent intent = new Intent(
            "com.dev.app.walid.alshami.Audio475917.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio475917_PlaylistManager.class
        );

        // Hand the playlist manager an empty playlist with the current settings
        {
            // The builder makes a playlist with this activity's key, stored modes and id but no
            // tracks; it is published through the manager's static setCurrentPlaylist before
            // startService so it is in place when the intent is sent.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.key = "Audio475917/playlist_906341_532887_475917";
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            // The id is the activity's class name; the download-and-play action later sends
            // playlist.id to the audio service.
            builder.id = this.getClass().getName();

            Playlist playlist = builder.build();
            Audio475917_PlaylistManager.setCurrentPlaylist(playlist);
        }

        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475917_track_files);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475917_track_titles);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475917_track_descriptions);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475917_track_types);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475917_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu is not built yet this only sets refreshSpinning, and
        // onCreateOptionsMenu starts the spinner once the refresh item exists.
        showRefreshSpinner();
    }

    // Ask the playlist manager to load the saved playlist
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.dev.app.walid.alshami.Audio475917.PlaylistManager.action.LOAD",
            null,
            this,
            Audio475917_PlaylistManager.class
        );
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475917_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Ask the playlist manager to save the current playlist
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.dev.app.walid.alshami.Audio475917.PlaylistManager.action.SAVE",
            null,
            this,
            Audio475917_PlaylistManager.class
        );
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475917_playlist.json");
        Audio475917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on first use or swaps the playlist into the existing one,
     * restores the scroll position stored by savePlaylistState and then serves a pending autoplay
     * or refresh request. Returns at once when there is no RecyclerView.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as the context, as the item click listener and
            // as the context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this, // ContextMenuListener
                playlist,
                R.layout.audio_list_row_audio475917
            );
            recyclerView.setAdapter (adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row stored in onPause, or 0 when nothing was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a track the user already plays or has paused in this list is not interrupted. Example:
        // service paused on this playlist with autoPlayTrack 2 clears the request without playing.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if ( audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingRefresh == true)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if ( audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no request pending the method returns here, leaving pendingRefresh
                // untouched.
                return;
            }

            // Reset flag; the request has been handled
            pendingRefresh = false;
        }
    }

    /**
     * Opens a preferences file with a fixed name holding PLAYLIST_MODE and REPEAT_MODE; the scroll
     * state goes to getPreferences(MODE_PRIVATE), a separate file kept for this activity.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored shuffle mode name with SEQUENTIAL as default. valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant, and since it never
     * returns null the playlist and service fallbacks below run only when getPrefs returned null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE with OFF as default; the fallbacks likewise
     * run only when getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * True when the bound service's playlist matches this activity's by Playlist.matches. The
     * receivers, seeking, prev and next and the play buttons use it to tell this list apart from
     * another one the service may be playing.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.matches(audioServicePlaylist))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the write-settings grant checked by
     * Settings.System.canWrite; on older versions this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; every other phone type counts as a phone, and
     * so does a missing TelephonyManager.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int type = telephonyManager.getPhoneType();
            switch (type)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;

                default:
                    result = true;
                    break;
            }
        }
        // Without a telephony manager, assume telephony exists
        return result;
    }

    // Inflate the menu for the overflow menu button.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Grab refresh menu item
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens: any shuffle
     * mode other than SEQUENTIAL checks shuffle on, and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Name of the analytics event of this activity
    private static String getBroadcastEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resolves the activity title string used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        int titleResId = R.string.Audio475917_activity_title;
        String activityName = getString(titleResId);
        return activityName;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Set the sound (ringtone, notification or alarm) on the selected track,
     * asking for the storage permission first when needed.
     *
     * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound;
     *             also used as the permission request code
     * @param trackIndex Index of the track in the audio track list to use as the specified sound
     */
    private void requestSetSound(
        final int type,
        int trackIndex
    )
    {
        // Store the parameters (in case they're needed later)
        pendingType = type;
        pendingTrack = trackIndex;

        // The storage permission is checked first. When the system asks for a rationale a confirm
        // dialog explains it and requests the permission on OK; otherwise the request goes out at
        // once. In both cases the request code is the sound type, so onRequestPermissionsResult
        // knows which sound to set.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display UI with explanation to user
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which
                        )
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Request the permission
                                    ActivityCompat.requestPermissions(
                                        Audio475917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Clear the variables
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    // Declining clears the pending request; nothing is asked of
                                    // the system.
                                    return; // Stop here
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear the variables
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    }
                );
                return;
            }
            // No rationale needed: the permission is requested directly with type 1, 2 or 3 as
            // request code, and this call returns before anything is set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // We have permission
        switch (type)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear the variables
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Request codes 1, 2 and 3 come from requestSetSound and choose the sound type, while the
     * track is the one stored in pendingTrack before the request. A denied or empty result sets
     * nothing. The pending values are cleared for every request code, including codes passed on to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Used on Android 6.0 and later when canWriteSettings is false. It stores the request,
     * confirms with the user, then opens the system screen that grants write-settings access;
     * onActivityResult with WRITE_SETTINGS_REQUEST_CODE checks again and resumes through
     * requestSetSound.
     */
    private void requestWriteSettings(final int type, int trackIndex)
    {
        // Store the parameters
        pendingType = type;
        pendingTrack = trackIndex;
        // Confirm asking for write permission
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which
                )
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Clear the variables
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * Stops the timer and forces the time text visible, since the last tick may have left it
     * hidden. Both the timer and the time view must exist, otherwise nothing happens.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so callers switch on BUTTON_POSITIVE versus
     * BUTTON_NEGATIVE; the cancel listener covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener);

        alertBuilder.create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist; in
     * every other case the play button shows. When both buttons exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingPlaylist == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingPlaylist == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused so a new message replaces the text already showing instead of queuing
     * another toast; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means reading the accent from the toolbar theme attribute; if the attribute
     * is missing the previous accentColor, first 0xdfffffff, stays. inactiveColor comes from the
     * theme's secondary color and falls back to the accent. The SRC_IN filter keeps each icon's
     * shape and replaces its color.
     */
    private void applyTheme(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeAttr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                Context activeTheme = ThemeUtils.getThemedContext(this, themeAttr);
                this.accentColor = ThemeUtils.getAccentColor(activeTheme);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        inactiveColor = this.accentColor;
        int themeAttr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            Context activeTheme = ThemeUtils.getThemedContext(this, themeAttr);
            inactiveColor = ThemeUtils.getSecondaryColor(activeTheme, this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.accentColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(this.accentColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(this.accentColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows a long toast. On success SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(
        int trackIndex,
        int type
    )
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // Get selected item from list
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null)
                {
                    // A live stream cannot be used as a sound
                    if (selectedItem.trackType.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still set on devices without a phone
                    // radio; only TYPE_RINGTONE is refused there.
                    if (hasTelephony() == false)
                    {
                        // Device not a phone; cannot set ringtone
                        switch (type)
                        {
                            case RingtoneManager.TYPE_RINGTONE:
                            {
                                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the specified ringtone type
     *
     * @param type Either RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or
     *             RingtoneManager.TYPE_ALARM.
     *
     * @return Name of the ringtone type
     */
    private String getRingtoneTypeName(int type)
    {
        String result = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Any other value throws, so callers must pass one of the three RingtoneManager
                // types; setRingtone passes its own type argument.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Marks the track current in the playlist, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. The item is looked up through the adapter, so nothing is sent
     * when no adapter is attached yet or no service is bound; the playlist's current index is
     * moved in any case.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                // Ensure service uses our playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // Play track
                final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clear title view; it is looked up again when needed
                titleView = null;

                // While the service is still unbound the same play intent is reused to bind, and
                // the controls then refresh from onServiceConnected; when already bound they
                // refresh at once.
                if (serviceBound == false)
                {
                    // Reuse the intent to bind to the service
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    // Refresh the controls right away
                    refreshControls();
                }
            }
        }
    }

    /**
     * Show the refresh progress; if the menu item is not ready yet,
     * remember to show it once the menu is created.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            // The action view swaps the refresh icon for the refresh_progress layout, and
            // refreshSpinning is cleared because the spin is now showing.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the action view so the plain refresh icon returns and drops any spin waiting for the
     * menu. Called after expand success or error and in onStop.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    // Refresh the enabled/disabled state of the controls
    // to indicate if the service is playing, paused or stopped.
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is fetched only when no title view or text exists or the
                    // no_track text is showing, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    String positionStr = null;
                    // A position or duration of -1 from the service is shown as 0:00, with the bar
                    // set to 0.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);

                    String durationStr = null;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        durationStr = TimeFormatter.format(duration);
                    }
                    else
                    {
                        durationStr = "0:00";
                    }
                    setTotalTime(durationStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh while this playlist plays, replacing
                // the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser
                    )
                    {
                        // Only drags by the user seek; setProgress calls from this class also
                        // reach this listener with fromUser false and are ignored.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Only seek when the service plays this playlist
                                if (isPlayingPlaylist()) {
                                    // The time text follows the drag even if the service has moved
                                    // to another playlist, but the seek itself is sent only for
                                    // this playlist.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Indicate when playing or not playing
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Indicate when playing or not playing
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stop blinking when not in this mode
                stopBlink();

                // Refresh adapter to update the row states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Save playlist state, including scroll position and
    // current track
    private void savePlaylistState()
    {
        // Stores the first fully visible row, or 0 when the layout manager reports -1, together
        // with the playlist's player state and current index. commit writes synchronously before
        // returning. Runs in onPause and before a manual refresh; refreshAdapter reads listIndex
        // back.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last title even without a title view, so refreshControls and the
        // receivers can compare it with no_track and onSaveInstanceState can save it.
        this.statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time)
    {
        // The view is looked up once and then reused; without a total time view in the layout the
        // text is silently dropped. setCurrentTime below follows the same pattern.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Applies the mode to this activity's playlist, shuffling it for SHUFFLE, then to the
     * service's playlist. The service's list is shuffled on its own only when hasSameItems says it
     * differs from ours, so a list with the same items is left as it is. The mode name is saved
     * under PLAYLIST_MODE, which getShuffleMode reads, and an optional toast confirms.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle the service's list if it differs from ours
                boolean samePlaylist = playlist != null
                    ? serviceList.hasSameItems(playlist)
                    : false;

                if (samePlaylist == false)
                {
                    serviceList.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent color; SEQUENTIAL and any other value reset the
     * drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor; // Inactive toggle
                    break;
                }
                case SHUFFLE:
                {
                    color = accentColor; // Active toggle
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in the accent color; any other value is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); // Inactive toggle
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // Active toggle
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);

                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); // Active toggle
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service directly and on the playlist, updates the icon, stores the name
     * under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //--------------------------------------
    // Handle select menu action by id
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                savePlaylistState();
                startPlaylistExpand();
                getBroadcastEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // Share the track that is playing, or the current track of the playlist
                String trackName = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null)
                    {
                        // The no_track text is never treated as a title to share.
                        if (title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                        {
                            trackName = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        // Only an item whose isNetworkUrl is true gets its URL appended, after a
                        // space when a title is already present.
                        boolean hasUrl = nowPlayingItem.isNetworkUrl();
                        if (hasUrl)
                        {
                            if (trackName.length() > 0)
                            {
                                trackName += " ";
                            }
                            trackName += nowPlayingItem.url;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        // describeTrack returns text already wrapped in the listening_to string.
                        trackName = describeTrack(playlistItem);
                    }
                }

                // With nothing to describe, the shared text falls back to listening_to with the
                // app label from AppDefaults.
                String message = trackName.length() == 0
                    ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId))
                    : trackName;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only reports in a toast that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null
                );
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null
                );
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null
                    );
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null
                    );
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled == false)
        {
            // not handled, do the default
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Routes the control buttons by view id. Play pushes our playlist to the service and plays the
     * playlist's current index; pause and stop send their actions. Prev and next go to the service
     * when it plays this playlist, or else only update the playlist and redraw the rows, so
     * nothing starts playing. The shuffle and repeat indicators step through the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Ensure service uses our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // Without a playlist index 0 is requested.
                    int trackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                    intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getBroadcastEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Let the service play the previous track when it plays this playlist
                if (isPlayingPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The service is on another list here, so only this playlist is updated and
                    // the rows redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Let the service play the next track when it plays this playlist
                if (isPlayingPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SHUFFLE turns to SEQUENTIAL and SEQUENTIAL to SHUFFLE; any other mode is reset
                // to SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SHUFFLE:
                    {
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                        break;
                    }
                    case SEQUENTIAL:
                    {
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                        break;
                    }
                    default:
                    {
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                        break;
                    }
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreatePlaylistContextMenu and the group id the
     * action; an id of -1 or an unknown group goes to the base class. Every handled group returns
     * true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1: // Ringtone
            {
                if (ringtoneEnabled)
                {
                    // Setting a sound first needs write-settings access on Android 6.0 and later,
                    // then the storage permission; requestWriteSettings resumes through
                    // onActivityResult into requestSetSound.
                    if (canWriteSettings())
                    {
                        requestSetSound(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: // Notification
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: // Alarm
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(
                            3,
                            index
                        );
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: // Share
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String message = describeTrack(selectedItem);
                            // An empty description is replaced by listening_to with the app label.
                            if (message.length() == 0)
                            {
                                String appLabel = AppDefaults.getLabel(this, appLabelResId);
                                message = getString(R.string.listening_to, appLabel);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: // Info
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        boolean isSelectedItemLiveStream = selectedItem.trackType.isLiveStream();
                        pendingItem = selectedItem;
                        // pendingItem tells onPrepareDialog which track to fetch; preparing the
                        // progress dialog is what starts the fetch.
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                    {
                        // Download and play: the AudioService play intent carries the track index,
                        // playlist id, manager prefix, the title and a second PendingIntent that
                        // reloads the playlist file, and is itself wrapped in a PendingIntent for
                        // the cache service. Extras do not tell PendingIntents apart, so each gets
                        // a fresh IdGenerator request code to keep an earlier one from being
                        // returned instead.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String trackTitle = trackItem.title;

                        final Intent playIntent = new Intent(
                            "com.dev.app.walid.alshami.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        playIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio475917_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Audio475917_PlaylistManager.createLoadIntent(
                            this,
                            "Audio475917_playlist.json"
                        );
                        // Lets the audio service load the playlist when the download completes
                        playIntent.putExtra(
                            "com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                            )
                        );

                        PendingIntent downloadIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0
                        );
                        if (downloadIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts the service with the URL, the autoplay flag and the
                            // PendingIntent as extras.
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.url, false, true, downloadIntent);
                            }
                            else // Start the service
                            {
                                Intent cacheIntent = new Intent(
                                    "com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", trackItem.url);
                                cacheIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(cacheIntent);
                            }
                            getBroadcastEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            String error = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                        {
                            // Download only: downloadNow on a bound service, or a DOWNLOAD intent
                            // with AUTOPLAY false when unbound.
                            if (cacheService != null)
                            {
                                cacheService.downloadNow(trackItem.url);
                            }
                            else // Start the service
                            {
                                Intent cacheIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", trackItem.url);
                                cacheIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: // Cancel download
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            }
            case 14: // Play
            case 15: // Play
            {
                // Play from cache and Play both go through playTrack, like a tap on the row.
                playTrack(index);
                getBroadcastEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause
            {
                // Pause and Stop act only when the service is on this playlist and the index is
                // valid; the index is not sent, so the service acts on its current track.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: // Stop
            {
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: // Restart
            {
                // On the active playlist the service seeks to 0 and the cached playback position
                // is reset; on another playlist only the cached position is reset. The rows are
                // redrawn only when one of these happened, so their progress shows the change.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index))
                    {
                        // Seek back to the beginning of the track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // Update the list view to show progress change
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete from cache
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        // Deletion goes to a bound cache service directly, or starts the service
                        // with the DELETE action and the track URL.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(selectedItem.url);
                        }
                        else
                        {
                            // Start the service
                            Intent deleteIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Returns true if given URL is different from last bad HTML URL
     *
     * @param url URL to check
     * @return True if given URL is different from last bad HTML URL, false otherwise
     */
    private boolean isDifferentFromLast(String url)
    {
        // Returns false for null or for the URL in lastBadHtml, the last live stream whose
        // metadata came back empty; onPrepareDialog then skips the network fetch and shows the
        // info without status.
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml))
        {
            result = true;
        }
        return result;
    }

    // True if the cached file exists on disk
    private boolean isCachedFileOnDisk(String path)
    {
        // cacheService is copied into a local once, so onStop clearing the field cannot null it
        // between the check and the use; CacheSyncTask calls this from its background thread.
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
            && new File(service.getCachePath(path)).exists();
    }

    /**
     * Builds "title (album, artist, year)" leaving out empty parts, appends a network URL after a
     * space and wraps the result in listening_to. Example: title "T", no album, artist "A", year
     * "Y" gives "T (A, Y)". Without a title only the URL is used; a null item gives listening_to
     * with an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                message = item.title;
                String album = item.album != null ? item.album : "";
                String artist = item.artist != null ? item.artist : "";
                String year = item.year != null ? item.year : "";
                boolean hasMeta = false;
                if (album.length() > 0)
                {
                    hasMeta = true;
                }
                if (artist.length() > 0)
                {
                    hasMeta = true;
                }
                if (year.length() > 0)
                {
                    hasMeta = true;
                }
                if (hasMeta)
                {
                    message += " (";
                    if (album.length() > 0)
                    {
                        message += album;
                        if (artist.length() > 0)
                        {
                            message += ", " + artist;
                        }
                        if (year.length() > 0)
                        {
                            message += ", " + year;
                        }
                    }
                    else
                    {
                        if (artist.length() > 0)
                        {
                            message += artist;
                            if (year.length() > 0)
                            {
                                message += ", " + year;
                            }
                        }
                        else
                        {
                            if (year.length() > 0)
                            {
                                message += year;
                            }
                        }
                    }
                    message += ")";
                }
                if (item.isNetworkUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.url;
                }
            }
            else
            {
                if (item.url != null && item.url.length() > 0)
                {
                    message = item.url;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    // Fill the track info fields from the stream status
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata status)
    {
        String shoutcast;
        // The check compares by identity with TrackMetadata.empty(), and a null status is handled
        // the same way.
        if (status != null && status != TrackMetadata.empty())
        {
            String property = System.getProperty("line.separator");
            // With metadata the title becomes the track title, a blank line and the stream's song
            // title; the status block lists online or offline, current and unique listeners, peak
            // and maximum listeners and bitrate, one per line with the platform line separator.
            // Artist, album and year are blanked below, so onPrepareDialog hides those rows for
            // streams.
            trackInfoTitle = status.getSongTitle().length() > 0
                ? item.title + property + property + status.getSongTitle()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString(status.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                .append(getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners)).append(property)
                .append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(property)
                .append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(property)
                .append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Show the track info dialog of a stream
    void showStreamTrackInfo(final AudioItem item, final TrackMetadata status)
    {
        // Called from the metadata task's callback. The fetch state is cleared first, and the
        // dialog work is posted to the handler, created with this activity on the main thread, so
        // it runs there. An empty result stores the URL in lastBadHtml so the next request for it
        // skips the fetch.
        fetchTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillStreamTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    if ((status == null || status == TrackMetadata.empty()) && isDifferentFromLast(item.url))
                    {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Sync the audio service's playlist with the given playlist
    private void syncServicePlaylist(Playlist newList)
    {
        // Gives the service a newly loaded or expanded playlist while keeping its place. Both
        // callers have already set the playlist field to newList, so when the service holds that
        // same object only the state and the list are handed over. Otherwise a non-matching
        // service list leaves everything unchanged, and a matching one has its current track
        // carried into newList.
        if (audioService != null && newList != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.prepare();
                if (!oldList.isSameInstance((Object) playlist))
                {
                    if (!oldList.matches(newList))
                    {
                        return;
                    }
                    int trackIndex = oldList.getCurrentIndex();
                    // Example: the old list's index 2 no longer holds the service's current item
                    // Y, so Y is looked up in newList by item and then by URL; found at 5,
                    // newList's current index becomes 5, and if not found the index stays -1 and
                    // is not set.
                    if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newList.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex))
                    {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Pick up the current playback state from the audio service
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean hasPermission = false;
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                hasPermission = canWriteSettings();
                if (hasPermission)
                {
                    if (pendingType != -1 && pendingTrack != -1)
                    {
                        requestSetSound(pendingType, pendingTrack);
                    }
                }
                else
                {
                    // Clear the variables
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons to onClick, sets up the list, restores dialog
        // and refresh state and then gets a playlist. When the manager service is idle, an
        // expandable set of tracks is loaded from the saved file while a fixed set is built from
        // resources at once; when the manager is busy this activity waits for its broadcast. It
        // ends by reading the display rotation and applying the theme.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title for the action bar
        setToolbarTitle(R.string.Audio475917_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id the inflated root keeps the id from its own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which lets RecyclerView skip a full
        // layout pass on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
        {
            // The app label resource is resolved once and then used for share texts.
            appLabelResId = AppDefaults.getLabelRes(this);
        }

        // Set when track info was being fetched before the activity was recreated
        boolean restoringTrackInfo = false;
        // Reads back what onSaveInstanceState wrote, with the same keys. A saved pendingItem means
        // a fetch was under way, and the restored progress dialog restarts it through
        // onPrepareDialog.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The launch intent may name a track to start playing; -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.pendingRefresh = false;

        // Wait for PlaylistManager service to finish
        if (Audio475917_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio475917_track_types,
                R.array.Audio475917_track_files
            );
            if (playlistExpandable == true)
            {
                this.refreshNeeded = true;
                // Load the saved playlist; accept it up to a day old unless track info is being shown
                long updateIntervalMs = (showingTrackInfo || restoringTrackInfo ?
                    0 : 24 * 60 * 60 * 1000);

                startPlaylistLoad(updateIntervalMs);
            }
            else
            {
                // Create local playlist using default resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same key as in startPlaylistExpand identifies this playlist.
                builder.key = "Audio475917/playlist_906341_532887_475917";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this
                    , R.array.Audio475917_track_files
                    , R.array.Audio475917_track_titles
                    , R.array.Audio475917_track_descriptions
                    , R.array.Audio475917_track_types
                );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Build recycler view
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On first creation while the manager is busy, expandability is computed here and
                // the refresh action follows it; after recreation the saved flags are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio475917_track_types,
                    R.array.Audio475917_track_files
                );
            }
            // An expand already running shows the spinner again.
            if (Audio475917_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats it.
        AdManager.loadBanner(this, adLayout);

        // Remember the screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // -1 makes applyTheme take the accent from the toolbar theme; onToolbarSwatchReady may
        // apply another one later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog inflates audio_track_info and keeps it in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach it; OK or cancel clears
        // showingTrackInfo. Cancelling the progress dialog stops the running fetch and forgets the
        // pending item.
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (fetchTask != null)
                        {
                            // cancel(true) also interrupts the background work, and removeDialog
                            // drops the managed dialog so it is built again next time.
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each show. The info dialog gets its title, or track_has_no_title, and each
        // of artist, album, year, status and description shows with its heading and divider only
        // when non-empty. For the progress dialog it starts the fetch suited to the pending item:
        // metadata for live streams, asset metadata for assets, stream info for other URLs.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // The fields are filled only while showingTrackInfo is set, which each path that shows
            // the dialog sets first.
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the saved offset fits the content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                // Live streams fetch metadata only for a URL that did not come back empty last
                // time; a repeat shows the info at once with empty metadata.
                if (item.trackType.isLiveStream())
                {
                    if (isDifferentFromLast(item.url))
                    {
                        this.pendingItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.ItemListener()
                        {
                            @Override
                            public void onResult(TrackMetadata status)
                            {
                                showStreamTrackInfo(item, status);
                            }
                        });
                        fetchTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showStreamTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                // One callback serves both asset and URL fetches: it clears the fetch state,
                // removes the progress dialog, prefers a non-empty fetched title over the item's
                // and shows the info dialog.
                TrackInfoListener callback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo metadata)
                    {
                        fetchTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
                            ? metadata.title
                            : item.title;
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    fetchTask = assetTask;
                    try
                    {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when it is set. Example: folder
                        // "audio" and url "t1.mp3" open "audio/t1.mp3"; a null or empty folder
                        // opens the url as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the info dialog still shows the title and
                        // description, without metadata.
                        e.printStackTrace();
                        fetchTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            // Show what is known about the track without its metadata
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask fileTask = new StreamInfoTask(callback);
                fetchTask = fileTask;
                fileTask.execute(new String[]{item.url});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on a later turn of the main thread instead of inside this callback.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position and current track each time the activity leaves the foreground.
        savePlaylistState();

        this.retained = false;
    }

    @Override
    protected void onDestroy()
    {
        // Stop the fetch task so it won't update a removed dialog
        if (this.fetchTask != null)
        {
            this.fetchTask.cancel(true);
            this.fetchTask = null;
        }
        // Besides stopping the fetch, the pending item and service reference are dropped and the
        // blink timer is stopped, so no tick touches views after destruction.
        this.pendingItem = null;
        this.audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning from the background with an expandable list, the manager status picks the
        // action: EXPANDED expands again and SAVED reloads a file at most a day (86,400,000 ms)
        // old; other statuses do nothing beyond refreshing the banner.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio475917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist if it is at most a day old
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is being recreated for a configuration change, and cleared again
        // in onPause.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys must match those read in onCreate. The dialog's scroll offset is saved only
        // while it is showing; otherwise no TrackInfoScrollY is written and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    // Bind to the service and register the receivers every time the activity starts
    @Override
    protected void onStart()
    {
        // Binds the audio service unless it is bound or a bind is under way, binds the cache
        // service, registers each of the three local receivers once and refreshes the controls;
        // onStop reverses each step.
        super.onStart();

        // Read again on each start so a changed preference takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService to control the audio
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;
            final Intent intent = new Intent(
                "com.dev.app.walid.alshami.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound first holds the result of bindService and is set true again in
        // onServiceConnected.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Handles broadcasts sent by the AudioService
        if (audioServiceReceiver == null)
        {
            final IntentFilter statusIntentFilter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");

            statusIntentFilter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Register for the SetRingtoneService to broadcast its status
        if (ringtoneReceiver == null)
        {
            final IntentFilter statusIntentFilter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");

            statusIntentFilter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        // Handles broadcasts sent by the PlaylistManager
        if (playlistReceiver == null)
        {
            final IntentFilter statusIntentFilter = new IntentFilter("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }
        // Configure controls as appropriate
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is saving or expanding, cancels the
        // cache sync, unbinds both services, unregisters the receivers and drops cached views, so
        // broadcasts and binder callbacks stop reaching the stopped activity.
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (this.playlistExpandable && Audio475917_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            this.savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // A bind still under way is unbound as well, which stops a late connection from
            // arriving after onStop.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // titleView and seekBar are cleared so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout through the base class's no-argument hook.
        setContentView(R.layout.audio_main);
    }

    //region Inner type definitions
    // Handle broadcast messages from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Updates the controls from the service's local broadcasts and ignores all of them
            // while the service is on another playlist. On STATE_CHANGED, stopped resets time and
            // title, preparing shows the new title, playing refreshes the controls and paused
            // starts blinking, then the rows are redrawn. POSITION_CHANGED moves bar and time,
            // NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows its message as the title.
            String action = intent.getAction();

            // Ignore broadcasts while the service plays another playlist
            if (isPlayingPlaylist() == false)
            {
                return;
            }

            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action))
            {
                String serviceState = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                int playerType = intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
                switch (state)
                {
                    case Stopped:
                    {
                        // Reset display to 0/start
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Indicate when playing or not playing
                        updatePlayPauseButtons(false);

                        // Stop blinking when user stops the track
                        stopBlink();

                        // Clear the title when no track is playing
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            // The title is emptied only when something other than no_track is
                            // showing.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking when user starts next track
                        stopBlink();

                        // Reset display to 0/start
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Enable seek bar, buttons, update current time
                        refreshControls();

                        updatePlayPauseButtons(true);

                        // Stop blinking when playing
                        stopBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Blink the time marker while paused
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Update track row icons visibility
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track, while a stopped service clears a real title
                // instead of showing the new text.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (
                    audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    (
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false
                    )
                    )
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.dev.app.walid.alshami.broadcast.ERROR".equals(action))
            {
                String errorString = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (errorString != null)
                {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    // Handle broadcast messages from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the
            // stored modes, sync the service and rebuild the list; LOADED also saves, refreshes
            // the controls and resumes blinking when paused, while EXPANDED hides the spinner.
            // NOT_LOADED starts an expand instead, and an ERROR_EXPANDING status hides the
            // spinner.
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service when it has none or plays ours
                boolean servicePlaying = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    // servicePlaying is computed before playlist is replaced, so it compares the
                    // service's list with the old playlist; a service with no playlist counts as
                    // well.
                    servicePlaying = (p == null || p.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio475917_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the new items
                    refreshAdapter();

                    // Restore shuffle/repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is saved back with the current modes applied.
                    savePlaylist();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Set the title and times
                    refreshControls();

                    // Blink the time when the service is paused on this playlist
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service when it has none or plays ours
                boolean servicePlaying = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    servicePlaying = (p == null || p.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio475917_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the new items
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.dev.app.walid.alshami.Audio475917.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorString = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (errorString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Handle broadcast messages from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    // Reconciles the cache state of the playlist's tracks with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by the cache connection before execute; the task reaches the services and
         * playlist only through this reference.
         */
        Audio475917 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks the playlist in the background and corrects cached states. A complete entry
            // whose file is gone, or with caching off, loses its complete flag; a DOWNLOADED entry
            // becomes complete if its file exists and caching is on, else NONE. With the audio
            // service present it also starts queued downloads when auto download is on, sets
            // PLAYING or STREAMING entries the player left to STOPPED, and mirrors the player onto
            // its current track.
            boolean changed = false;
            final AudioCacheService cacheService = activity.cacheService;
            final Playlist playlist = activity.playlist;
            if (playlist != null && cacheService != null)
            {
                // Get cache settings
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean downloadMode = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isActiveList = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isActiveList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int playlistCount = playlist.size();
                    // isCancelled is checked on every turn, so the cancel in onStop ends the walk
                    // between two tracks.
                    for (int trackIndex=0; trackIndex < playlistCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem listItem = playlist.getItem(trackIndex);
                        if (listItem == null)
                        {
                            continue;
                        }
                        String url = listItem.url;
                        boolean isSameTrack = listItem.isSameAs(serviceItem);

                        if (cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.complete)
                            {
                                if (!(keepCache && activity.isCachedFileOnDisk(cacheItem.fileName)))
                                {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepCache && activity.isCachedFileOnDisk(cacheItem.fileName))
                                {
                                    cacheService.setComplete(url, true);
                                }
                                else
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the entry read before the changes above, so an
                            // entry changed in this turn is still judged by its old state.
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadMode && state == CacheItem.CacheState.QUEUED)
                            {
                                if (listItem.isDownloadable() && listItem.trackType.isLiveStream() == false)
                                {
                                    cacheService.downloadNow(listItem.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (!isActiveList || !isSameTrack))
                            {
                                // Reset the state of tracks the player no longer plays
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirror the player state on the playing track
                        if (isActiveList && isSameTrack)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                // A stopped player leaves the current track's state as it is; only
                                // playing (STREAMING or PLAYING) and PAUSED are mirrored.
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setStatus(url, playState);
                            changed = true;
                        }
                    }
                } // Service not active
                else
                {
                    int playlistCount = playlist.size();
                    // With no audio service only the cache flags are corrected; play states are
                    // not touched.
                    for (int trackIndex=0; trackIndex < playlistCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem listItem = playlist.getItem(trackIndex);
                        if (listItem == null)
                        {
                            continue;
                        }
                        String url = listItem.url;

                        if (cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.complete)
                            {
                                if (keepCache && activity.isCachedFileOnDisk(cacheItem.fileName))
                                {
                                    continue;
                                }
                                cacheService.setComplete(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (keepCache && activity.isCachedFileOnDisk(cacheItem.fileName))
                                {
                                    cacheService.setComplete(url, true);
                                }
                                else
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread and redraws the rows only when the walk changed something
            // and was not cancelled.
            Boolean resultBoolean = (Boolean) result;

            if (isCancelled() == false && resultBoolean && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
