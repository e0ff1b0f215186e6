/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService, and offers
 * per-track actions for ringtones, sharing, track details and a download cache kept by a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio475939_PlaylistManager. That manager answers through
 * local broadcasts handled by PlaylistManagerReceiver and passes the list through its static
 * current playlist, which this screen also writes before each save or expand request. onStart
 * binds both services, registers three local receivers and refreshes the controls, and onStop
 * saves, cancels the cache sync, unbinds and unregisters. Controls are redrawn from the service on
 * connection and on its state, position and text broadcasts, but only while the service holds a
 * playlist matching this one. Shuffle and repeat modes live in shared preferences and are copied
 * onto both this playlist and the service.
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
 * Serves as the click listener for the transport and mode buttons wired up in onCreate, and as the
 * row-click and row-context-menu listener handed to the PlaylistAdapter in updateAdapter.
 */
public class Audio475939 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * File under which Audio475939_PlaylistManager saves and loads this screen's playlist; the
     * same name goes into the save, load and expand intents and into the reload intent attached to
     * cache downloads, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio475939_playlist.json";
    /**
     * Intent extra read in onCreate: a track index to start once both the service and the playlist
     * exist; -1 when absent, and reset to -1 after it has been used once.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Managed dialog ids: DIALOG_GETTING_INFO is a progress dialog shown while a track's details
     * are fetched, and showTrackInfo removes it and opens DIALOG_TRACK_INFO in its place.
     */
    private static final int DIALOG_TRACK_INFO   = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these values as its group id and the row's playlist
     * position as its item id, so onContextItemSelected picks the action from the group and the
     * track from the item id.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_RINGTONE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_LOAD_TO_CACHE = 11;
    private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_RESUME_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The first three codes go with the storage permission request and, when the answer comes
     * back, select ringtone, notification or alarm in onRequestPermissionsResult;
     * REQUEST_WRITE_SETTINGS_PERMISSION is the activity-result code for the system write-settings
     * screen.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when the cache service connects and cleared in onStop; several context menu actions fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Takes the bindService result in onStart and is set again on connection, so onStop unbinds
     * whenever a bind was accepted, even if the connection never arrived.
     */
    private boolean cacheBound;
    /**
     * Cache state sync, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track info dialog, kept in fields and in the saved state so a
     * recreated activity shows the same content at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; it is saved as a parcelable, and its presence on
     * restore tells onCreate that the info dialogs were in use.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    BlinkTask pendingTask;
    /**
     * Compared with a live stream's url by isNewHtml, where a match skips the metadata fetch;
     * volatile, so a write made on one thread is seen by a read on another.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources must go through
     * Audio475939_PlaylistManager instead of being built directly; it decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and playlist are both present, then the flag
     * is cleared; autoPlayTrack takes precedence whenever it is set.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Refresh action item captured in onCreateOptionsMenu; null when the menu does not keep it or
     * has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the refresh item existed, so
     * onCreateOptionsMenu can start it later; it is false again once the spinner is shown or
     * stopped.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; restored in
     * onCreate, where it makes an expandable playlist load with zero allowed age.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist; it may be replaced by the service's own instance when the two match,
     * so both then share one object with one current index and state.
     */
    private Playlist playlist;
    private CacheSession metadataTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app label used in share text when nothing else is available; -1 until
     * onCreate looks it up.
     */
    int defaultTitleRes = -1;

    /**
     * Pending ringtone request, -1 meaning none; it survives the permission and settings dialogs
     * and is cleared when they are declined or handled.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the chosen track, because every caller
     * passes a context menu item id here; the ringtone type itself is derived later from the
     * request code.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick repeated mode changes replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the active controls and for the shuffle and repeat icons when their mode is on;
     * applyToolbarTheme recomputes it and toolbarColor.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off.
     */
    private int toolbarColor = -536870913;

    /**
     * serviceBound is true between connection and disconnection or onStop; bindRequested stops
     * onStart from binding again while a bind is outstanding, and either flag makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the per-track context menu actions and the share action item; each is checked
     * both when the menu is built and when an item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track list; its adapter is created once in updateAdapter and afterwards only given new
     * playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playback service taken from the binder on connection; it is null before the first connection
     * and after onDestroy, so the code checks it before use.
     */
    private AudioService audioService;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Title color from the toolbar swatch, also used as the background of the music controls.
     */
    private int tintColor;
    /**
     * Last text passed to setTrackTitle, saved across recreation; comparing it with the no_track
     * string tells whether a real title is showing.
     */
    private String statusText;

    /**
     * On connection the controls are refreshed from the service, the service's playlist is
     * reconciled with this one, and a pending autoplay request runs.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder hands out the service through serviceReference; the result may be null,
            // so the code below checks it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist restarts the blinking current-time display.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without starting playback; a matching one
                // is adopted instead, and the adapter is pointed at that same instance so the list
                // and the service share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The index from the launching intent wins over autoPlayPending; each is consumed
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the modes stored in preferences rather than whatever the service holds.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given audio_cache.dat as its current file, entries from
     * Audio475939_cache.dat are merged in by mergeAndDelete, and CacheSyncTask starts aligning the
     * playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio475939_cache.dat");
            // The task reads its activity field from a background thread, so that field is
            // assigned before execute.
            cacheTask = new CacheSyncTask(); cacheTask.activity = Audio475939.this; cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Each tick alternately shows and hides the current time while playback is paused; it does
     * nothing until timeCurrentView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView == null)
                return;

            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    private int displayRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Moves the seek bar and time to the service's position, then reposts itself after one second
     * only while the service is playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from the title followed by the non-empty parts of album, artist and year
     * in brackets, plus the url for network tracks, all wrapped in the listening_to string. For
     * example title Intro, empty album, artist Ann and year 1999 give Intro (Ann, 1999); a track
     * without a title uses its url alone.
     */
    private String formatNowPlaying(AudioItem audioItem) {

        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    nowPlaying = title + " (";
                    if (showAlbum) {
                        nowPlaying += album;
                        if (showArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            nowPlaying += artist;
                            if (showYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (showYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // For network tracks the url follows the title after a single space, so the shared
                // text contains the stream address.
                if (audioItem.isNetworkUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else {
                String str = audioItem.url;
                if (str != null && str.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps a RingtoneManager type to its display name for refusal messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks the storage permission before setting a sound: when it is granted the request goes
     * straight to setAsRingtone; otherwise it is requested, first through an explanation dialog
     * when the platform says one should be shown. The pending fields let
     * onRequestPermissionsResult finish the request, and type is the row position.
     */
    private void setRingtoneWithPermission(final int requestCode, final int type) {
        // Stored first so the dialog's button handler and the later permission answer can still
        // reach the request after this method returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio475939.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            default:
                                // Cancel or any button other than OK drops the pending request, as
                                // does dismissing the dialog through the cancel listener below.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonClickListener, cancelListener);
                return;
            } else {
                // No explanation is needed, so the permission is asked for directly; the answer
                // arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
                return;
            }
        }
        // With permission already held, the request code alone chooses the ringtone type, and the
        // type parameter is passed on as the playlist position.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is finished here, so nothing is left pending for a later permission answer.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Starts SetRingtoneService for the track at index with the given RingtoneManager type, after
     * refusing with a toast when external storage is not mounted, there is no playlist or no item
     * at index, the track is a live stream, or a ringtone is asked for on a device without
     * telephony.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type as extras;
                        // its outcome comes back as the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio475939_PlaylistManager to build the playlist from the track resource arrays and
     * save it afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The intent
     * carries only resource ids and the file name, so the builder with key, load mode, modes and
     * id is published through the manager's static current playlist before the service starts.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475939_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio475939/playlist_906341_532887_475939";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Audio475939_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475939_track_files);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475939_track_titles);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475939_track_descriptions);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475939_track_types);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status is received.
        startRefreshSpinner();
    }

    /**
     * False for null and for the value stored in lastBadHtml, true otherwise; onPrepareDialog
     * passes a live stream's url here.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks index current in this playlist, gives the playlist to the service and sends a play
     * intent carrying the index. Nothing is sent when the adapter is absent, has no item at index,
     * or no service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // Without a connection yet, the same intent is used to bind, and the controls are
            // refreshed later in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text even when the view is not found, so the saved state and later comparisons
     * with no_track still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Like setTrackTitle, the view is looked up once and reused; onStop clears only the title view
     * and the seek bar, not the two time views.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the cancel
     * listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while the service plays this screen's playlist; exactly one of the two
     * buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Computes an accent and a secondary color and tints the controls: play, pause, previous,
     * next, title and both times with the accent, shuffle and repeat with the secondary color. -1
     * means no color was given, so the accent comes from the toolbar_theme attribute when one is
     * defined; otherwise themeColor keeps its previous value.
     */
    private void applyToolbarTheme(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(Audio475939.this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = defaultColor;
        }
        // The secondary color defaults to the accent and is derived from it only when a toolbar
        // theme exists.
        toolbarColor = themeColor;
        int theme = ThemeUtils.getResourceIdFromAttr(Audio475939.this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
                    themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, while savePlaybackState uses
     * getPreferences, which the platform keys by activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored. Enum.valueOf never returns
     * null and throws IllegalArgumentException for an unknown name, so the fallbacks below are
     * reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies mode to this playlist and to the service's, updates the icon, stores the choice and
     * shows message when it is non-empty. Switching to SHUFFLE reshuffles this playlist, while the
     * service's list is reshuffled only when there is no own playlist or hasSameItems reports a
     * difference, so when both hold the same items the service's list is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean initializeShuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameItems(playlist)) {
                        initializeShuffle = true;
                    }
                }
                else {
                    initializeShuffle = true;
                }
                if (initializeShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit blocks until the value is written, before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and then only has
     * its text replaced.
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
     * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any other
     * mode show the shuffle drawable tinted with toolbarColor. Returns early when the indicator is
     * not in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        int currentColor = toolbarColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                currentColor = toolbarColor;
                break;
            case SHUFFLE:
                currentColor = themeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                currentColor = toolbarColor;
                imageButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same pattern as getSavedShuffleMode, with REPEAT_MODE as the key and OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the plain repeat icon and ONE_TRACK the repeat-one icon; ONE_TRACK and ALL_TRACKS
     * end with a themeColor tint, OFF and unknown modes with toolbarColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int currentColor = toolbarColor;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                currentColor = toolbarColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                currentColor = themeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                currentColor = themeColor;
                int highLightColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(highLightColor);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                currentColor = toolbarColor;
                imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode through audioService.setRepeatMode and on this playlist, then updates the
     * icon, stores the mode and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Publishes the current playlist through the manager's static field and asks the manager to
     * write it to PLAYLIST_FILENAME; completion comes back as PLAYLIST_SAVED or an ERROR_SAVING
     * status.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.SAVE", null, this,
                Audio475939_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio475939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME with maxAgeMillisecs as the allowed age; the
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475939.PlaylistManager.action.LOAD", null, this,
                Audio475939_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * From API 23 the write-settings permission is checked with Settings.System.canWrite; below
     * that no check is made and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then explains the need in a dialog; OK opens the system screen for this
     * package's write-settings permission, whose return reaches onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION, and any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonClickListener, cancelListener);
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; an absent TelephonyManager counts as a
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * Replaces the refresh item with a progress view when the item exists; otherwise remembers the
     * request in refreshSpinning.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the playback controls from the service. With no service or a service on another
     * playlist everything resets to no track and blinking stops; otherwise the seek range, title,
     * position, duration and play or pause state come from the service and a seek listener is
     * attached. Returns at once when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The list is redrawn in this branch as well.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when the title view has not been looked
            // up since a reset, no text was set yet, or it still reads no_track.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeString = "0:00";
            int currentSeekPosition = audioService.getCurrentPosition();
            // A position of -1 means none is known; the duration below uses the same convention.
            if (currentSeekPosition != -1) {
                seekBar.setProgress(currentSeekPosition);
                timeString = TimeFormatter.format(currentSeekPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeString);

            int duration = audioService.getDuration();
            timeString = "0:00";
            if (duration != -1) {
                timeString = TimeFormatter.format(duration);
            }
            setTotalTime(timeString);
            // Starts the once-per-second progressUpdater loop while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user count; the time label follows the thumb either way, but
                // the service seeks only while it holds this playlist.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Moves the seek bar and current time back to zero, looking the bar up again when onStop has
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up; otherwise stops the timer and makes
     * the time visible, since the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for that name; the field is read once into a local because onStop may clear it
     * meanwhile.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // With real metadata the title gets two line breaks and the stream's song title appended
        // when there is one, for example Morning Show, a blank line, Song A, and the statistics
        // text lists status, current and unique listeners, peak, maximum and bitrate on separate
        // lines. The check against TrackMetadata.empty() compares references. Artist, album and
        // year are always emptied, so those dialog sections stay hidden.
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Posts its work to the handler, so it can be called from any thread. The pending fields are
     * cleared first, so the progress dialog's cancel handler and onSaveInstanceState no longer see
     * a fetch in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls; every broadcast is ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button at once and rewinds the
                    // seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also sets the seek range and starts the
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped rewinds and blanks the title unless it already reads no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is applied only when the seek bar is
                // present.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying;
                nowPlaying = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; otherwise, while the service is stopped and other
                // text is already showing, the title is blanked instead of showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dev.app.walid.alshami.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces this one, a failed
     * load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old list, so the service is handed the new list too.
                boolean playlistSwapped = false;
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.matches(playlist)) {
                        playlistSwapped = true;
                    }
                }
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist otherPlaylist = Audio475939_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    swapPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    // The flag is set only while audioService was non-null, so the calls below
                    // have a service.
                    if (playlistSwapped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The new list can change what isPlayingThisPlaylist reports, so the controls
                    // and the blinking are refreshed.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except that the list is not saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the spinner
                // stops even when no playlist came back.
                boolean playlistSwapped = false;
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.matches(playlist)) {
                        playlistSwapped = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist otherPlaylist = Audio475939_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    swapPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (playlistSwapped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                // stopping the spinner that expandPlaylist started.
                PlaylistStatus status;
                String s = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (s != null) {
                    status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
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

    // Hands the new playlist to the service, keeping the current track position where possible
    private void swapPlaylist(Playlist newPlaylist) {
        // In both callers newPlaylist is the playlist field itself. When the service holds that
        // instance, the new list just takes the playback state. A different instance that does not
        // match leaves the service untouched. Otherwise the service's current index is kept if it
        // still points at the service's current item, else that item is looked up in the new list
        // by object, then by url; e.g. a stale index and an item with url x.mp3 at position 2 make
        // position 2 current, while -1 leaves the index as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, 0 when none is, plus
     * the playlist's player state and current index; updateAdapter reads listIndex back to restore
     * the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visiblePosition == RecyclerView.NO_POSITION) {
            visiblePosition = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", visiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the row menu, every entry using the row position as item id. Track info appears for a
     * known item, ringtone only on telephony devices, and cache entries only for downloadable,
     * non-live tracks: cancel while queued or downloading; once complete, play or pause or resume
     * with stop, then restart and delete; otherwise download-and-play and download.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (isPhoneAvailable()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE_RINGTONE, position, 0, R.string.audio_context_menu_share);
        }
        // The cache actions are offered for a track that can be downloaded and is not live, by
        // the state of its cached copy.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // Without a bound cache service CacheItem.empty() is used, and its state then decides
            // which entries appear.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(audioItem.url) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.complete) {
                // On the row of the track that the service is on in this list, Play or Pause and Stop
                // take the place of Play from cache.
                boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                        && audioItem.isSameAs(audioService.getCurrentItem());
                if (onThisTrack && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                    menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                }
                else if (onThisTrack && audioService.isPaused()) {
                    menu.add(GROUP_RESUME_TRACK, position, 0, R.string.audio_context_menu_play);
                    menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                }
                else {
                    menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_cached);
                }
                // Restart and delete are offered for every completed download, whichever play
                // entry was chosen above.
                menu.add(GROUP_RESET_TRACK, position, 0, R.string.audio_context_menu_restart);
                menu.add(GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_cached);
            }
            else {
                menu.add(GROUP_LOAD_TO_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD_TO_CACHE, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen the stored request is retried when the permission
     * is now held, going on to the storage permission check, and dropped otherwise; the base class
     * also receives every result.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        if (request == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and its current index, 0 without a playlist; pause and
     * stop only send actions. Previous and next go to the service while it is on this playlist;
     * otherwise they only move this playlist's index and redraw the list. Shuffle toggles between
     * two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", index);
                intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
            String toastMessage;
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
            }
            else {
                toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
            String toastMessage;
            switch (currentRepeatMode) {
                case OFF:
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;
                case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;
                case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item id -1 is not a playlist position, so such items go to the base class; every other item
     * id is the row position set in onCreatePlaylistContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = true;

        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Write-settings is checked first; when it is absent, its dialog stores the request
            // and onActivityResult later re-enters setRingtoneWithPermission for the storage
            // check.
            case GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, menuItem.getItemId());
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuItem.getItemId());
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, menuItem.getItemId());
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuItem.getItemId());
                    }
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, menuItem.getItemId());
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, menuItem.getItemId());
                    }
                }
                break;
            // Shares the formatted text of the chosen row through ACTION_SEND, with the app-label
            // text used when the formatted text is empty.
            case GROUP_SHARE_RINGTONE:
                if (shareMenuEnabled) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItem.getItemId());
                        if (selectedItem != null) {
                            String text = formatNowPlaying(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getLabel(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Play from cache and resume both go through playTrack with the row position.
            case GROUP_PLAY_TRACK:
            case GROUP_RESUME_TRACK:
                playTrack(menuItem.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of a playlist matching
            // the service's; startIndex and autostart are reset first, as on the other play paths.
            case GROUP_PAUSE_TRACK:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_STOP_TRACK:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // On the service's current row the service seeks to 0 and the cache's stored position
            // is zeroed; on any other row only the cache position is zeroed, which needs a bound
            // cache service. The list is redrawn only when something changed.
            case GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItem.getItemId())) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(menuItem.getItemId()), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(menuItem.getItemId()), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Starts a download that plays the track when it finishes: the autoplay intent targets
            // AudioService with the row index, playlist id, manager prefix, title and a pending
            // intent that reloads this playlist's file.
            case GROUP_LOAD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                    if (audioItem != null) {
                        AudioItem streamInfo = audioItem;
                        if (streamInfo.isDownloadable() && !streamInfo.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator code, because pending
                            // intents that differ only in extras count as the same one and, with
                            // flags 0, would return an existing one with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist theList = playlist;
                            int index = menuItem.getItemId();
                            String notifyTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                            if (theList != null) {
                                autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", theList.id);
                            }
                            autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio475939_PlaylistManager.getActionPrefix());
                            if (notifyTitle != null && !notifyTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", notifyTitle);
                            }
                            Intent loadIntent = Audio475939_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes as a DOWNLOAD intent with
                                // autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(streamInfo.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", streamInfo.url);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Download without autoplay; the intent path sets AUTOPLAY to false explicitly.
            case GROUP_DOWNLOAD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                    if (audioItem != null) {
                        AudioItem streamInfo = audioItem;
                        if (streamInfo.isDownloadable() && !streamInfo.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadNow(streamInfo.url);
                            }
                            else {
                                Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", streamInfo.url);
                                intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem streamInfo = playlist.getItem(menuItem.getItemId());
                    if (streamInfo != null) {
                        cacheService.cancelDownload(streamInfo.url);
                    }
                }
                break;
            // The track url is the cache key; without a bound service a DELETE intent carries it
            // instead.
            case GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem streamInfo = playlist.getItem(menuItem.getItemId());
                    if (streamInfo != null) {
                        String diskName = streamInfo.url;
                        if (cacheService != null) {
                            cacheService.deleteCache(diskName);
                        }
                        else {
                            Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", diskName);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                processed = super.onContextItemSelected(menuItem);
                break;
        }
        return processed;
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, restores the stored
     * scroll row, then performs a pending autoplay. Because && binds tighter than ||, playback
     * starts when the service is stopped, or paused on another playlist; paused on this list or
     * playing does nothing. autoPlayTrack is consumed either way.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio475939));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores dialog and refresh state,
     * reads the autoplay index, then gets the playlist by one of three routes: wait for a manager
     * already loading or expanding, ask it to load an expandable playlist, or build the playlist
     * from the resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475939_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        // The layout must provide R.id.recycler, since it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppDefaults.getLabelRes(this);
        }

        boolean showingTrackInfoDialog = false;

        // Restores the dialog texts, pending fetch item, status text and refresh flags written by
        // onSaveInstanceState; the keys must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, which makes an expandable
            // playlist load with zero allowed age below.
            if (pendingItem != null) {
                showingTrackInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
        }
        autoPlayPending = false;

        // While the manager is busy no new request is made and the result is left to
        // PlaylistManagerReceiver; needRefresh and playlistExpandable are computed here only on a
        // fresh start, since a restored state already holds them.
        if (Audio475939_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio475939_track_types, R.array.Audio475939_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio475939_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475939_track_types, R.array.Audio475939_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Zero allowed age when an info dialog is being restored, otherwise 86,400,000 ms,
                // that is 24 hours.
                long maxAgeMillisecs = showingTrackInfo || showingTrackInfoDialog ?
                        0 : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built directly from the four track resource arrays
                // with the stored modes, and the adapter is set at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio475939/playlist_906341_532887_475939";
                builder = builder.fromResources(this,
                        R.array.Audio475939_track_files,
                        R.array.Audio475939_track_titles,
                        R.array.Audio475939_track_descriptions,
                        R.array.Audio475939_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the info dialog around a freshly inflated view, and the indeterminate progress
     * dialog; confirming or cancelling the info dialog clears showingTrackInfo so a recreation
     * does not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // When a fetch is running, cancelling stops it, clears the pending fields and
                // removes the dialog, so the next showDialog creates and prepares it anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null){
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the share item as a permanent action when enabled, and keeps the refresh item only
     * while needRefresh holds, starting a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running details fetch, drops the service reference and stops the blink timer
     * before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the options items; done stays false for the shuffle items after they are applied,
     * for the repeat items without a playlist and for unknown items, which then go on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean done = true;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll row and player state are stored first, so updateAdapter, run when the
            // expanded list arrives, scrolls back to the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    done = false;
                }
                break;
            // The text comes from the service's now-playing text plus a network url, else from the
            // playlist's current item, and falls back to the app label; e.g. with no service track
            // and no current index it is listening_to with the label.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentSource = audioService.getNowPlayingText();
                    if (currentSource != null && currentSource.length() > 0
                            && !currentSource.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentSource);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isNetworkUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppDefaults.getLabel(this, defaultTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                done = false;
                break;
        }
        if (done) {
            return true;
        }
        else {
            boolean parent = super.onOptionsItemSelected(item);
            if (parent)
                return true;
        }
        return false;
    }

    /**
     * Stores the scroll row and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the view from the stored fields, showing each of the artist,
     * album, year, statistics and description sections only when its text is non-empty; for the
     * progress dialog, starts the matching fetch task for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView playerErrorTextView;

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                playerErrorTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (playerErrorTextView != null) {
                    String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    playerErrorTextView.setText(s);
                }
                View sectionView;
                View lineView;
                TextView txt;

                sectionView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Live streams get a metadata fetch unless their url equals lastBadHtml, in which case
            // empty metadata is shown at once; assets are read through a file descriptor; other
            // tracks go to StreamInfoTask. Each task is kept in pendingTask so it can be
            // cancelled.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                boolean live = audioItem.trackType.isLiveStream();
                if (live) {
                        if (isNewHtml(audioItem.url)) {
                            this.pendingItem = audioItem;
                            TrackLoadListener listener = new TrackLoadListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            String[] params = { audioItem.url };
                            task.execute(params);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }

                } else {
                    pendingItem = audioItem;
                    final TrackInfoListener listener = new TrackInfoReadyListener2(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = audioItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !assetFolder.equals("")) {
                                // Asset names are relative to the playlist folder, e.g. folder
                                // audio and url a.mp3 open audio/a.mp3.
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { audioItem.url });
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        MenuItem subMenuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int itemId;
                switch (mode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        itemId = R.id.shuffle_mode_on;
                }
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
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
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the storage permission answer, passing pendingRingtoneType
     * as the row position; whatever the answer, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, returning to the screen calls AdManager.refresh and rebuilds the
     * playlist when the manager's last status is EXPANDED, or reloads it with a 24-hour age limit
     * when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio475939_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, dialog texts and scroll offset, refresh flags and status text
     * for onCreate; the scroll offset is read from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        boolean refreshing = refreshSpinning;
        outState.putBoolean("StartProgressWhenActionReady", refreshing);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, binds the cache service, registers the three local
     * receivers and refreshes the controls; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the bindService result, so a refused bind leaves it false and is tried
        // again on the next start.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null, so a second
        // onStart without onStop does not register it twice.
        if (audioReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            playlistFilter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            playlistFilter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            playlistFilter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playlistFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dev.app.walid.alshami.Audio475939.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, and clears the cached title
     * view and seek bar so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio475939_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A title color other than -1 becomes the background of the controls; the body color, possibly
     * -1, becomes the accent through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            tintColor = titleColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(tintColor);
            }
        }
        applyToolbarTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by cacheConnection before execute; doInBackground reaches the playlist, both
         * services and cachedFileExists through it on a background thread.
         */
        Audio475939 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns true when any cache entry was changed, which makes onPostExecute redraw the
            // list; the loops check isCancelled before each item, so onStop can end them early.
            boolean updated = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // Without storage every completed entry counts as absent.
                boolean sdCard = CacheSettings.isStorageAvailable();
                boolean restoreBroken = CacheSettings.isAutoDownloadEnabled();
                // With the playback service, entries are also aligned with what it plays: the
                // current track of a matching list gets STREAMING, PLAYING or PAUSED, and a
                // PLAYING or STREAMING entry for any other track becomes STOPPED.
                if (activity.audioService != null) {
                    boolean sameList = playlist.matches(activity.audioService.getPlaylist());
                    // For a list the service is not on, AudioItem.empty() is compared instead of a
                    // current item.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem2 = playlist.getItem(i);
                        if (audioItem2 != null) {
                            String source = audioItem2.url;
                            boolean thisItem = audioItem2.isSameAs(audioItem);
                            if (cacheService.isTracked(source)) {
                                CacheItem item = cacheService.getCacheItem(source);
                                if (item.complete) {
                                    // A completed entry whose file is gone, or whose storage is
                                    // unavailable, is marked incomplete.
                                    boolean available = sdCard && activity.cachedFileExists(item.fileName);
                                    if (!available) {
                                        cacheService.setComplete(source, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = sdCard && activity.cachedFileExists(item.fileName);
                                    if (available) {
                                        cacheService.setComplete(source, true);
                                    }
                                    else {
                                        cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // status is the state read before the changes above.
                                CacheItem.CacheState status = item.state;
                                // Queued downloads are restarted only when auto download is
                                // enabled.
                                if (restoreBroken && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem2.isDownloadable() && !audioItem2.trackType.isLiveStream()) {
                                        cacheService.downloadNow(audioItem2.url);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !thisItem) {
                                        cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (sameList && thisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    // A current track that is neither playing nor paused is left
                                    // alone and does not count as an update.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the file checks run: absent complete files
                    // become incomplete, downloaded files become complete or NONE, and any other
                    // entry is skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String source = audioItem.url;
                            if (cacheService.isTracked(source)) {
                                CacheItem item = cacheService.getCacheItem(source);
                                if (item.complete) {
                                    boolean available = sdCard && activity.cachedFileExists(item.fileName);
                                    if (available) {
                                        continue;
                                    }
                                    cacheService.setComplete(source, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean available = sdCard && activity.cachedFileExists(item.fileName);
                                    if (available) {
                                        cacheService.setComplete(source, true);
                                    }
                                    else {
                                        cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the UI thread only when the task was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
