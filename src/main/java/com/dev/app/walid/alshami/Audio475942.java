/*
 * Runs a single-playlist audio player screen: a RecyclerView list of tracks, transport buttons, a
 * seek bar and shuffle and repeat indicators, all of which send command intents to a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes all of that, so playback state only flows into the UI
 * between those two calls. The playlist is either built directly from four resource arrays or,
 * when it is expandable, loaded, expanded and saved by Audio475942_PlaylistManager, which hands
 * the result back through a static slot and a broadcast. Each list row has a context menu whose
 * group id selects an action (ringtone, notification or alarm sound, share, track info, or a cache
 * action) and whose item id carries the row index. Shuffle and repeat modes live in a named
 * SharedPreferences file and are re-read whenever they are needed, while the list scroll position
 * and current track go to the activity's private preferences.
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
import android.content.res.Resources;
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
 * Activity that acts as its own click listener, playlist row listener and row context-menu
 * listener, so the adapter and the buttons all call back into the methods below.
 */
public class Audio475942
        extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the theme key
     * "material".
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even while no title view exists; it is saved with
     * the instance state and compared with the no_track string to decide whether refreshPlaybackUi
     * may replace the title.
     */
    private String statusText;
    private CacheSession cacheService;
    /**
     * Created each time the cache service connects and cancelled in onStop, so at most one sync is
     * tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Stays -1 until onCreate resolves the app label resource; the share actions use that label
     * when there is no track text.
     */
    int appLabelResId = -1;
    /**
     * Action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none;
     * it survives the confirm dialog, the system settings screen and the permission callback.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index paired with pendingPermissionType; both are reset to -1 together on every cancel,
     * denial or completion.
     */
    private int pendingPermissionTrack = -1;
    /**
     * True while the track info dialog (id 2) is up; both of its close paths reset it, and a
     * restore with it set loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information the progress dialog (id 3) is fetching; onPrepareDialog reads it,
     * and it is saved as a Parcelable so a restore can resume the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by the result callbacks.
     */
    BlinkTask trackInfoTask;
    // Used for saving the scroll position of the dialog.
    int trackInfoScrollY;
    // Values that will be displayed in the dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata fetch failed; hasNewHtml refuses to fetch the
     * same URL again. It is volatile so a write from a task callback is seen by every thread that
     * reads it.
     */
    volatile String lastBadHtml;
    /**
     * Single reused toast, so a new message replaces the text of the one already on screen rather
     * than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Inflated in onCreateDialog for id 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it to null so the next call
     * looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-found on every refreshPlaybackUi and set to null in onStop, which also stops
     * progressUpdater from re-posting itself.
     */
    private SeekBar seekBar;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track arrays need expansion by the playlist manager; it decides between manager
     * loading and direct building, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the Refresh menu item is kept; restored from the instance state or derived from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Row to play on launch, read from the "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once refreshAdapter or the service connection acts on it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, row 0 is played once by refreshAdapter or the service
     * connection; onCreate clears it.
     */
    private boolean autoPlayPending;
    // Handling orientation changes
    private boolean activityPaused;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String appName = "Audio".toLowerCase();
        return appName + "_event";
    }

    // Overridden AndromoActivity methods
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the theme key "material".
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // -1 means the palette produced no dark swatch, so the toolbar color and the music
        // controls background are left as they were.
        if (darkColor != -1) {
            toolbarColor = darkColor;
            // Music controls layout
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs whatever the dark swatch was; a lightColor of -1 makes applyToolbarColor fall back
        // to the toolbar theme's accent.
        applyToolbarColor(lightColor);
    }

    // Analytics methods
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The empty prefix is concatenated as is, so the result is just the activity title string.
        String ministryTag = "";
        String baseTitle = getString(R.string.Audio475942_activity_title);
        return ministryTag + baseTitle;
    }

    // Overrides from PlaylistContextMenuListener
    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int playlistIndex) {
        // Builds the row menu so that the group id names the action and the item id is the row
        // index; onContextItemSelected decodes both. With no playlist, nothing is added.
        if (playlist != null) {
            // An out-of-range index leaves the menu empty rather than building entries for a row
            // that does not exist.
            if (!playlist.isValidIndex(playlistIndex)) {
                return;
            }
            // A valid index can still give a null item; then the header falls back to a generic
            // title and the track info entry is left out.
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio; notification and alarm
            // entries need only their flags.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11 to 19) are offered for a track that can be downloaded
            // and is not live, by the state of its cached copy.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                // When the cache service is not bound, CacheItem.empty() is used, and the state
                // and complete checks below read that item.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.url) : CacheItem.empty();
                // A queued or running download offers only cancel (13).
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, playlistIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.complete) {
                    // On the row of the track that the service is on in this list, Play or Pause and Stop
                    // take the place of Play from cache.
                    boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                            && audioItem.isSameAs(audioService.getCurrentItem());
                    // Playing offers pause (16) and stop (17), paused offers play (15) and stop,
                    // and any other case offers play from cache (14); restart (18) and delete (19)
                    // follow in all three.
                    if (onThisTrack && audioService.isPlaying()) {
                        menu.add(16, playlistIndex, 0, R.string.audio_context_menu_pause);
                        menu.add(17, playlistIndex, 0, R.string.audio_context_menu_stop);
                    } else if (onThisTrack && audioService.isPaused()) {
                        menu.add(15, playlistIndex, 0, R.string.audio_context_menu_play);
                        menu.add(17, playlistIndex, 0, R.string.audio_context_menu_stop);
                    } else {
                        menu.add(14, playlistIndex, 0, R.string.audio_context_menu_play_cached);
                    }
                    menu.add(18, playlistIndex, 0, R.string.audio_context_menu_restart);
                    menu.add(19, playlistIndex, 0, R.string.audio_context_menu_delete_cached);
                } else {
                    // A track not cached yet offers download-and-play (11) and download only (12).
                    menu.add(11, playlistIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, playlistIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // Overrides from PlaylistItemListener
    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // User selected to play this item.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index stored by onCreatePlaylistContextMenu; -1 marks an item
        // that did not come from that menu, so super handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Below API 23 canWriteSettings is always true, so only the storage permission
                    // step remains; otherwise the user is first sent to the system write-settings
                    // screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    // Share uses the row's track rather than the playing one; a null playlist or
                    // item shows an error toast and no chooser.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An empty text falls back to the "listening to" string with the app
                            // label.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Show the progress dialog
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                // The cache groups 11 to 19 share this inner switch on the same group id; any
                // other group id goes to super.
                switch (item.getGroupId()) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Items that cannot be downloaded, or that are live streams, are
                                // skipped, so the outer method still returns true with nothing
                                // done.
                                if (!audioItem.isDownloadable()) {
                                    break;
                                }
                                if (audioItem.trackType.isLiveStream()) {
                                    break;
                                }
                                // A fresh request code per PendingIntent keeps Android from
                                // matching it to an earlier one built from an equal intent and
                                // reusing that one's extras.
                                int requestCode = IdGenerator.next();
                                // Build up an intent that loads the playlist
                                Intent drpIntent = Audio475942_PlaylistManager.createLoadIntent(this, "Audio475942_playlist.json");
                                // Convert to a pending intent
                                int drpId = IdGenerator.next();
                                PendingIntent drpPendingIntent = PendingIntent.getService(this, drpId, drpIntent, 0);
                                // Get the title
                                String passTitle = audioItem.title;
                                // Build the playable intent
                                Playlist currentPlaylist = playlist;
                                // The play intent names the row index, player type 0, the playlist
                                // id, the manager prefix, the title when it is non-empty and the
                                // load intent, and is then wrapped as a PendingIntent.
                                Intent playableIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY", null, this, AudioService.class);
                                playableIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", position);
                                playableIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playableIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playableIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX", Audio475942_PlaylistManager.getPrefix());
                                if (passTitle != null && !passTitle.isEmpty()) {
                                    playableIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", passTitle);
                                }
                                playableIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT", drpPendingIntent);
                                // The pending intent:
                                PendingIntent playablePendingIntent = PendingIntent.getService(this, requestCode, playableIntent, 0);
                                // If no PendingIntent comes back, a toast is shown and the item
                                // still counts as handled.
                                if (playablePendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // With the cache service bound the download is requested directly
                                // with the PendingIntent; otherwise a DOWNLOAD command intent
                                // carries the URL, AUTOPLAY true and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, playablePendingIntent);
                                } else {
                                    Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", playablePendingIntent);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Download without playing: the same guards as group 11, then downloadNow on
                    // the bound service, or a DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (!audioItem.isDownloadable()) {
                                } else if (audioItem.trackType.isLiveStream()) {
                                } else {
                                    // Start a service to download the item.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadNow(audioItem.url);
                                    } else {
                                        Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 13: {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // command intent when it is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.url);
                                } else {
                                    Intent intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        // Restart rewinds the track to position 0: through the service when this
                        // row is the service's current track, and always through the cache
                        // service's stored position when it is bound.
                        if (audioService == null) {
                            break;
                        }
                        if (playlist == null) {
                            break;
                        }
                        // If it's the currently playing track
                        boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Records whether anything was rewound, so the list is redrawn only then
                        // and the rows can show the new position.
                        boolean cancelsProgress = false;
                        if (isActive) {
                            // startIndex 0 and autoStart false are set before the seek, as every
                            // other service command path in this class does.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackUri = playlist.getUri(position);
                                audioCacheService.setPlaybackPosition(trackUri, 0);
                            }
                            cancelsProgress = true;
                        } else if (audioCacheService != null) {
                            String trackUri = playlist.getUri(position);
                            audioCacheService.setPlaybackPosition(trackUri, 0);
                            cancelsProgress = true;
                        }
                        if (cancelsProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 14:
                    // Play from cache (14) and play after pause (15) both go through playTrack,
                    // which resumes this row.
                    case 15: {
                        playTrack(position);
                        break;
                    }
                    case 16: {
                        if (audioService == null) {
                            break;
                        }
                        if (playlist == null) {
                            break;
                        }
                        // If it's the currently playing track
                        boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Pause only acts when this row is the service's current track in a
                        // matching playlist.
                        if (!isActive) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Command the audio service to pause
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    case 17: {
                        if (audioService == null) {
                            break;
                        }
                        if (playlist == null) {
                            break;
                        }
                        // If it's the currently playing track
                        boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Stop has the same current-track guard as pause.
                        if (!isActive) {
                            break;
                        }
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                getEventName();
                getActivityTitleForAnalytics();
            }
        // Every handled group returns true, including cases where a guard skipped the action.
        return true;
    }

    // Other overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the write-settings screen; on return the
            // permission is checked again, the pending action continues to the storage permission
            // step, or the pending state is cleared.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        // super always sees the result, including for code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Abort on invalid input
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 when there is no playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Single taps.
            if (isPlayingThisPlaylist()) {
                // Tell the audio service to go to the previous track.
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.next) {
            // Single taps.
            if (isPlayingThisPlaylist()) {
                // Tell the audio service to go to the next track.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode in the playlist.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Change repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The local broadcast manager is fetched first because onStart registers receivers with
    	// it.
    	super.onCreate(savedInstanceState);
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475942_activity_title);
        // Look for the music_controls view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // the View returned by inflate() will be the root View from this inflated layout. 
            View view = stub.inflate();
            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (view == null) {
                // Suppress if the load fails.
                stub.setVisibility(View.GONE);
            }
        }
        // Look for the audio play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Look for the previous and next buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Look for the shuffle indicator; if we find it set it up
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Look for the repeat indicator; if we find it set it up
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is expected in audio_main; the fixed-size hint lets the list skip relayout
        // when only item contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label resource is resolved once and reused for the fallback share text.
        if (appLabelResId == -1) {
            appLabelResId = AppDefaults.getLabelRes(this);
        }
        boolean reloadNeeded = false;
        // Restore: a saved GettingTrackInfo means a fetch was under way, so reloadNeeded forces a
        // playlist load that ignores the cached file's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling "LastBad7Html" must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                reloadNeeded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, for example across a rotation, no new
        // work starts and its broadcast will deliver the playlist.
        boolean playlistManagerPresent = Audio475942_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistManagerPresent) {
            // Check if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475942_track_types, R.array.Audio475942_track_files);
            // Expandable lists are loaded from the saved file through the manager, which later
            // sends PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs;
                if (showingTrackInfo || reloadNeeded) {
                    maxAgeMilliSecs = 0L;
                } else {
                    // 24 x 60 x 60 x 1000 = 86,400,000 ms; an older saved file counts as stale,
                    // and 0 above forces a fresh load.
                    maxAgeMilliSecs = 24L * 60L * 60L * 1000L; // 24 Hours;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable list is built here from the four resource arrays with the
                // stored shuffle and repeat modes; its id is the class name, the same id
                // expandPlaylist uses.
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.key = "Audio475942/playlist_906341_532887_475942";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio475942_track_files,
                        R.array.Audio475942_track_titles, R.array.Audio475942_track_descriptions,
                        R.array.Audio475942_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // Without a saved state the flags are recomputed; with one, the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio475942_track_types, R.array.Audio475942_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner now, or marks it to be shown once the menu exists.
            if (Audio475942_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read from the default display when one is available.
            displayRotation = display.getRotation();
        }
        // -1 selects the theme colors until a palette swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog; other ids go to super.
        switch (id) {
            case 2: { //TRACK_INFO_DIALOG
                // 1. Inflate a custom view.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // 2. Build the dialog builder
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear showingTrackInfo, so a later restore does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                       showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, onClickListener);
                builder.setOnCancelListener(onCancelListener);
                // 3. We're done
                return builder.create();
            }
            case 3:
            { // PROGRESS_DIALOG
                ProgressDialog dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getString(R.string.getting_track_info));
                dlgProgress.setIndeterminate(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch, forgets the target track and
                        // discards the dialog, so a late result has nothing left to update.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlgProgress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // If the share option is disabled remove it.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the main ad view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped before super, so later
        // callbacks find nothing to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        // Stops the blink timer so it does not keep toggling the time view after destruction.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionResult = false;
        // actionResult records whether this switch handled the item; unhandled items, including
        // both shuffle entries, go on to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionResult = true;
                break;
            case R.id.refresh:
                // Refresh first stores the scroll position and player state, then asks the manager
                // to expand the playlist again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionResult = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionResult = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionResult = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionResult = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track,
                // appending the URL for network items; without a track it comes from the
                // playlist's current item; empty text falls back to the app label.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isNetworkUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId));
                }
                // Create share intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                actionResult = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(commandIntent);
                }
                actionResult = true;
                break;
        }
        // An unhandled item returns super's result; a handled one returns true.
        if (!actionResult) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row, the player state and the current track so refreshAdapter
        // can scroll back later.
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // TRACK_INFO_DIALOG
                // Only fills the view while the dialog is meant to be shown; each section below
                // hides its heading, line and text when its value is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set values
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Querying the view doesn't do any good. The easiest
                            // solution is to make a Runnable and add it to the
                            // view's message queue.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The restored scroll offset is applied only when a description is
                            // shown, since that is the part that can scroll.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
            }
            case 3: { // PROGRESS_DIALOG
                // With a target track, the fetch is chosen by track type; without one, the spinner
                // removes itself.
                if (gettingTrackInfo != null) {
                    // Check if the track given by gettingTrackInfo is
                    // stream or asset. 
                    final AudioItem item = gettingTrackInfo;
                    if (item.trackType.isLiveStream()) {
                        // Don't re-query if the page hasn't changed.
                        if (!hasNewHtml(item.url)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            // Fetch the page; when done call showTrackInfo()
                            gettingTrackInfo = item;
                            // The result listener clears the task and shows the dialog; the error
                            // listener also records the URL as bad so the next request skips it.
                            MetadataFetchTask.ItemListener listener = new MetadataFetchTask.ItemListener() {
                                @Override
                                public void onResult(TrackMetadata info) {
                                    trackInfoTask = null;
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = item.url;
                                    gettingTrackInfo = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The removal is posted so it runs after the current
                                                // dialog callback has returned.
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            MetadataFetchTask dispatcher = new MetadataFetchTask(listener);
                            trackInfoTask = dispatcher;
                            String url = item.url;
                            String[] params = new String[] {url};
                            dispatcher.execute(params);
                        }
                    } else {
                        gettingTrackInfo = item;
                        // Both outcomes end in showTrackInfo with TrackMetadata.empty(), so the
                        // dialog shows the playlist item's title and description.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                            public void onExtractionError(TrackMetadata extractedInfo) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        };
                        // Get the metadata from one of the audio asset files.
                        if (item.isAsset()) {
                            // Assets are read through a file descriptor from the asset manager;
                            // other non-live tracks are read from their URL by StreamInfoTask.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // playlist may still be null here after a restore. With a non-empty folder the
                                // asset path is folder + "/" + file name; folder "audio" and file
                                // "a.mp3" give "audio/a.mp3". A null or empty folder uses the file
                                // name alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch below then shows the dialog with no metadata.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.url});
                        }
                    }
                } else {
                    // No target track, as after a cancel or a restore without one, so the spinner
                    // is removed on the next pass of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Only SEQUENTIAL ticks "off"; any other mode ticks "on".
                int checkedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Update the repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default pick in case no branch matches.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubItem = subMenu.findItem(modeId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the action types 1, 2 and 3, and they map to the RingtoneManager
        // types 1 (ringtone), 2 (notification) and 4 (alarm).
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetRingtone(pendingPermissionTrack, 1);
                }
                break;
            }
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending action is cleared after every result, including codes passed on to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: EXPANDED pulls the newest expansion, SAVED reloads the file
        // with a 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
        	AdManager.refresh();
            PlaylistStatus status = Audio475942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // If the playlist cached by the manager was successfully expanded
                // get the newest expanded copy.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If the playlist cached by the manager was successfully saved
                // get the saved playlist. Allow for expiration if needed.
                long maxAgeMillis = 24L// hours
                        * 60L// minutes
                        * 60L// seconds
                        * 1000L;// milliseconds
                loadPlaylist(maxAgeMillis);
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
        // Marks that the instance is being kept across a configuration change before the base
        // class supplies the retained object.
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // The fetch target is saved only when set, so a restore with the key missing reads null.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read on every start, so a preference change takes effect after
        // returning to this screen.
        streamType = PodcastPreferences.getPlayerType(this);
        // Bind to the player service
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The return value of bindService becomes cacheServiceBound, so a failed bind is retried
        // on the next start.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Create the audio service receiver to handle statechange events
        // originating in the service.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Create the set ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Create the playlist manager receiver to handle playlist expansion
        // and loading and saving
        if (playlistManagerReceiver == null) {
            IntentFilter expandFilter = new IntentFilter("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expandFilter.addAction("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expandFilter.addAction("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expandFilter.addAction("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFilter.addAction("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.ERROR");
            expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, expandFilter);
            }
        }
        // Called before the service connects, so it normally shows the idle state first;
        // onServiceConnected runs it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio475942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync ends its loop at the next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind is pending, because bindService has already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service reference is dropped with the binding, so the context menu falls back
        // to command intents.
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
        // Cleared so the next start looks the views up again; a null seekBar also ends
        // progressUpdater.
        trackTitleView = null;
        seekBar = null;
        // Removes any refresh spinner and its pending flag.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    private int displayRotation = -1;
    /**
     * playTrack. Play an item from the playlist
     *
     * @param trackIndex is the index for the track to be played.
     */
    private void 
    playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when the service is not bound, so the list can show the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }
        // Get the AudioItem from the playlist.
        AudioItem playableItem = null;
        // The item comes from the adapter rather than the playlist; without an adapter or item
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            playableItem = adapter.getItem(trackIndex);
        }
        if (playableItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // startIndex 0 and autoStart false are set on the service before the play command
                // is sent.
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Reset so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                // If the binding dropped, the play intent is also used to bind again; otherwise
                // the UI is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Show a toast
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls: transport icons, title and both
     * time labels get the primary color, shuffle and repeat get the secondary one.
     */
    private void applyToolbarColor(int statusColor) {
        // Update the stored primary color. -1 means that no color has
        // been selected, so fall back to the toolbar theme.
        if (statusColor == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                statusColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = statusColor;
            }
        } else {
            primaryColor = statusColor;
        }
        // Compute the secondaryColor. 
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }
        // Apply primaryColor to the normal audio player buttons, etc.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimePlaying = (TextView)findViewById(R.id.track_title);
        if (currentTimePlaying != null) {
            currentTimePlaying.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply secondaryColor to shuffle and repeat buttons.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only when playing and the service
        // holds this playlist.
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton =(ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void
    refreshPlaybackUi() {
        // Looked up on each call because onStop drops it and layouts may lack it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // NOTE: Might not be loaded on phone layouts.
        if (seekBar == null) {
            return;
        }
        // When the service is missing or on another playlist, the whole bar is reset to the idle
        // state and the method returns.
        if ((audioService != null) && isPlayingThisPlaylist()) {
        	seekBar.setEnabled(true);
        } else {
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
        // The seek bar works in milliseconds: its maximum is the track duration and its progress
        // the current position.
        if (audioService.hasTrack()) {
            int trackDuration = audioService.getDuration();
            seekBar.setMax(trackDuration);
            // The title is replaced only if the view is not cached, no text is stored, or it still
            // shows no_track, so text from broadcasts is not overwritten.
            if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeText;
            int curMSec = audioService.getCurrentPosition();
            // -1 means the position is unknown; the bar goes to 0 and the label to "0:00".
            if (curMSec != -1) {
                seekBar.setProgress(curMSec);
                timeText = TimeFormatter.format(curMSec);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            int totalMSec = audioService.getDuration();
            if (totalMSec != -1) {
                timeText = TimeFormatter.format(totalMSec);
            } else {
                timeText = "0:00";
            }
            setTotalTime(timeText);
            boolean isPlaying = audioService.isPlaying();
            // Starts the one-second ticks only while playing; progressUpdater keeps re-posting
            // itself from there.
            if (isPlaying) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; the service seeks only when it holds this playlist, while
                // the time label follows the drag either way.
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as able to call; PHONE_TYPE_NONE, as on devices
        // without a phone radio, does not.
        boolean canMakeCall = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return canMakeCall;
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Write-settings is a special permission only from API 23; below that it is granted at
        // install.
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // The action and row are stored first so onActivityResult can continue the action after
        // the settings screen returns.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Present the app settings page where the user can choose to 
                        // enable writing settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio475942.this.pendingPermissionType = -1;
                Audio475942.this.pendingPermissionTrack = -1;
            }
        };
        int titleId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(titleId), clickListener, cancelListener);
    }

    private void setRingtoneWithPermission(final int type, int trackIndex) {
    	// Stored again here so the rationale dialog and onRequestPermissionsResult can continue
    	// the same action.
    	pendingPermissionType = type;
    	pendingPermissionTrack = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Check the write external storage permission status
        int permissionStatus = ContextCompat
           .checkSelfPermission(this, permission);
        // Without storage permission: a rationale dialog if the user has denied before, otherwise
        // a direct request; either way the request code is the action type.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Check if the user has previously denied the permission
            boolean shouldShowRationale = ActivityCompat
               .shouldShowRequestPermissionRationale(this, permission);
            if (shouldShowRationale) {
                // Show a dialog explaining the purpose of the permission request.
            	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			                case DialogInterface.BUTTON_POSITIVE:
			                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			                    // The request code is pendingPermissionType, the same 1, 2 or 3
			                    // that onRequestPermissionsResult switches on.
			                    ActivityCompat.requestPermissions(Audio475942.this, new String[]{permission},
			                            Audio475942.this.pendingPermissionType);
			                    break;
			                default:
					            Audio475942.this.pendingPermissionType = -1;
					            Audio475942.this.pendingPermissionTrack = -1;
			            }
			        }
			    };
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
			            Audio475942.this.pendingPermissionType = -1;
			            Audio475942.this.pendingPermissionTrack = -1;
			        }
			    };
			    int titleId = R.string.file_save_permission_request;
			    showConfirmDialog(getString(titleId), clickListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    type);
            // type is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        } else {
            // Permission has already been granted
        	int ringtoneType;
        	// With permission granted, types 1, 2 and 3 map to the ringtone, notification and
        	// alarm RingtoneManager types; other types start nothing.
        	switch (type) {
        		case 1:
        			ringtoneType = RingtoneManager.TYPE_RINGTONE;
			        startSetRingtone(trackIndex, ringtoneType);
        			break;
        		case 2:
        			ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			        startSetRingtone(trackIndex, ringtoneType);
        			break;
        		case 3:
        			ringtoneType = RingtoneManager.TYPE_ALARM;
			        startSetRingtone(trackIndex, ringtoneType);
        			break;
        	}
        	// The pending action is cleared once it has been started.
        	pendingPermissionType = -1;
        	pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Build a dialog
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument.
        builder.setMessage(text)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener)
           .create()
           .show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the ringtone service's success and error broadcasts; both branches leave
            // the activity unchanged.
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setTotalTime(String timeText) {
        // Looked up once and kept; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even without a view, so it can be saved and compared later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Reads the stored mode name with SEQUENTIAL as default; Enum.valueOf throws
        // IllegalArgumentException for a name that is not a constant.
        SharedPreferences settings = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // The playlist, then the service, then SEQUENTIAL are consulted only when no preferences
        // object was returned.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as the shuffle mode, with OFF as the default.
        SharedPreferences settings = getPreferences2();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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

    private SharedPreferences getPreferences2() {
        // Mode 0 is MODE_PRIVATE; this named file holds shuffle and repeat, while getPreferences
        // holds the scroll position and track.
        SharedPreferences settings = getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", 0);
        return settings;
    }

    private void
    updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Resources resources = getResources();
            int color;
            // SHUFFLE keeps the current icon in the primary color; every other mode resets to the
            // plain shuffle icon in the secondary color.
            switch (playlistMode) {
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    color = secondaryColor;
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    color = secondaryColor;
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void
    updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView radioButton = (ImageView)findViewById(R.id.indicator_repeat);
        Resources resources = getResources();
        if (radioButton != null) {
            int color;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the
            // primary color; OFF and any other mode show the repeat icon in the secondary color.
            switch (repeatMode) {
                case ONE_TRACK: {
                    color = primaryColor;
                    radioButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    color = primaryColor;
                    radioButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    radioButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                case OFF: {
                    color = secondaryColor;
                    radioButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                default: {
                    color = secondaryColor;
                    radioButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
            }
            // This tint is applied last in every case.
            radioButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void
    setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String notificationText) {
        // Update the playlist for the current mode. If shuffle is being
        // turned on, create a new shuffle order.
        if (playlist != null) {
            playlist.shuffleMode = newPlaylistMode;
            if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newPlaylistMode;
            // The service's playlist is reshuffled only when there is no activity playlist or the
            // two hold different items.
            boolean createShuffleOrder =
                    (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !audioServicePlaylist.hasSameItems(playlist));
            if (createShuffleOrder) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newPlaylistMode);
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value at once.
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; indicator taps pass text and get one.
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }

    private void
    setRepeatMode(Playlist.RepeatMode newRepeatMode, String notificationText) {
        // The mode goes to the service as well as the playlist, so the running player follows at
        // once.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and given the activity for its first three arguments; later
        // calls just swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475942));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the last position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row stored by savePlaybackState, defaulting to 0.
            int scrollToIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }
        // Handle autoplay signals
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist, so a paused
                // session of this list is left alone; the request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved file; maxAgeMillis is the age limit for that file,
        // and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final String playlistManagerLoad = "com.dev.app.walid.alshami.Audio475942.PlaylistManager.action.LOAD";
        final String extraFileName = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";
        final String extraMaxAge = "com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS";
        Intent loadIntent = new Intent(playlistManagerLoad, null, this, Audio475942_PlaylistManager.class);
        loadIntent.putExtra(extraFileName, "Audio475942_playlist.json");
        loadIntent.putExtra(extraMaxAge, maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.dev.app.walid.alshami.Audio475942.PlaylistManager.action.SAVE",
                null, this, Audio475942_PlaylistManager.class);
        playlistIntent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475942_playlist.json");
        // The playlist goes to the manager through its static slot, not the intent, and must be
        // set before the service starts.
        Audio475942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void stopBlinking() {
        // Stops the blinking and makes the time visible again, since a blink may have left it
        // INVISIBLE.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Show progress on the refresh action item while the PlaylistManager
    // is working. If the item isn't ready yet, remember to do it later.
    private void updateRefreshItem() {
        // Puts a progress layout in place of the refresh icon; if the item is not created yet, the
        // flag asks onCreateOptionsMenu to do it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = (refreshMenuItem == null);
    }

    // Turn off the progress spinner.
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Restores the normal icon and clears the pending flag.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, for example when no row is fully visible, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        int listItem = position;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listItem);
                if (playlist != null) {
                    // The player state and current track are stored only when a playlist exists;
                    // listIndex is always stored.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the
    // cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the services and playlist
         * through it.
         */
        Audio475942 activity;

        @Override
        protected final Object
        doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService syncCacheService = activity.audioCacheService;
            final Playlist syncPlaylist = activity.playlist;
            // Without both a playlist and a cache service there is nothing to compare and the task
            // reports no change.
            if ((syncPlaylist == null) || (syncCacheService == null)) {
                if (syncPlaylist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Update the cache from the playlist's audio items.
                boolean cacheChangesAllowed = CacheSettings.isCachingEnabled();
                boolean autoDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // Check if the audio service is playing the current playlist.
                if (activity.audioService != null) {
                    boolean sameList = syncPlaylist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so isSameAs
                    // then compares rows against that item.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistIndex;
                    int playlistSize;
                    playlistSize = syncPlaylist.size();
                    // isCancelled is checked on every row so a cancel from onStop ends the loop
                    // early.
                    for (playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem playlistItem = syncPlaylist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.url;
                            boolean isCurrentItem = playlistItem.isSameAs(audioItem);
                            if (syncCacheService.isTracked(playlistUri)) {
                                CacheItem cacheItem = syncCacheService.getCacheItem(playlistUri);
                                if (cacheItem.complete) {
                                    // An entry stays complete only if its file name is non-empty
                                    // and that file exists in the cache path.
                                    boolean sourceFilesOkay = (cacheChangesAllowed
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(syncCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (!sourceFilesOkay) {
                                        // Cache file has been deleted by the user or is unusable
                                        syncCacheService.setComplete(playlistUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded but not yet complete entry becomes complete
                                    // when its file is usable, and NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean sourceFilesOkay = (cacheChangesAllowed
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(syncCacheService.getCachePath(cacheItem.fileName)).exists()));
                                        if (sourceFilesOkay) {
                                            // Cache file is usable
                                            syncCacheService.setComplete(playlistUri, true);
                                        } else {
                                            // Cache file is probably missing or temporary.
                                            syncCacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (autoDownloadAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.trackType.isLiveStream()) {
                                            syncCacheService.downloadNow(playlistItem.url);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // If the item is marked playing but it doesn't match
                                    // the audio service playing state, change the state.
                                    if (!sameList || !isCurrentItem) {
                                        syncCacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Check if the current audio item is the item playing.
                            if (sameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    syncCacheService.setStatus(playlistUri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    syncCacheService.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service doesn't exist so just check if the cache contents
                    // match the playlist
                    int playlistIndex;
                    int playlistSize = syncPlaylist.size();
                    for (playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem playlistItem = syncPlaylist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.url;
                            if (syncCacheService.isTracked(playlistUri)) {
                                CacheItem cacheItem = syncCacheService.getCacheItem(playlistUri);
                                if (cacheItem.complete) {
                                    boolean sourceFilesOkay = (cacheChangesAllowed
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(syncCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (!sourceFilesOkay) {
                                        // Cache file has been deleted by the user or is unusable
                                        syncCacheService.setComplete(playlistUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean sourceFilesOkay = (cacheChangesAllowed
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(syncCacheService.getCachePath(cacheItem.fileName)).exists()));
                                        if (sourceFilesOkay) {
                                            // Cache file is usable
                                            syncCacheService.setComplete(playlistUri, true);
                                        } else {
                                            // Cache file is probably missing or temporary.
                                            syncCacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && boolResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts while another playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                // The state name extra is turned into a PlaybackState, which picks the UI update
                // below.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                        	setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown and the time restarts at
                        // "0:00".
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the blinking time.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so they can show the new state.
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; a non-empty one is blanked when the service is
                // stopped and the current title is not no_track.
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                             (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.walid.alshami.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes the playlists produced by the manager: LOADED and EXPANDED both adopt it with the
         * stored modes, while NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Checked before the field is replaced: true when the service has no playlist
                    // or one matching the old activity playlist.
                    samePlaylist = (servicePlaylist == null) || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio475942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	// Called after the field is replaced, so the method compares the service's
                	// playlist with the new one.
                	t_copyPlayerState(playlist);
                	refreshAdapter();
                	updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager's save action.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the player is paused, show the blinking time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist == null) || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio475942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                    t_copyPlayerState(playlist);
                	refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.walid.alshami.Audio475942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING changes the UI, by hiding the spinner; Enum.valueOf
                    // throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // Copies the service's playback position and state into the new playlist
        // and hands the playlist to the service.
        private void t_copyPlayerState(Playlist myPlaylist) {
            // With no service or no playlist there is nothing to copy or hand over.
            if ((audioService == null) || (myPlaylist == null)) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another instance, its cursor moves to the new list only
                // if the two match.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // Only a copy of the playing playlist takes over its position.
                    if (!servicePlaylist.matches(myPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by URL.
                    if (serviceTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrackIndex = myPlaylist.indexOf(audioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = myPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor unchanged, for
                    // example when the playing track is missing from the new list.
                    if (myPlaylist.isValidIndex(serviceTrackIndex)) {
                        myPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, even if the
                // cursor was not moved.
                myPlaylist.playerState = audioService.getPlaybackState();
            }
            // Inform the service of the new playlist.
            audioService.setPlaylist(myPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the bar and time label once a second while playing; it stops re-posting when
     * playback stops, the service is gone or seekBar is set to null in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curMSec = audioService.getCurrentPosition();
                    if (curMSec != -1) {
                        seekBar.setProgress(curMSec);
                        setCurrentTime(TimeFormatter.format(curMSec));
                    } else {
                        seekBar.setProgress(curMSec);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void
        onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through a reference held in its binder; a null result leaves
            // the playlist sync below skipped.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Resumes the blinking time if the service is already paused on this playlist.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // If the service playlist is null or empty hand it the activity
            // playlist; if it holds the same playlist, adopt the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets the activity's playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service holds matching content, the activity adopts the service's
                    // instance, keeping its cursor and shuffle order, and points the adapter at
                    // it.
                    boolean samePlaylist = playlist.matches(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        	playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Here a pending autoplay request is carried out without checking the playback
                // state, then cleared.
                if (autoPlayTrack >= 0) {
                	playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                	playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update the shuffle indicator
            updateShuffleIndicator(getPlaylistMode());
            // Update the repeat indicator
            updateRepeatIndicator(getRepeatMode());
        }
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void
        onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache service is pointed at the shared file, and the per-activity file is merged
            // into it and deleted, before the sync task reads cache entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio475942_cache.dat");
            // A fresh sync task is started on every cache connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio475942.this; cacheSyncTask.execute();
        }
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from bindService until onStop; it blocks a second bind while one is pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Initial color value used until applyToolbarColor assigns the theme or palette color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags decide which context menu and options menu entries are offered.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; task
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current time label between visible and invisible; paused states start it
     * and stopBlinking stops it and restores visibility.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        private boolean blinkState = false;
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

	// The source string must have failed to produce a title in a prior invocation.
	// If the two strings match, don't try again.
	private boolean hasNewHtml(String newHtml) {
	    // False for a null URL or one equal to lastBadHtml; true otherwise.
	    boolean okay = (newHtml != null);
	    if (okay) {
	        okay = !newHtml.equals(lastBadHtml);
	    }
	    return okay;
	}

	// This method formats the title and description of the track.
	// If it can get the Shoutcast details, it shows them 
	// too. Then, it displays the whole thing.
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Success, hide the progress dialog
		trackInfoTask = null;
		// Posts the dialog switch to the main thread: remove the spinner, fill the track info
		// fields and show dialog 2.
		gettingTrackInfo = null;
		if (handler != null) {
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		            removeDialog(3);
		            // Without stream metadata the title is the track's own title and the stream
		            // section is empty.
		            if (info == null || info == TrackMetadata.empty()) {
		                trackInfoTitle = item.title;
		                trackInfoShoutcast = "";
		            } else {
		            	String newLine = System.getProperty("line.separator");
		                // A non-empty song title is added after two line separators, for example
		                // "Live", break, break, "Song A".
		                trackInfoTitle = (info.getSongTitle().length() > 0) ? 
		                		item.title + newLine + newLine + info.getSongTitle() : item.title;
		                // The stream section lists online or offline, current and unique
		                // listeners, peak, maximum and bitrate, one per line.
		                StringBuilder builder = new StringBuilder();
		                builder.append(getString((info.status != 0) ? 
		                		R.string.metadata_status_online : R.string.metadata_status_offline));
		                builder.append(newLine);
		                builder.append(getString(
		                		R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
		                builder.append(newLine);
		                builder.append(getString(
		                		R.string.metadata_peak_listeners, info.peakListeners));
		                builder.append(newLine);
		                builder.append(getString(
		                		R.string.metadata_max_listeners, info.maxListeners));
		                builder.append(newLine);
		                builder.append(getString(
		                		R.string.metadata_bitrate, info.bitrate));
		                trackInfoShoutcast = builder.toString();
		            }
                    // Artist, album and year are always cleared, so those sections are hidden; the
                    // description comes from the playlist item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
		            showingTrackInfo = true;
		            showDialog(2);
		            hasNewHtml(item.url);
		        }
		    });
		}
	}

    // Builds the "listening to" text for a track: its title with any artist,
    // album and year in parentheses, followed by its URI for remote items.
    private String buildNowPlayingText(AudioItem item) {
        // Examples: title T with artist A and year Y gives "T (A, Y)"; with only album B it gives
        // "T (B)"; a network item adds a space and its URL; no title gives the URL alone. The
        // result is always wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isNetworkUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
    	// Checks in order: external storage mounted, playlist present, valid row, not a live
    	// stream, and a phone radio for ringtones; each failure shows a toast and stops.
    	String externalStorageState = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
    		// The literal 1 is the value of Toast.LENGTH_LONG.
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), 1).show();
    		return;
    	}
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), 1).show();
            return;
        }
        // 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds do not need a phone
        // radio.
        if (!isTelephonyAvailable() && (ringtoneType == 1)) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
        }
        // The service gets the item, the playlist folder and the ringtone type, and reports back
        // through the local broadcasts that SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
    	int titleResId;
    	// Accepts the RingtoneManager values 4 (alarm), 1 (ringtone) and 2 (notification); any
    	// other value throws IllegalArgumentException.
    	switch (ringtoneType) {
    		case 4:
                titleResId = R.string.alarm_sound;
    			break;
    		case 1:
                titleResId = R.string.ringtone;
    			break;
    		case 2:
                titleResId = R.string.notification_sound;
    			break;
    		default: {
            	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    		}
    	}
    	String ringtoneTypeName = getString(titleResId);
    	return ringtoneTypeName;
    }

    private void expandPlaylist() {
        final String playlistManagerExpand = 
        		"com.dev.app.walid.alshami.Audio475942.PlaylistManager.action.EXPAND";
        final String extraFilesResId = "com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID";
        final String extraTitlesResId = "com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID";
        final String extraDescriptionsResId = "com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String extraTrackTypesResId = "com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final String extraFilename = "com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME";
        final String extraSaveAfterExpanding = "com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        Intent expandIntent = new Intent(playlistManagerExpand, null, getApplicationContext(), Audio475942_PlaylistManager.class);
        // Build up the PlaylistExpander to be used.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Audio475942/playlist_906341_532887_475942";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Then put it where the service can get it.
        Audio475942_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(extraFilesResId, R.array.Audio475942_track_files);
        expandIntent.putExtra(extraTitlesResId, R.array.Audio475942_track_titles);
        expandIntent.putExtra(extraDescriptionsResId, R.array.Audio475942_track_descriptions);
        expandIntent.putExtra(extraTrackTypesResId, R.array.Audio475942_track_types);
        expandIntent.putExtra(extraFilename, "Audio475942_playlist.json");
        // Save after expanding makes the expanded list available to later loads.
        expandIntent.putExtra(extraSaveAfterExpanding, true);
        startService(expandIntent);
        // Shows the refresh spinner until PLAYLIST_EXPANDED or an expand error hides it.
        updateRefreshItem();
    }
}
