/*
 * Runs a screen that lists one fixed set of audio tracks and controls their playback through
 * AudioService, which it both binds to and sends action intents to. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio475929_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the player and
 * cache services and registers three receivers, and onStop undoes all of it. The connection
 * callbacks fill mAudioService and mCacheService, which the other methods test for null. The
 * player bar follows the service through refreshPlayerUi and AudioServiceReceiver, and row context
 * menus lead to ringtone, share, track info and cache actions.
 */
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

public class Audio475929 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
               PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean Audio475929_TRACING_ENABLED = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it, with this
     * activity and the "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int mToolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String mStatusText;
    /**
     * Service instance taken from the binder in playerConnection and cleared in onDestroy; it is
     * null before the first connection, so callers check it before use.
     */
    private AudioService mAudioService;
    /**
     * Each receiver field is filled and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Set from the bindService result in onStart and again in the connection callback; onStop
     * unbinds only while it is true and then clears it.
     */
    private boolean mCacheBound;
    /**
     * Cache service from cacheConnection, nulled in onStop; CacheSyncTask and cachedFileExists
     * read it from a worker thread.
     */
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * Obtained in onCreate; all three receivers go through it, so they only hear broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Sync task started when the cache service connects; onStop cancels it so its loop ends early.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll of the info dialog, reset to 0 for each new track and carried through the
     * saved bundle so a recreated dialog reopens at the same spot.
     */
    int mTrackInfoScrollY;
    /**
     * Texts shown by the info dialog. setTrackInfo fills the title, the status block and the
     * description and sets artist, album and year to empty strings, which makes onPrepareDialog
     * hide those three sections.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being fetched; while set it is saved in the bundle, and onCreate then
     * treats the info dialog as pending.
     */
    AudioItem mGettingTrackInfo;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel listener and from onDestroy,
     * and cleared by showTrackInfo.
     */
    BlinkTask mGetItemInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; hasNewHtml compares against it
     * so the same stream is not fetched again, and it survives recreation through the bundle.
     */
    volatile String mLastBad7Html;
    /**
     * True when the playlist goes through the manager's load and expand path; then onStop saves
     * it, onRestart may reload it and the refresh action is offered.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, track 0 is played as soon as both playlist and service are present; refreshList
     * and onServiceConnected clear it after acting, and onCreate sets it false.
     */
    private boolean mAutoplayPending;
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh action from the options menu; null before the menu is built or when the refresh item
     * was removed, in which case an animation request waits in mStartProgressWhenActionReady.
     */
    private MenuItem mRefreshItem;
    /**
     * Records a refresh animation asked for before mRefreshItem existed; onCreateOptionsMenu
     * starts it, and it is saved across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog should be on screen; cleared by the dialog's OK and cancel
     * paths and saved in the bundle.
     */
    boolean mShowingTrackInfo;
    /**
     * Activity's playlist; onServiceConnected may replace it with the service's own instance when
     * the two match, after which both refer to one object.
     */
    private Playlist mPlaylist;
    private CacheSession mCacheSession;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTrackTitle;
    private ImageButton mPlay;
    private ImageButton mPause;
    /**
     * Resource id of the app label used for the share fallback text; -1 until onCreate looks it
     * up.
     */
    int appLabelResId = -1;
    /**
     * Pending ringtone request kept across permission dialogs and the settings screen: the menu
     * type 1, 2 or 3 and the track index. Both go back to -1 once the request is carried out,
     * refused or cancelled.
     */
    private int mRequestedRingtoneType = -1;
    private int mRequestedTrackIndex = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    private Toast mToast = null;
    /**
     * Defaults used until applyToolbarTheme derives the accent and secondary colours from the
     * toolbar theme or swatch.
     */
    private int mAccentColor = 0xdfffffff;
    private int mTintColor = 0xdfffffff;
    /**
     * mServiceBinding is set as soon as bindService is called and mServiceBound once connected;
     * either one stops onStart from binding again and makes onStop unbind.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * Gates for the context menu entries; onContextItemSelected checks the same flags again before
     * acting on a group.
     */
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = true;
    /**
     * Whether the share item stays in the options menu as an always-shown action.
     */
    private boolean mShareItemVisible = true;
    /**
     * Flips on each blink tick so the current time label alternates between visible and invisible.
     */
    private boolean mBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private int mRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
     * by whichever of refreshList and onServiceConnected first has both playlist and service, then
     * reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the AudioService binding made in onStart and playTrack; the connected callback
     * is where a pending autoplay runs when the service arrives after the playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service; that can be null, which is why the steps below test mAudioService again.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mServiceBound = true;
            // Runs before the playlist reconciliation below, so isPlaylistActive here compares the
            // service's playlist with the old mPlaylist.
            refreshPlayerUi();
            // A service found paused on this screen's playlist restarts the blinking time label,
            // as a Paused broadcast would.
            if (mAudioService != null && isPlaylistActive()
                    && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation needs a playlist already built; otherwise PlaylistManagerReceiver
            // does it when the load finishes.
            if (mPlaylist != null && mAudioService != null) {
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // A matching non-empty service playlist replaces mPlaylist, so the service's
                    // current index and order show in the list; a non-matching one is left alone
                    // and this screen stays inactive.
                    if (mPlaylist.matches(playlist)) {
                        mPlaylist = playlist;
                        // startIndex 0 and setAutoStart(false) are set each time this class hands
                        // a playlist to the service or takes one from it.
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's playlist
                    // without being told to play.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoStart(false);
                }
                // The intent's track wins over mAutoplayPending; both are cleared so autoplay
                // happens once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    mAutoplayPending = false;
                } else if (mAutoplayPending) {
                    playTrack(0);
                    mAutoplayPending = false;
                }
            }
            // Icons are drawn from the saved preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; mAudioService keeps the old reference until onDestroy.
            mServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Names the cache file the service should use, then passes it the second file name to
            // merge and delete, before the sync task reads cache state.
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheBound = true;
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio475929_cache.dat");
            // The activity field is set before execute because doInBackground reads the playlist
            // and both services through it.
            mCacheSyncTask = new CacheSyncTask(); mCacheSyncTask.activity = Audio475929.this; mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and session are cleared here; mCacheService is nulled in onStop.
            mCacheBound = false;
            mCacheSession = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // mCurrentTime is looked up lazily and may still be null, in which case the tick does
            // nothing. Visibility 0 is VISIBLE and 4 is INVISIBLE, so the label keeps its space
            // while hidden.
            if (mCurrentTime != null) {
                mCurrentTime.setVisibility(mBlinkVisible ? 0 : 4);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time label moving: each run reads the position and posts itself again
     * after 1000 ms while the service reports playing, so the chain ends by itself on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null && mSeekBar != null) {
                int position = mAudioService.getCurrentPosition();
                // -1 means the service has no position; the bar receives that value as is and the
                // label shows 0:00.
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, followed in parentheses by whichever of
     * album, artist and year are set, joined by ", ". For example title "Song", no album, artist
     * "Ann", year "1999" gives "Song (Ann, 1999)"; with album "Best" as well it gives "Song (Best,
     * Ann, 1999)". The result always goes through the listening_to format, even for an empty text
     * or a null item.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Network items get a single space and their URL appended after the title; other
                // items use the title alone.
                text = audioItem.isNetworkUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                // No title: the raw URL is used, or the text stays empty when there is no URL
                // either.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step toward setting a ringtone, after settings access: records the request, then asks
     * for WRITE_EXTERNAL_STORAGE if it is not granted (0 is PERMISSION_GRANTED). When it is
     * already granted, setRingtone runs at once, turning menu type 1, 2, 3 into sound type 1, 2,
     * 4, and the pending request is cleared.
     */
    private void requestStoragePermission(int type, int index) {
        mRequestedRingtoneType = type;
        mRequestedTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, it is explained first; only the OK button
            // goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the Cancel button shares this
                            // listener and falls to the default branch, which drops the pending
                            // request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio475929.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mRequestedRingtoneType);
                                return;
                            default:
                                mRequestedRingtoneType = -1;
                                mRequestedTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mRequestedRingtoneType = -1;
                        mRequestedTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the request goes straight out; the pending fields stay set
            // for onRequestPermissionsResult, which clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu type 3 maps to 4, the value getRingtoneTypeName names as the alarm sound.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        mRequestedRingtoneType = -1;
        mRequestedTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475929.PlaylistManager.action.LOAD", null, this,
                Audio475929_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475929_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog's fields. Metadata counts as present when non-null and not the
     * TrackMetadata.empty() object itself, an identity test. The status block then holds five
     * lines: online or offline, current and unique listeners, peak listeners, max listeners and
     * bitrate.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song title, for example "Station", blank line, "Song"; an empty song title leaves
            // the item title alone.
            mTrackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            mTrackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        mTrackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so those sections stay hidden in the
        // dialog.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.description;
    }

    /**
     * Called from the info fetch callbacks. The task fields are cleared at once, and the dialog
     * work is posted to handler so it runs on the main thread whatever thread the callback came
     * on.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        mGetItemInfoTask = null;
        mGettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog outright, so the next showDialog(3)
                    // builds a fresh one and runs onPrepareDialog, which starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    // A live stream with no metadata is remembered by URL; hasNewHtml then skips
                    // the fetch for it and the dialog opens straight away with empty metadata.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.trackType.isLiveStream()) {
                        mLastBad7Html = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain icon in the tint colour and SHUFFLE keeps the current drawable in
     * the accent colour; any other value resets to the plain tinted icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mTintColor;
                    break;
                case SHUFFLE:
                    color = mAccentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, saves it under
     * PLAYLIST_MODE and updates the icon. The service copy is shuffled only when it does not hold
     * the same items as mPlaylist, since mPlaylist was shuffled just above. A null or empty
     * message shows no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist == null || !playlist.hasSameItems(mPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the tint colour; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both ending in the accent colour; other values reset to the
     * tinted repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mTintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mAccentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = mAccentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: the service first, then the local playlist, the icon, the
     * REPEAT_MODE preference read by getRepeatMode, and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing this
     * screen's playlist, so playback of another list leaves the play button here. Visibility 8 is
     * GONE and 0 is VISIBLE; the buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (mPlay == null) {
            mPlay = (ImageButton) findViewById(R.id.play);
        }
        if (mPlay != null) {
            if (showPause) {
                mPlay.setVisibility(8);
            } else {
                mPlay.setVisibility(0);
            }
        }
        if (mPause == null) {
            mPause = (ImageButton) findViewById(R.id.pause);
        }
        if (mPause != null) {
            if (showPause) {
                mPause.setVisibility(0);
                return;
            }
            mPause.setVisibility(8);
        }
    }

    /**
     * True only with the cache service bound and a non-empty path whose mapped cache location
     * exists; CacheSyncTask calls it off the main thread with a cache item's file name.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService cacheService = mCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null URL or for the URL that last gave empty live metadata, true otherwise.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(mLastBad7Html);
    }

    /**
     * Step taken before the storage permission when writing settings is not allowed: records the
     * request and explains it. OK opens the system screen for this package's settings-write access
     * with request code 50, which onActivityResult picks up.
     */
    private void requestSettingsPermission(int type, int index) {
        mRequestedRingtoneType = type;
        mRequestedTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI selects this app on the system screen.
                            intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        mRequestedRingtoneType = -1;
                        mRequestedTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                mRequestedRingtoneType = -1;
                mRequestedTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or no playlist nothing happens. A service playlist that is neither this
        // activity's instance nor a match for the new one is left untouched and keeps playing.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(mPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is used only while the item at it is the one the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by URL. For example, if the service's index 2
                    // holds a different item and the playing item sits at index 5 of the new list,
                    // 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so rows can
                // show it.
                playlist.playerState = mAudioService.getPlaybackState();
            }
            // The new playlist is handed over whether or not the service had one.
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    /**
     * One Toast is made once and reused, so each new message replaces the text of the shown one;
     * null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Sets mAccentColor and mTintColor and paints the player bar. A color of -1 means derive the
     * accent from the themed context of the toolbar_theme attribute; if that attribute is missing
     * the old accent stays. The tint is a secondary colour computed from the accent in that
     * context, or the accent itself. Transport buttons, title and times take the accent; the
     * shuffle and repeat indicators take the tint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId));
                mAccentColor = color;
            }
        } else {
            mAccentColor = color;
        }
        mTintColor = mAccentColor;
        int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), mAccentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mAccentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(mAccentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mAccentColor);
        }
    }

    /**
     * type uses the values 1, 2 and 4 that getRingtoneTypeName names ringtone, notification and
     * alarm sound. Checks run in order, each failure ending in a toast: storage mounted, a
     * playlist, a valid index, not a live stream, and a telephony device for ringtones.
     * SetRingtoneService then does the work from the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem audioItem;
                if (mPlaylist.isValidIndex(index)) {
                    audioItem = mPlaylist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds go ahead
                    // on devices without telephony.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTotalTime(String text) {
        if (mTotalTime == null) {
            mTotalTime = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTime != null) {
            mTotalTime.setText(text);
        }
    }

    /**
     * Plays one row. The index is set on mPlaylist first so the playlist handed to the service
     * already points at it. Nothing is sent unless the adapter has an item there and the service
     * is bound; the play action with TRACK_INDEX goes through startService so playback is not tied
     * to this binding.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService.setAutoStart(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes refreshPlayerUi look it up again and write the
            // now-playing text, since it replaces the title whenever mTrackTitle is null.
            mTrackTitle = null;
            // If the binding was lost, the same intent binds again and onServiceConnected
            // refreshes the UI; otherwise the refresh happens here.
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(text);
        }
    }

    /**
     * Gives "audio_event": the lower-cased type word plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so menu type 3 must be turned into 4 before it
     * reaches here.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * mStatusText is set before the view lookup so saved state and the no_track comparisons see
     * the text even when the view is absent.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;
        if (mTrackTitle == null) {
            mTrackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist with the same
     * key and id as the one onCreate builds, plus the saved modes, is registered as the manager's
     * current playlist; the four resource array ids and the JSON file name go in the intent with
     * SAVE_AFTER_EXPANDING. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475929_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio475929/playlist_906341_532887_475929";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio475929_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475929_track_files);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475929_track_titles);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475929_track_descriptions);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475929_track_types);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475929_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows mPlaylist in the list, creating the adapter on first use and swapping its playlist
     * later, then scrolls to the row saved by savePlaybackState. A pending autoplay follows, the
     * intent's track before mAutoplayPending, but only when the service is stopped or paused on
     * another playlist, so playback of this list is not interrupted.
     */
    private void refreshList() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
                    R.layout.audio_list_row_audio475929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        // getPreferences(0) is this activity's private file, separate from the file in getPrefs;
        // it holds listIndex, playerState and currentTrack.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (mPlaylist != null && mAudioService != null) {
            // For example with autoPlayTrack 4 and the service playing, nothing starts, yet the 4
            // is cleared so it will not fire later.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any pending autoplay the method ends here and the flag stays as it is.
                if (!mAutoplayPending) {
                    return;
                }
                boolean sameAsService = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            mAutoplayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, so the modes persist across
     * launches.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not an enum constant. The playlist, then
     * the service, then OFF are consulted only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (mPlaylist != null) {
                return mPlaylist.repeatMode;
            }
            if (mAudioService != null) {
                return mAudioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (mAudioService != null) {
                return mAudioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first completely visible row, using 0 when there is none (-1), plus the
     * playlist's player state name and current index. Runs on every onPause and before a refresh,
     * so refreshList can scroll back.
     */
    private void savePlaybackState() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches mPlaylist; the bar, the seek
     * bar and the service's broadcasts are acted on only then.
     */
    private boolean isPlaylistActive() {
        return mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions need none,
     * so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh item's view with the progress layout. Before the options menu exists
     * there is no item, so the request is parked in mStartProgressWhenActionReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        mStartProgressWhenActionReady = pending;
    }

    /**
     * Puts the bar and label back to zero, looking the seek bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clearing the action view restores the item's icon; any parked request is dropped too.
     */
    private void stopRefreshAnimation() {
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, null);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Syncs the whole player bar with the service. The seek bar is looked up on every call because
     * onStop nulls it. When this playlist is active, the bar gets the duration as max plus the
     * current position and times, progress ticks resume while playing, and a listener seeks on
     * user drags. Otherwise the bar is disabled, times and title are reset, blinking stops and
     * rows are redrawn.
     */
    private void refreshPlayerUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlaylistActive()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The title is rewritten when the view is not cached yet, no text is set, or
                    // it shows no_track; otherwise the shown title is kept, such as one from a
                    // NOW_PLAYING_TEXT_CHANGED broadcast.
                    if (mTrackTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getCurrentPosition();
                    String time;
                    // -1 from the service means no position yet; the bar and label show zero.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        mSeekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = mAudioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                // User drags only seek while the service plays this list; the label follows the
                // drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlaylistActive()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
                return;
            }
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn against the cleared state.
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers mPlaylist as the manager's current playlist, then asks the manager to write it to
     * the JSON file; PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475929.PlaylistManager.action.SAVE", null, this,
                Audio475929_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475929_playlist.json");
        Audio475929_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is made visible again so it does not stay hidden if blinking stops on an invisible
     * tick; nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && mCurrentTime != null) {
            blinker.stop();
            mCurrentTime.setVisibility(0);
        }
    }

    /**
     * Both icons follow the saved preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A negative index is ignored; any other goes straight to playTrack.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry's item id is the playlist index and its group id names the
     * action, which is how onContextItemSelected decodes it: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 to 19 cache actions. A null item still gets the sound and share entries
     * under a generic header.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem audioItem = mPlaylist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone, matching the check in setRingtone.
            if (mRingtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11 to 19) are offered for a track that can be downloaded
            // and is not live, by the state of its cached copy.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() is used and its state picks the
                // entries.
                CacheItem cacheItem = mCacheService != null ? mCacheService.getCacheItem(audioItem.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.complete) {
                    // On the row of the track that the service is on in this list, Play or Pause and Stop
                    // take the place of Play from cache.
                    boolean onThisTrack = mAudioService != null && mPlaylist.matches(mAudioService.getPlaylist())
                            && audioItem.isSameAs(mAudioService.getCurrentItem());
                    // Group 16 pauses and 17 stops the service, while 15 and 14 both end in
                    // playTrack.
                    if (onThisTrack && mAudioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    } else if (onThisTrack && mAudioService.isPaused()) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    } else {
                        menu.add(14, index, 0, R.string.audio_context_menu_play_cached);
                    }
                    // Restart (18) resets the stored position and delete (19) removes the cached
                    // copy; both are offered for every complete cached copy.
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Title string for analytics, the same resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array.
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
     * Request code 50 is the settings screen opened by requestSettingsPermission. With the grant
     * in place and a full pending request, the flow continues to the storage permission step;
     * without the grant the request is dropped. Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mRequestedRingtoneType != -1 && mRequestedTrackIndex != -1) {
                    requestStoragePermission(mRequestedRingtoneType, mRequestedTrackIndex);
                }
            } else {
                mRequestedRingtoneType = -1;
                mRequestedTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Prev and next go to the service only while it plays this
     * playlist; otherwise they call previous or advance(MANUAL) on mPlaylist and redraw the rows
     * without starting playback. Shuffle toggles between its two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Play hands mPlaylist to the service and plays its current index, or 0 with
                    // no playlist, so pressing play switches the service to this screen's list.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass()));
                    return;
                }
                if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                    return;
                }
                if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the playlist, decides which shuffle mode is current.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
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

    /**
     * Runs the action picked from a row's menu, with the item id as the playlist index and the
     * group id as the action. Item id -1 and unknown groups go to super; every other path returns
     * true. Group 6 stores the item and shows the progress dialog, whose preparation starts the
     * info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // break groups leaves the outer switch and reaches the final return true; a plain
                // break inside the inner switch reaches the analytics calls and also returns true.
                groups: switch (groupId) {
                    case 1:
                        if (mRingtoneMenuEnabled) {
                            // With settings access already granted the storage step comes next;
                            // otherwise the settings screen comes first and onActivityResult
                            // resumes from there.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (mNotificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (mAlarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (mShareMenuEnabled) {
                            if (mPlaylist != null) {
                                AudioItem audioItem = mPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getNowPlayingText(audioItem);
                                    // An empty text falls back to the listening_to message built
                                    // from the app label.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppDefaults.getLabel(this, appLabelResId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Download and play: builds a PendingIntent that starts
                                // AudioService's PLAY action for this index, carrying the playlist
                                // id, the manager's preferences name, the title and a second
                                // PendingIntent that reloads the JSON playlist. The PendingIntent
                                // goes to the cache service, through the bound download call or as
                                // the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                                case 11:
                                    if (mPlaylist != null) {
                                        AudioItem audioItem = mPlaylist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                            // Each PendingIntent gets a fresh request code from
                                            // IdGenerator, so it does not match an earlier
                                            // PendingIntent whose intent differs only in extras.
                                            int requestCode = IdGenerator.next();
                                            Playlist playlist = mPlaylist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", playlist.id);
                                            }
                                            playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio475929_PlaylistManager.getPreferencesName());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio475929_PlaylistManager.buildLoadIntent(this,
                                                    "Audio475929_playlist.json");
                                            playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            // With the service bound the download is requested
                                            // directly; otherwise a DOWNLOAD intent starts the
                                            // cache service with the same data.
                                            if (service != null) {
                                                if (mCacheService != null) {
                                                    mCacheService.download(audioItem.url, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                                downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Download only: the same two routes, with AUTOPLAY false and no
                                // play intent.
                                case 12:
                                    if (mPlaylist != null) {
                                        AudioItem audioItem = mPlaylist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                            if (mCacheService != null) {
                                                mCacheService.downloadNow(audioItem.url);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                            downloadIntent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Cancelling needs the bound cache service; otherwise nothing is
                                // done.
                                case 13:
                                    if (mPlaylist != null && mCacheService != null) {
                                        AudioItem audioItem = mPlaylist.getItem(itemId);
                                        if (audioItem != null) {
                                            mCacheService.cancelDownload(audioItem.url);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Play from cache and resume both simply play the row.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when this list is the service's and
                                    // the index is valid.
                                    if (mAudioService != null && mPlaylist != null
                                            && mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isValidIndex(itemId)) {
                                        mAudioService.startIndex = 0;
                                        mAudioService.setAutoStart(false);
                                        startService(new Intent(mAudioService.getPauseAction(), null, this,
                                                mAudioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (mAudioService != null && mPlaylist != null
                                            && mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isValidIndex(itemId)) {
                                        mAudioService.startIndex = 0;
                                        mAudioService.setAutoStart(false);
                                        startService(new Intent(mAudioService.getStopAction(), null, this,
                                                mAudioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Restart: while this list is active the service also seeks to
                                    // 0; either way a bound cache service records position 0 for
                                    // the track's URI, and the rows are redrawn if anything
                                    // changed.
                                    if (mAudioService != null && mPlaylist != null) {
                                        if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isValidIndex(itemId)) {
                                            mAudioService.startIndex = 0;
                                            mAudioService.setAutoStart(false);
                                            mAudioService.seekTo(0);
                                            if (mCacheService != null) {
                                                mCacheService.setPlaybackPosition(mPlaylist.getUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (mCacheService != null) {
                                            mCacheService.setPlaybackPosition(mPlaylist.getUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Delete goes to the bound service directly, or through a DELETE
                                // intent otherwise.
                                case 19:
                                    if (mPlaylist != null) {
                                        AudioItem audioItem = mPlaylist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (mCacheService != null) {
                                                mCacheService.deleteCache(audioItem.url);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (mPlaylist != null) {
                // The progress dialog's onPrepareDialog picks up mGettingTrackInfo and starts the
                // fetch.
                AudioItem audioItem = mPlaylist.getItem(itemId);
                if (audioItem != null) {
                    mGettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the player bar and the list, restores saved dialog and status state, then gets a
     * playlist: built from resources at once, or loaded by the manager with the result arriving as
     * a broadcast. When the manager is already loading, no new request is made and its broadcast
     * finishes the job.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475929_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (mPlay == null) {
            mPlay = (ImageButton) findViewById(R.id.play);
        }
        if (mPlay != null) {
            mPlay.setOnClickListener(this);
        }
        if (mPause == null) {
            mPause = (ImageButton) findViewById(R.id.pause);
        }
        if (mPause != null) {
            mPause.setOnClickListener(this);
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
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AppDefaults.getLabelRes(this);
        }
        // trackInfoPending is true when the info dialog was showing or a fetch was in progress;
        // then the playlist load asks for max age 0 instead of 86400000 ms (24 hours).
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = trackInfoPending;
            mLastBad7Html = bundle.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                trackInfoPending = true;
            }
            mTrackInfoTitle = bundle.getString("TrackInfoTitle");
            mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
            mTrackInfoArtist = bundle.getString("TrackInfoArtist");
            mTrackInfoYear = bundle.getString("TrackInfoYear");
            mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            mTrackInfoDescription = bundle.getString("TrackInfoDescription");
            mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            mStatusText = bundle.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = bundle.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshList or onServiceConnected plays it once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        mAutoplayPending = false;
        // A load is started only when the manager is not loading already.
        if (!Audio475929_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio475929_track_types,
                    R.array.Audio475929_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist needs no manager: it is built here with the same key and id
                // that expandPlaylist uses, and the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio475929/playlist_906341_532887_475929";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio475929_track_files,
                        R.array.Audio475929_track_titles,
                        R.array.Audio475929_track_descriptions,
                        R.array.Audio475929_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Without a bundle the expandable flag is recomputed so the refresh action and onStop
            // saving still apply.
            if (bundle == null) {
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio475929_track_types,
                        R.array.Audio475929_track_files);
            }
            // An expand in progress shows the refresh animation, deferred until the menu exists.
            if (Audio475929_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            mRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive colours from the theme; onToolbarSwatchReady may
        // apply others later.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view and 3 the progress dialog shown while info is fetched. Both
     * ways of leaving the info dialog clear mShowingTrackInfo so a recreated activity does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field for onPrepareDialog and onSaveInstanceState.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling while a fetch runs stops the task and removes the dialog
                            // so the next request builds it fresh.
                            if (mGetItemInfoTask != null) {
                                mGetItemInfoTask.cancel(true);
                                mGetItemInfoTask = null;
                                mGettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or removed; refresh
     * is kept only when mNeedRefreshAction is set, and an animation asked for before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshItem = null;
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
     * Stops the info task and the blinker and drops the service reference; unbinding is handled in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (mGetItemInfoTask != null) {
            mGetItemInfoTask.cancel(true);
            mGetItemInfoTask = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Options menu actions. goto_current_track only shows the no_current_track toast. Refresh
     * saves the scroll position and rebuilds the playlist. The repeat items need a playlist and
     * report unhandled without one; the shuffle items change the mode but return unhandled, so
     * super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Share text prefers the service: its now-playing text unless it is no_track,
                    // plus a space and the URL for a network item. Without a service track it
                    // comes from the playlist's current item, and an empty result falls back to
                    // the app label.
                    String text = "";
                    if (mAudioService != null && mAudioService.hasTrack()) {
                        String title = mAudioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null && current.isNetworkUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.url;
                        }
                    } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(mPlaylist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        mRetainingInstance = false;
    }

    /**
     * Dialog 2 copies the saved texts into the info view: each of artist, album, year, status
     * block and description is shown (0) when its text is non-empty and hidden as GONE (8)
     * otherwise, and the title falls back to track_has_no_title. Dialog 3 starts the fetch for
     * mGettingTrackInfo, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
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
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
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
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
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
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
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
                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scroller = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the saved scroll is applied after the dialog lays out its
                            // text.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // Live streams fetch stream metadata unless their URL last returned none, in which
            // case empty info shows straight away; assets are read through an AssetInfoTask and
            // anything else through a StreamInfoTask. Each path ends in showTrackInfo, which
            // removes this dialog.
            final AudioItem gettingItem = mGettingTrackInfo;
            if (gettingItem != null) {
                if (gettingItem.trackType.isLiveStream()) {
                    if (hasNewHtml(gettingItem.url)) {
                        mGettingTrackInfo = gettingItem;
                        MetadataFetchTask.ItemListener liveCallback = new MetadataFetchTask.ItemListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(gettingItem, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(liveCallback);
                        mGetItemInfoTask = metadataTask;
                        metadataTask.execute(new String[]{gettingItem.url});
                        return;
                    }
                    showTrackInfo(gettingItem, TrackMetadata.empty());
                    return;
                }
                mGettingTrackInfo = gettingItem;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        showTrackInfo(gettingItem, TrackMetadata.empty());
                    }
                };
                if (gettingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    mGetItemInfoTask = assetTask;
                    try {
                        String url = gettingItem.url;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        // With folder "audio" and URL "a.mp3" the asset opened is "audio/a.mp3"; a
                        // null or empty folder opens the URL as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mGetItemInfoTask = null;
                        mGettingTrackInfo = null;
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
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                mGetItemInfoTask = streamTask;
                streamTask.execute(new String[]{gettingItem.url});
                return;
            }
            // No item to fetch: the dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the saved preferences each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type set in requestStoragePermission; a grant (0 is
     * PERMISSION_GRANTED) sets sound type 1, 2 or 4 for the pending track. An empty result array,
     * as when the request is interrupted, counts as refusal. The pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(mRequestedTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(mRequestedTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(mRequestedTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mRequestedRingtoneType = -1;
        mRequestedTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: a manager status of EXPANDED rebuilds from resources again,
     * SAVED reloads the file with a 24-hour max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio475929_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and menu state that onCreate reads back under the same keys. The
     * scroll offset is read from the live dialog only while it is showing; otherwise no offset is
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mGettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        bundle.putString("LastBad7Html", mLastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", mTrackInfoAlbum);
        bundle.putString("TrackInfoArtist", mTrackInfoArtist);
        bundle.putString("TrackInfoYear", mTrackInfoYear);
        bundle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        bundle.putString("TrackInfoDescription", mTrackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        bundle.putString("StatusText", mStatusText);
    }

    /**
     * Binds the player with its START action (flag 1 is BIND_AUTO_CREATE) and the cache service,
     * registers the three local receivers once, and refreshes the bar. mServiceBinding is set
     * before the bind so another onStart before the connection arrives does not bind twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        // mCacheBound takes the bindService result, so a failed bind is tried again on the next
        // start.
        if (!mCacheBound) { mCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE); }
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops the cached title view and
     * seek bar so the next refreshPlayerUi looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistExpandable && !Audio475929_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        if (mServiceBound || mServiceBinding) {
            unbindService(playerConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mCacheBound) { unbindService(cacheConnection); mCacheBound = false; mCacheService = null; }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        // A null mTrackTitle also makes the next refreshPlayerUi rewrite the now-playing title.
        mTrackTitle = null;
        mSeekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar colour alone; the foreground goes to
     * applyToolbarTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            mToolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mToolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Takes playlist results from the manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the saved modes, sync it into the service and redraw; LOADED also
     * saves it back and refreshes the player bar, while EXPANDED stops the refresh animation.
     * NOT_LOADED starts an expand from resources, and ERROR with an ERROR_EXPANDING status stops
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced: the service is attached only when bound
                // and either without a playlist or on one matching the old mPlaylist. For example
                // a service paused on another screen's list keeps that list.
                if (mAudioService == null
                        || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio475929_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    // Saved preferences override the modes stored with the playlist.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (attachToService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (mAudioService != null && isPlaylistActive()
                            && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (mAudioService == null
                        || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio475929_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (attachToService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.walid.alshami.Audio475929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the service's broadcasts, but ignores all of them unless the service plays this
     * screen's playlist, so another list's playback does not disturb this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name. Preparing shows the pause
                // button and zero progress, Stopped resets the bar and blanks the title unless it
                // shows no_track, Playing runs a full refresh, and Paused shows play and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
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
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a text arriving while stopped becomes
                // blank unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.walid.alshami.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute and read from the worker thread.
         */
        Audio475929 activity;

        /**
         * Runs on a worker thread. For each tracked item, a complete entry whose file is missing,
         * or with caching off, is marked incomplete, and a DOWNLOADED entry becomes complete when
         * its file exists with caching on, else NONE. With the service bound, queued downloadable
         * non-live items are downloaded now when auto download is on, stale PLAYING or STREAMING
         * states become STOPPED, and the service's current item gets STREAMING, PLAYING or PAUSED.
         * The loop stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            AudioCacheService cacheService = activity.mCacheService;
            boolean hasChanges = false;
            if (playlist != null && cacheService != null) {
                // autoCache holds isCachingEnabled and autoDelete holds isAutoDownloadEnabled.
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
                if (activity.mAudioService != null) {
                    boolean active = playlist.matches(activity.mAudioService.getPlaylist());
                    // When this list is not the service's, the empty item means no row counts as
                    // current.
                    AudioItem current = active ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    hasChanges = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    // For example with caching on and the file gone, the entry is
                                    // set incomplete and hasChanges turns true.
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setComplete(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setComplete(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.downloadNow(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    // A row still marked as playing or streaming that the service
                                    // is not on is set to STOPPED.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current row's state follows the service; when it is neither
                            // playing nor paused the row is left unchanged.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState status;
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        service = cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, status);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run.
                    int size = playlist.size();
                    hasChanges = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setComplete(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Back on the main thread, the rows are redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
