package com.dev.app.walid.alshami;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio475919 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the primary swatch color once onToolbarSwatchReady receives one other than -1; it is
     * then painted behind the music_controls strip.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a now-playing title may overwrite or
     * clear it, and it survives recreation under the "StatusText" bundle key.
     */
    private String statusText;
    /**
     * Set when the playback connection comes up and cleared only in onDestroy, so it can outlive a
     * disconnect; every use checks it for null first. Most UI updates also require
     * isPlayingPlaylist, meaning the service is on this activity's list.
     */
    private AudioService playbackService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * at most one registration is live at a time; the ringtone and playlist receivers follow the
     * same rule.
     */
    private AudioServiceReceiver playbackReceiver;
    /**
     * Holds the result of bindService for the cache service, so a failed bind leaves it false and
     * the next onStart tries again; it is also cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Valid only between the cache connection and onStop; callers that find it null fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister every receiver through it,
     * so both depend on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task starts each time the cache service connects and is cancelled in onStop, so no
     * scan outlives the binding that fed it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved on recreation and applied by a posted
     * scrollTo once the dialog is laid out; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * These info fields are the text of the track info dialog: showTrackInfo writes them,
     * onPrepareDialog reads them and hides any section whose text is null or empty, and the bundle
     * carries them across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. Set by the track info
     * context entry, cleared when a result arrives or the fetch is cancelled, and saved as
     * "GettingTrackInfo" so a recreated activity treats the info dialog as still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelling progress dialog 3 or destroying the activity cancels it,
     * and showTrackInfo clears it when a result arrives.
     */
    BlinkTask pendingTask;
    /**
     * URL of the last live stream that answered with no metadata. hasChangedUrl compares against
     * it, so asking again for the same stream skips the network fetch and shows the info straight
     * away. Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastUrl;
    /**
     * True when Playlist.isExpandable accepts the track arrays; the list is then loaded or
     * expanded by the playlist manager service, saved in onStop and reloaded in onRestart instead
     * of being built from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the list and the service exist; onCreate sets it false,
     * and it is cleared again after each use.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set when the framework asks to retain a non-configuration instance and reset in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu, or null before the menu exists or when no refresh is
     * offered; the spinner is shown by giving this item an action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later; it is also carried in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and a restored true value makes the list reload in onCreate use a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen, null until built or loaded. When the playback service already holds a
     * matching list, this field is switched to the service's own instance so both share one object
     * and one current index.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppDefaults for the label resource; the share actions fall back to
     * listening_to plus this label when no track text exists.
     */
    int appLabelResId = -1;
    /**
     * Type of the sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm),
     * paired with its playlist index in the next field; -1 means none. Both are set before any
     * permission dialog, read when the result comes back, and reset after every outcome, including
     * refusal and cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused; showToast replaces its text and shows it again rather than making
     * a new one per message.
     */
    private Toast toast = null;
    /**
     * Both colors start from the same fixed value until applyColors derives them from the theme or
     * the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only while the playback connection is up; bindRequested is true from
     * the bindService call until onStop. Checking both keeps onStart and playTrack from binding a
     * second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags choose which context-menu entries are offered and whether their actions run;
     * shareVisible decides whether the share entry stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the label.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the thread that creates the activity; dialog changes requested from fetch callbacks
     * are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or refreshList first finds both the list and the
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, stores the service, refreshes the controls and reconciles this activity's list
     * with the one the service holds, then runs any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The cast expects the in-process ServiceBinder; the service instance is taken from
            // its serviceReference.
            playbackService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and buttons reflect the service before
            // the list hand-over below.
            refreshPlaybackUi();
            // A service already paused on this list restarts the blinking time label, just as the
            // Paused broadcast does.
            if (playbackService != null && isPlayingPlaylist()
                    && playbackService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                blinkHelper.start();
            }
            // Three cases: a missing or empty service list gets the activity's list; a matching
            // one is adopted by the activity, which also updates the adapter; a different one is
            // left in place here, and only a pending auto play below can replace it.
            if (playlist != null && playbackService != null) {
                final Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As at every hand-over in this class, startIndex goes back to 0 and auto
                        // start is turned off before anything is played.
                        playbackService.startIndex = 0;
                        playbackService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.startIndex = 0;
                    playbackService.setAutoStart(false);
                }
                // An explicit track wins over plain auto play; for example AutoPlayTrack 3 plays
                // index 3 and clears both flags, so neither fires again when refreshList runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // The icons follow the saved preferences, not the service, so they agree with the
            // checked menu entries.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; playbackService keeps its last reference, and later calls
            // keep guarding with null checks and isPlayingPlaylist.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file, passes it the
     * activity-specific file for mergeAndDelete, and starts a CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio475919_cache.dat");
            // The activity reference is set before execute because doInBackground reads the list
            // and both services from it.
            cacheTask = new CacheRefreshTask(); cacheTask.activity = Audio475919.this; cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Nulls cacheSession; cacheService itself is nulled in onStop.
            cacheSession = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            // Each tick flips the label: blinkOn true shows it, false hides it, then the flag
            // toggles, so two ticks make one blink. INVISIBLE rather than GONE keeps the
            // surrounding layout from shifting.
            if (blinkOn) {
                currentTimeView.setVisibility(0);
            } else {
                currentTimeView.setVisibility(4);
            }
            blinkOn = !blinkOn;
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service plays. It reschedules
     * itself only while isPlaying is true, and stops as soon as the service or seek bar is null,
     * which onStop arranges by nulling the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = playbackService.getCurrentPosition();
            // -1 means the service has no position; the label then shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (playbackService.isPlaying()) {
                seekBar.postDelayed(Audio475919.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item as "title (artist, album, year)" with missing parts skipped,
     * wrapped in the listening_to string. Example: title "Song", artist "A", no album, year "2000"
     * gives "Song (A, 2000)". For a network URL the URL is appended after a space and the result
     * returned early; with no title the URL alone is used, and a null item gives listening_to with
     * an empty argument.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String label = "";
        String trackText;
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one detail exists; title "Song" with
                // nothing else stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        if (hasAlbum) {
                            details = withArtist + ", " + album;
                        } else {
                            details = withArtist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    trackText = details + ")";
                } else {
                    trackText = title;
                }
                // The URL suffix is reached only when the item has a title; an untitled item uses
                // its URL as the whole text instead.
                if (audioItem.isNetworkUrl()) {
                    if (trackText.length() > 0) {
                        label = " ";
                    }
                    final String textWithUrl = trackText + label + audioItem.url;
                    label = getString(R.string.listening_to, textWithUrl);
                    return label;
                }
            } else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.url;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }
        label = getString(R.string.listening_to, trackText);
        return label;
    }

    /**
     * Maps request types to sound types (1 to 1, 2 to 2, 3 to 4) once storage write permission is
     * held. Example: requestType 3 with the permission granted calls setSound(index, 4) for an
     * alarm and clears both pending fields. Otherwise it explains and asks through a dialog, or
     * asks straight away; either way the requestType becomes the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(final int requestType, final int itemIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestType) {
                case 1: {
                    this.setSound(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.setSound(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.setSound(itemIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; only the
                    // positive button keeps the pending fields for the permission result.
                    switch (which) {
                        case -2: {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                        case -1: {
                            ActivityCompat.requestPermissions(Audio475919.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                            return;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            });
        }
        else {
            // The pending fields stay set until onRequestPermissionsResult consumes and clears
            // them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 86400000 ms, which is 24 hours, or 0 while track info is on screen.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dev.app.walid.alshami.Audio475919.PlaylistManager.action.LOAD", null, this, Audio475919_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475919_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called with a fetch result; clears the pending fetch at once, then posts the dialog work
     * through the handler. The posted step removes progress dialog 3, fills the info fields and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String infoShoutcast;
                    // A result counts as metadata only when it is non-null and not the
                    // TrackMetadata.empty() instance, compared by reference.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a stream song title, the dialog title becomes the item title, a
                        // blank line, then the song title; otherwise it is the item title alone.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            infoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            infoTitle = audioItem.title;
                        }
                        // The stream section lists status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        infoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    }
                    Audio475919.this.infoShoutcast = infoShoutcast;
                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden for fetched info.
                    Audio475919.this.infoArtist = "";
                    Audio475919.this.infoAlbum = "";
                    Audio475919.this.infoYear = "";
                    Audio475919.this.infoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no metadata records its URL, so hasChangedUrl
                    // answers false for the next request on the same stream and the fetch is
                    // skipped.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && audioItem.trackType.isLiveStream()) {
                        lastUrl = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable in the active color, while
     * SEQUENTIAL and any other mode restore the plain shuffle drawable in the inactive color. Does
     * nothing when the view is absent.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = this.activeColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the icon, saves
     * it under "PLAYLIST_MODE" and shows the message if it is non-empty; menu callers pass null,
     * so no toast appears.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.playbackService != null) {
            servicePlaylist = this.playbackService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when it is a different object from the activity's;
            // when both fields hold the same instance, the shuffle above already reordered it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint: ONE_TRACK uses the repeat-one drawable, OFF
     * and ALL_TRACKS the plain one; OFF gets the inactive color and the two repeating modes end
     * with the active color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the list, updates the icon and saves it under
     * "REPEAT_MODE"; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.playbackService != null) {
            this.playbackService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back press and outside taps, which reach neither button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause; pause appears only when the service is playing this
     * activity's list. Buttons are looked up lazily and skipped if the layout has none. Example:
     * the service playing another list gives showPause false, so play is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise tests whether a
     * file exists at the cache service's path for that name. CacheRefreshTask calls it off the
     * main thread.
     */
    private boolean isCachedFileAvailable(final String path) {
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null URL; true when it differs from lastUrl, including while lastUrl is still
     * null.
     */
    private boolean hasChangedUrl(final String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * Stores the pending request, then asks the user to allow system settings changes. Confirming
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks; declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the service the loaded playlist, keeping the track it is currently on selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.playbackService == null || newPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = this.playbackService.getPlaylist();
        if (servicePlaylist != null) {
            // Prepares Playlist before the instance and match checks below.
            Playlist.prepare();
            // If the service already holds the activity's current instance, the index search is
            // skipped and only the player state is copied.
            if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                // A service on an unrelated list keeps it; the new list is not handed over at all.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's index is trusted only while its item equals the service's current
                // item; otherwise the current item is looked up in the new list, first as an item,
                // then by URL. Example: service index 4 points at a different item, the current
                // item is found at 6 in the new list, so 6 becomes the new list's index.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playbackService.getCurrentItem())) {
                    final AudioItem currentTrack = this.playbackService.getCurrentItem();
                    if (currentTrack != null) {
                        index = newPlaylist.indexOf(currentTrack);
                        if (index == -1) {
                            index = newPlaylist.indexOf(currentTrack.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = this.playbackService.getPlaybackState();
        }
        // Reached when the service had no list, shared the activity's instance, or held a matching
        // list; startIndex is reset as elsewhere.
        this.playbackService.setPlaylist(newPlaylist);
        this.playbackService.startIndex = 0;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * A color of -1 means none was given: the accent of the toolbar_theme is used, or activeColor
     * stays as it was if that attribute is missing. The inactive color is derived from the active
     * one through the toolbar theme's secondary color, else equals it. Transport buttons and time
     * labels take the active color; shuffle and repeat take the inactive one until their update
     * methods retint them by mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            final int accentThemeRes = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (accentThemeRes != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeRes));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeRes = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.activeColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * itemIndex is a playlist index and soundType a sound type of 1, 2 or 4. Checks run in order: storage
     * mounted, playlist present, valid item, not live, telephony for ringtones.
     */
    private void setSound(final int itemIndex, final int soundType) {
        // "mounted" is Environment.MEDIA_MOUNTED; any other storage state stops here with a toast
        // naming the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
            item = this.playlist.getItem(itemIndex);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need voice telephony; notification and alarm sounds are still allowed on
        // devices without it.
        if (!this.hasVoiceTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the list's asset folder and the sound type go to SetRingtoneService, which
        // reports through the RINGTONE_SET or ERROR broadcasts registered in onStart.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * Looks the view up once and caches it; does nothing if the layout lacks it.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track current in the list, hands the list to the service and sends a play intent
     * with its index. The index change happens even when the adapter has no item or the service is
     * missing, in which case nothing plays. If not yet bound, it binds with the same intent and
     * the UI refresh waits for onServiceConnected.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem == null || this.playbackService == null) {
            return;
        }
        this.playbackService.setPlaylist(this.playlist);
        this.playbackService.startIndex = 0;
        this.playbackService.setAutoStart(false);
        final Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
        intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackIndex);
        // startService keeps the service running after this activity unbinds; binding alone would
        // not.
        this.startService(intent);
        // Nulling the cached title view makes refreshPlaybackUi fetch the now-playing text again.
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.bindRequested = true;
            // Flag 1 is Context.BIND_AUTO_CREATE.
            this.bindService(intent, this.playbackConnection, 1);
        }
        else {
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid; anything else throws IllegalArgumentException, so request type 3
     * must be turned into 4 before reaching here.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * The text is kept in statusText even when no title view exists, so later comparisons and the
     * bundle still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the manager's current list to an empty shell carrying the key, the saved modes and the
     * activity class name as id, then asks the manager service to expand it from the four resource
     * arrays and save the result. The spinner runs until a PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.walid.alshami.Audio475919.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio475919_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio475919/playlist_906341_532887_475919";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio475919_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475919_track_files);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475919_track_titles);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475919_track_descriptions);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475919_track_types);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475919_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its list after that, then scrolls to
     * the row saved by savePlaybackState. Pending auto play runs only when both the list and the
     * service exist, and only if the service is stopped or paused on another list, so playback
     * running or paused on this list is left alone. Both flags are cleared even when nothing
     * starts.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio475919);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's own private file, separate from the shared file
        // that holds the modes.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.playbackService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean matches = this.playlist.matches(this.playbackService.getPlaylist());
            if (this.playbackService.isStopped() || (this.playbackService.isPaused() && !matches)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.autoPlayOnLoad = false;
            return;
        }
        if (!this.autoPlayOnLoad) {
            return;
        }
        final boolean sameList = this.playlist.matches(this.playbackService.getPlaylist());
        if (this.playbackService.isStopped() || (this.playbackService.isPaused() && !sameList)) {
            this.playTrack(0);
        }
        this.autoPlayOnLoad = false;
    }

    /**
     * The modes live in one named file, so every activity reading that name sees the same shuffle
     * and repeat setting.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode, OFF if none was saved. The fallbacks to the list, the service
     * and OFF run only when getPrefs returns null. A saved string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.playbackService != null) {
                repeatMode = this.playbackService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL under the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.playbackService != null) {
                shuffleMode = this.playbackService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index. Nothing is saved before the layout manager exists. refreshList
     * scrolls back to the saved row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate used by the seek bar, buttons and broadcasts: true only with a bound service and a
     * list that matches the service's list.
     */
    private boolean isPlayingPlaylist() {
        return this.playbackService != null && this.playlist != null && this.playlist.matches(this.playbackService.getPlaylist());
    }

    /**
     * Below API 23 no such permission exists, so it is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having
     * telephony.
     */
    private boolean hasVoiceTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows the refresh_progress layout as the refresh item's action view, or defers the request
     * until the menu is created.
     */
    private void startRefreshSpinner() {
        boolean startProgressWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // The menu item is not there yet; start once the options menu is created.
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Removing the action view restores the normal refresh icon; a deferred request is dropped
     * too.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop nulls it. When the service is on
     * this list it enables seeking, sets the maximum to the duration, updates the title if none is
     * shown, fills both time labels and restarts the once-a-second updater while playing.
     * Otherwise it disables and zeroes the bar, shows "0:00" in both labels and the no_track
     * title, stops the blink and redraws the rows. recyclerView must already exist, which onCreate
     * ensures.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.playbackService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.playbackService.hasTrack()) {
                this.seekBar.setMax(this.playbackService.getDuration());
                // The title is replaced only when no real title is showing: no cached view, no
                // text yet, or the no_track placeholder.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.playbackService.getNowPlayingText());
                }
                final int position = this.playbackService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                final int duration = this.playbackService.getDuration();
                String durationText;
                // A duration of -1 shows "0:00".
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                }
                else {
                    durationText = "0:00";
                }
                this.setTotalTimeText(durationText);
                if (this.playbackService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // User drags move the service only while it is still on this list; the time label
            // follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio475919.this.playbackService != null) {
                        if (Audio475919.this.isPlayingPlaylist()) {
                            Audio475919.this.playbackService.seekTo(progress);
                        }
                        Audio475919.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.playbackService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        // Redrawing on the idle path lets every row drop any playing mark.
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current list to the manager through its static slot and then starts the SAVE
     * action; the manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.walid.alshami.Audio475919.PlaylistManager.action.SAVE", null, this, Audio475919_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475919_playlist.json");
        Audio475919_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the label visible, so stopping during the hidden phase does not keep it hidden.
     */
    private void stopBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onPlaylistItemClick(final int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION, which is -1.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses a group id for the action and the row position as item id;
     * onContextItemSelected decodes the pair. Group 6 is track info, and 1 to 4 are ringtone,
     * notification, alarm and share, each shown only when its flag allows. The ringtone entry also
     * needs voice telephony.
     */
    @Override
    public final void onCreatePlaylistContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasVoiceTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache actions (groups 11 to 19) are offered for a track that can be downloaded and is
        // not live, by the state of its cached copy.
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            // Without a bound cache service CacheItem.empty() is used, and its state and complete
            // flag then choose the entries.
            final CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(item.url) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.complete) {
                // On the row of the track that the service is on in this list, Play or Pause and Stop
                // take the place of Play from cache.
                final boolean onThisTrack = this.playbackService != null && this.playlist.matches(this.playbackService.getPlaylist())
                        && item.isSameAs(this.playbackService.getCurrentItem());
                // Pause and stop for the playing row, play and stop for the paused row, otherwise
                // play-from-cache; restart and delete follow in all three cases.
                if (onThisTrack && this.playbackService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                else if (onThisTrack && this.playbackService.isPaused()) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                else {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play_cached);
                }
                contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
            else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio475919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about the "material" theme.
        return Audio475919.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the permission is now held and a
     * request is pending, it re-enters setSoundWithPermission so the storage check still runs;
     * otherwise the pending request is dropped. The result is always passed on to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands the list over and plays its current index, or 0 with
     * no list; pause and stop forward to the service. Prev and next drive the service when it is
     * on this list, otherwise they only move the list's current row and redraw without playing.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.playbackService == null) {
                return;
            }
            // The play button re-sends the activity's list every time, so the service switches to
            // this list even if it was on another one.
            this.playbackService.setPlaylist(this.playlist);
            this.playbackService.startIndex = 0;
            final Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
            int currentIndex = 0;
            if (this.playlist != null) {
                currentIndex = this.playlist.getCurrentIndex();
            }
            intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            // Player type 0 is the same value onStart binds with.
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.playbackService == null) {
                return;
            }
            // Pause and stop are forwarded without checking which list the service is on.
            this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
            return;
        }
        else if (id == R.id.stop) {
            if (this.playbackService == null) {
                return;
            }
            this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
            return;
        }
        else {
            if (id == R.id.prev) {
                // Example: the service playing another list makes isPlayingPlaylist false, so prev
                // only calls previous on this list and redraws the rows.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.playbackService.getPrevAction(), null, this, this.playbackService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.playbackService.getNextAction(), null, this, this.playbackService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                final RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            else {
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                else if (id == R.id.indicator_repeat) {
                    // Example: a saved ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                    // toast.
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Decodes the group and row set in onCreatePlaylistContextMenu. An item id of -1 goes to
     * super. Actions whose feature flag is off or whose item is missing fall through to the final
     * return true, so the selection is still consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info only sets the pending item and shows progress dialog 3; the fetch itself
        // starts in onPrepareDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) {
                    break;
                }
                // Settings write permission is checked first; setSoundWithPermission then checks
                // storage, so both must be held before setSound runs.
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem sharedItem = this.playlist.getItem(itemId);
                    if (sharedItem != null) {
                        String shareText = this.buildTrackLabel(sharedItem);
                        // An empty label falls back to listening_to plus the app label.
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppDefaults.getLabel(this, this.appLabelResId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Downloads the track and plays it afterwards. A PendingIntent to the service's PLAY
            // action carries the row, player type 0, the list id, the manager prefix, the title
            // and a nested PendingIntent that reloads the saved list, so the service can rebuild
            // this list without the activity. The cache service, or AudioCacheService started with
            // DOWNLOAD and AUTOPLAY, receives it to fire when done.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem downloadItem = this.playlist.getItem(itemId);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.trackType.isLiveStream()) {
                    break;
                }
                // Fresh request codes from IdGenerator keep PendingIntents with the same target
                // from matching and replacing one another.
                final int requestCode = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = downloadItem.title;
                final Intent playIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX", Audio475919_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", title);
                }
                final Intent loadIntent = Audio475919_PlaylistManager.createLoadIntent(this, "Audio475919_playlist.json");
                playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent ends here with a toast; nothing is downloaded.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.download(downloadItem.url, false, true, playPendingIntent);
                }
                else {
                    // Without a bound cache service the same request reaches AudioCacheService as
                    // a DOWNLOAD intent with AUTOPLAY on and the play PendingIntent attached.
                    final Intent downloadIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", downloadItem.url);
                    downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(downloadIntent);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Downloads without playing, through the bound cache service if present or by starting
            // it with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.trackType.isLiveStream()) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.downloadNow(item.url);
                    return true;
                }
                final Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", item.url);
                intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancelling needs a bound cache service; without one the selection is consumed and
            // nothing happens.
            case 13: {
                if (this.playlist == null) {
                    break;
                }
                if (this.cacheService == null) {
                    break;
                }
                final AudioItem downloadingItem = this.playlist.getItem(itemId);
                if (downloadingItem == null) {
                    break;
                }
                this.cacheService.cancelDownload(downloadingItem.url);
                return true;
            }
            // Play-from-cache and play both go through playTrack with the row index.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only while the service is on this list and the row is valid; the
            // service then pauses or stops whatever it is playing.
            case 16: {
                if (this.playbackService != null && this.playlist != null
                        && this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.playbackService.startIndex = 0;
                    this.playbackService.setAutoStart(false);
                    this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.playbackService != null && this.playlist != null
                        && this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.playbackService.startIndex = 0;
                    this.playbackService.setAutoStart(false);
                    this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                    return true;
                }
                break;
            }
            // Restart seeks the service to 0 when it is on this list and also resets the stored
            // position for the row's URI in the cache service; when the service is elsewhere only
            // the stored position is reset, which needs the cache service. The rows are redrawn
            // after a reset.
            case 18: {
                if (this.playbackService == null || this.playlist == null) {
                    break;
                }
                boolean reset = false;
                if (this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.playbackService.startIndex = 0;
                    this.playbackService.setAutoStart(false);
                    this.playbackService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                    }
                    reset = true;
                }
                else if (this.cacheService != null) {
                    this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                    reset = true;
                }
                if (reset) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or by starting AudioCacheService
            // with the DELETE action.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem cachedItem = this.playlist.getItem(itemId);
                if (cachedItem == null) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(cachedItem.url);
                    return true;
                }
                final Intent deleteIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", cachedItem.url);
                this.startService(deleteIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls, the list and any restored dialog state, then obtains the playlist:
     * from resource arrays directly, or for an expandable list by asking the playlist manager,
     * unless the manager is already busy and will broadcast a result anyway.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio475919_activity_title);
        // Inflates the controls stub; -1 (View.NO_ID) as inflated id keeps the id of the inflated
        // layout's own root.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppDefaults.getLabelRes(this);
        }
        boolean showingTrackInfo;
        // The local flag also turns true while a fetch was in progress, so the list reload below
        // uses a zero max age in either case.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayOnLoad = false;
        // When the manager is neither loading nor expanding, this activity starts the work itself.
        // Example: an expandable list on a fresh start loads the saved file with a 24-hour max
        // age.
        if (!Audio475919_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475919_track_types, R.array.Audio475919_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylistFile(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio475919/playlist_906341_532887_475919";
                final Playlist.PlaylistBuilder withResources = playlistBuilder.fromResources(this, R.array.Audio475919_track_files, R.array.Audio475919_track_titles, R.array.Audio475919_track_descriptions, R.array.Audio475919_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.id = this.getClass().getName();
                // The list is complete at once, so refreshList can show it and start any auto play
                // if the service is already bound.
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag was not restored, so it is computed here; a
            // restored one comes from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio475919_track_types, R.array.Audio475919_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio475919_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so volume keys change media volume here.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to use the theme; onToolbarSwatchReady repaints with the swatch
        // colors later.
        this.applyColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK button and cancel clear showingTrackInfo; dialog 3
     * is the indeterminate progress shown while info loads, and cancelling it cancels the fetch
     * and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask == null) {
                            return;
                        }
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps the share entry as an always-shown action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or
     * removes it. The refresh entry stays only when refreshNeeded, and a spinner deferred by
     * startRefreshSpinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and stops the blink timer so neither touches the activity after
     * it is gone.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.playbackService = null;
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles options entries. goto_current_track only shows a toast. Refresh saves the scroll
     * position, then re-expands the list. Share builds text from the service's now-playing text
     * plus a network URL, else from the list's current item, else from the app label. The shuffle
     * entries change the mode and then still pass the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String label = "";
                // Example: now-playing text "Song" and a network current item give
                // listening_to("Song") followed by a space and the item's URL.
                if (this.playbackService != null && this.playbackService.hasTrack()) {
                    final String trackTitle = this.playbackService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        label = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentTrack = this.playbackService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isNetworkUrl()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentTrack.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText = label;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppDefaults.getLabel(this, this.appLabelResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.playbackService != null) {
                    this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll row and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * For dialog 2, fills each section and hides heading, line and text together when its value is
     * null or empty. For dialog 3, starts the fetch that fits the pending item: stream metadata
     * for a live stream with a new URL, asset info for a bundled file, stream info otherwise; each
     * result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.infoTitle != null && this.infoTitle.length() > 0) {
                    text = this.infoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.infoArtist != null && this.infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.infoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.infoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.infoYear != null && this.infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.infoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.infoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.infoDescription != null && this.infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.infoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // earlier there would be nothing to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            // With no pending item, for example after a result already arrived, the dialog is
            // removed by a posted call rather than during its own prepare.
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (pendingItem.trackType.isLiveStream()) {
                // A live stream whose URL differs from lastUrl gets a MetadataFetchTask; the same
                // URL shows the info with empty metadata at once.
                if (this.hasChangedUrl(pendingItem.url)) {
                    this.pendingItem = pendingItem;
                    final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchTask.ItemListener() {
                        @Override
                        public final void onResult(final TrackMetadata trackMetadata) {
                            Audio475919.this.showTrackInfo(pendingItem, trackMetadata);
                        }
                    });
                    this.pendingTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[] { pendingItem.url });
                    return;
                }
                this.showTrackInfo(pendingItem, TrackMetadata.empty());
                return;
            }
            this.pendingItem = pendingItem;
            // For files the listener passes TrackMetadata.empty() to showTrackInfo, so the dialog
            // shows the item's own title and description.
            final TrackInfoListener trackMetadataListener = new TrackInfoListener() {
                @Override
                public final void onTrackInfo(final TrackInfo trackMetadata) {
                    Audio475919.this.showTrackInfo(pendingItem, TrackMetadata.empty());
                }
            };
            // Assets are opened relative to the list's folder; a failure to open clears the
            // pending fetch and removes the progress dialog.
            if (pendingItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(trackMetadataListener);
                this.pendingTask = assetInfoTask;
                try {
                    final String url = pendingItem.url;
                    final String folder = this.playlist != null ? this.playlist.folder : null;
                    // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves the url alone.
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
            }
            // Anything else is fetched from its URL.
            final StreamInfoTask streamInfoTask = new StreamInfoTask(trackMetadataListener);
            this.pendingTask = streamInfoTask;
            streamInfoTask.execute(new String[] { pendingItem.url });
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the request types from setSoundWithPermission, mapped to sound
     * types 1, 2 and 4. Empty results, as on an interrupted request, count as refusal. The pending
     * fields are cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react. An EXPANDED status re-expands and a SAVED status reloads the
     * file with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus status = Audio475919_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause resets it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read only while the info dialog
     * shows; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with the START action and player type 0 unless a bind is live or
     * pending, binds the cache service, registers the three local receivers, and refreshes the
     * controls. Before the connection callback arrives the refresh shows the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, 1);
        }
        // Binding with BIND_AUTO_CREATE creates the cache service if needed; a false return leaves
        // cacheBound false so the next onStart tries again.
        if (!this.cacheBound) this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        if (this.playbackReceiver == null) {
            final IntentFilter playbackFilter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            // LocalBroadcastManager only delivers broadcasts sent in this process through the same
            // manager.
            playbackFilter.addCategory("android.intent.category.DEFAULT");
            this.playbackReceiver = new AudioServiceReceiver();
            if (this.playbackReceiver != null) {
                this.broadcastManager.registerReceiver(this.playbackReceiver, playbackFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services, unregisters the receivers and drops the cached title view
     * and seek bar, which also ends the progress updater. onStart undoes each of these steps.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio475919_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds a live or pending connection; both flags reset so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            // Unbinding happens even when only a bind was requested, since that connection is
            // already registered with the system.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) { this.unbindService(this.cacheConnection); this.cacheBound = false; this.cacheService = null; }
        if (this.playbackReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playbackReceiver);
            this.playbackReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The setters look these views up again when they are next needed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A primary of -1 keeps the old background; the accent goes to applyColors, where -1 again
     * means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the list with the manager's
     * current one, reapply the saved modes, sync and redraw, and move the service to the new list
     * if it was on the old one or had none. LOADED also saves the list and restarts the paused
     * blink; EXPANDED stops the spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, because afterwards matches would compare
                // against the new list.
                final boolean moveServiceToLoaded = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio475919_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (moveServiceToLoaded) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (playbackService != null && isPlayingPlaylist()
                            && playbackService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            else if ("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, it is expanded from the resource arrays instead,
                // with the spinner running.
                expandPlaylist();
            }
            else if ("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean moveServiceToExpanded = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio475919_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (moveServiceToExpanded) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dev.app.walid.alshami.Audio475919.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; saving and loading errors leave the
                // screen as it is. An unknown status name makes valueOf throw.
                final String statusName = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is on another list, so another list's playback
     * never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED must carry a valid state name; a missing or unknown one makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (playbackService != null) {
                            setTrackTitle(playbackService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets position and time, since
                        // playback is about to begin.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (Audio475919.this.statusText != null && !Audio475919.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh restarts the once-a-second updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after any state change so the playing row's mark follows the
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; text arriving while stopped clears the title instead,
                // unless it already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (playbackService != null && playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio475919.this.statusText != null && !Audio475919.this.statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.dev.app.walid.alshami.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title change.
                final String errorMessage = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Audio475919 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Read once, so a list or service replaced on the main thread does not change under the
            // loop.
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cache = this.activity.cacheService;
            final AudioService player = this.activity.playbackService;
            // Nothing is done without a list and a bound cache service; the result is then false.
            if (playlist != null && cache != null) {
                // Both cache settings are read once for the whole pass.
                final boolean keepCacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a player, each tracked item's cache record is reconciled with the disk and
                // then with the player; without one, only the disk part runs.
                if (player != null) {
                    final boolean matches = playlist.matches(player.getPlaylist());
                    // When the player is on another list, items are compared with
                    // AudioItem.empty() and matches is false, so the player-status step below is
                    // skipped for every row.
                    final AudioItem current = matches ? player.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        final boolean isCurrent = item.isSameAs(current);
                        if (cache.isTracked(url)) {
                            final CacheItem cacheItem = cache.getCacheItem(url);
                            // Example: a record marked complete whose file was deleted, or with
                            // caching off, is marked incomplete; a DOWNLOADED record not yet
                            // complete becomes complete when its file exists, else goes back to
                            // NONE.
                            if (cacheItem.complete) {
                                if (!(keepCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    cache.setComplete(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cache.setComplete(url, true);
                                }
                                else {
                                    cache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, a queued downloadable non-live item starts
                            // downloading now; otherwise a PLAYING or STREAMING record on a row
                            // that is not the player's current one becomes STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    cache.downloadNow(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; any other player state leaves it unchanged and does not count as
                        // a change.
                        if (matches && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!player.isPaused()) {
                                    continue;
                                }
                                cache.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player only the disk step runs: complete records lose their flag
                    // when the file is missing or caching is off, and DOWNLOADED records become
                    // complete or NONE.
                    final int trackCount = playlist.size();
                    for (int j = 0; j < trackCount && !this.isCancelled(); j++) {
                        final AudioItem track = playlist.getItem(j);
                        if (track == null) {
                            continue;
                        }
                        final String trackUrl = track.url;
                        if (cache.isTracked(trackUrl)) {
                            final CacheItem trackCache = cache.getCacheItem(trackUrl);
                            if (trackCache.complete) {
                                if (keepCacheEnabled && this.activity.isCachedFileAvailable(trackCache.fileName)) {
                                    continue;
                                }
                                cache.setComplete(trackUrl, false);
                            }
                            else {
                                if (trackCache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCacheEnabled && this.activity.isCachedFileAvailable(trackCache.fileName)) {
                                    cache.setComplete(trackUrl, true);
                                }
                                else {
                                    cache.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The flag goes to onPostExecute, which redraws the rows only if something changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task or a missing list view skips the redraw.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
