/*
 * Drives a single audio screen: a track list, a control bar with seek bar, times, shuffle and
 * repeat, and per-track context actions for playback, caching, sharing and setting system sounds.
 * Playback runs in AudioService and downloads in AudioCacheService. The activity binds to both in
 * onStart, unbinds in onStop, and follows their local broadcasts through AudioServiceReceiver. The
 * playlist either comes straight from resource arrays or, when it is expandable, from the playlist
 * manager service, which is asked to load, expand or save it and answers by broadcast to
 * PlaylistManagerReceiver. The activity and the service each hold a playlist, and much of the code
 * reconciles the two, with isPlayingCurrentPlaylist deciding whether the control bar mirrors the
 * service.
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
 * The activity listens in three roles. It takes clicks on the control-bar buttons itself, and it
 * receives row taps and context-menu build requests from the PlaylistAdapter it creates, because
 * it passes itself as both adapter listeners.
 */
public class Audio475928 extends AndromoActivity
                            implements View.OnClickListener,
                                        PlaylistAdapter.PlaylistItemListener,
                                        PlaylistAdapter.PlaylistContextMenuListener
{
    /**
     * Values 1 to 3 each serve three purposes: runtime permission request code, value stored in
     * pendingRequestCode, and context-menu group id for the ringtone, notification and alarm
     * entries. onContextItemSelected, checkAndSetSound and onRequestPermissionsResult all switch
     * on the same numbers, so the three uses must stay equal.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE_CHECK = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK = 3;
    /**
     * Context-menu group ids for Share and Track info. onContextItemSelected routes on the group
     * id alone, so these must stay distinct from 1 to 3 and from 11 to 19.
     */
    private static final int SHARE_GROUP_ID = 4;
    private static final int INFO_GROUP_ID = 6;
    /**
     * Group ids for the cache actions on a row. In every case the menu item id carries the row
     * position, and onContextItemSelected reads it back with getItemId.
     */
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the sound-setting chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
     * track-info id has the same value as the notification request code, but dialog ids and menu
     * or permission codes are never compared with each other.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. It is passed as the MAX_AGE_MILLISECS extra
     * when a saved playlist is loaded on a fresh start or on restart.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    private static boolean defaultEnabled = true;
    /**
     * One ParentChecker shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. The three receivers below are registered through it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver field means "not registered". onStart creates and registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, so each start and
     * stop pair registers each receiver exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both colors are replaced in applyToolbarTheme. primaryColor tints play, pause, prev, next,
     * the title, the times and an active shuffle or repeat indicator. secondaryColor tints the
     * indicators when they are off.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    /**
     * The initial value is a sentinel that onCreate replaces with AppDefaults.getLabelRes. The
     * result feeds the fallback share text, which names the app when no track text can be built.
     */
    int appLabelResId = 0xFFFFFFFF;
    /**
     * Set in onCreateOptionsMenu only when needsRefresh is true, and null otherwise. While it is
     * null, showRefreshProgress cannot attach the spinner and records the request in
     * refreshInProgress instead.
     */
    private MenuItem refreshMenuItem;
    private int toolbarSwatchColor;

    /**
     * True when the track list is produced by the playlist manager service (load, expand, save)
     * rather than built directly from resource arrays. It decides the path taken in onCreate,
     * onRestart and onStop, and it is kept across recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * The list the adapter shows. It is replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance when the two match on connect.
     */
    private Playlist playlist;

    /**
     * The track-info fields hold exactly what the info dialog shows. onSaveInstanceState writes
     * them out, onCreate reads them back, and onPrepareDialog redraws the dialog from them after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is set before
     * showDialog and cleared by showTrackInfo, by a cancelled progress dialog and by onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running info-fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BlinkTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata fetch returned. It is written inside the fetch
     * callback, hence volatile, and hasNewBadUrl compares against it so the same stream's metadata
     * is not fetched twice in a row.
     */
    volatile String lastBadUrl;

    /**
     * Together these remember which sound type and which row a permission flow belongs to while it
     * waits on a dialog, the settings screen or the permission callback. -1 means nothing pending.
     * Each path that ends the flow resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0 if the
     * service is stopped, or paused on another list. onCreate clears it, and it is cleared again
     * once consumed.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * refreshInProgress means a spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu applies it later, and it survives recreation under
     * "StartProgressWhenActionReady". needsRefresh decides whether the refresh item stays in the
     * menu at all.
     */
    private boolean refreshInProgress, needsRefresh;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, even if no title view existed at the time. Several checks
     * compare it with the no_track string to decide whether the title should be rewritten.
     */
    private String statusText;
    /**
     * View references are looked up lazily. onStop nulls titleView and seekBar so they are looked
     * up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. Between the two, serviceBindRequested alone stops onStart from binding a second
     * time, and onStop clears both.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * Taken from the binder's serviceReference in onServiceConnected; null before the first
     * connection and after onDestroy. Most methods check it before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop. cacheServiceBound holds the
     * boolean that bindService returned.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSession cacheListener;

    /**
     * Created on each cache-service connection and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches that decide which context-menu entries and which options-menu share action are
     * offered. The ringtone, notification and alarm switches are checked again when a choice is
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it (the
     * info-dialog steps) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, by the service connection or by refreshPlaylistAdapter, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking stops the
     * timer and forces the label visible, so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both are set in onCreate. Several methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * First stage of setting a sound on API 23 and later. The pending code and row are stored,
     * then the user is asked. OK opens the system write-settings screen, whose result returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS. Cancel, any other button, or dismissing the
     * dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches the same listener to both buttons, so the
                        // `which` argument is what separates OK from Cancel here.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 (M) the WRITE_SETTINGS permission must be granted by the user and is checked
     * with Settings.System.canWrite. On older releases the method treats it as granted and returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Second stage, reached once settings may be written. If storage permission is missing, it
     * either shows a rationale dialog and then requests it, or requests it directly. In both cases
     * the pending pair stays set for onRequestPermissionsResult. If the permission is already
     * held, it sets the sound at once and clears the pending pair.
     */
    private void checkAndSetSound(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the pending field, so the
                                        // permission result maps back to the same sound type that
                                        // started the chain.
                                        ActivityCompat.requestPermissions(Audio475928.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type; for example code 2 becomes
            // TYPE_NOTIFICATION. Any other code sets nothing but still clears the pending pair.
            switch (requestCode)
            {
                case MY_PERMISSIONS_REQUEST_RINGTONE_CHECK:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Localized sound-type name inserted into the error toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException; setRingtone is only called with
     * those three.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, then refuses
     * live streams and refuses ringtones on devices without a phone radio. Each failed check shows
     * its own toast. Otherwise it sends the item, the playlist folder and the type to
     * SetRingtoneService, which reports back through the RINGTONE_SET and ERROR actions that
     * SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int position, int type)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            // A local copy keeps the playlist fixed for the rest of the method even if the field
            // is replaced.
            Playlist p = playlist;
            if (p != null)
            {
                AudioItem item;
                // An out-of-range position leaves item null, which leads to the "could not get
                // selected item" toast.
                if (p.isValidIndex(position))
                {
                    item = p.getItem(position);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // True unless the device reports no phone radio
    private boolean hasTelephony()
    {
        // A missing TelephonyManager also counts as having telephony, so only a device that
        // explicitly reports PHONE_TYPE_NONE loses the ringtone entry.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A single click listener serves both OK and Cancel and tells them apart by `which`.
     * goneListener covers dismissal by back or a touch outside, when neither button is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener goneListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(goneListener)
                .create().show();
    }

    /**
     * Null or empty text is ignored. The shared Toast is created on first use with empty text,
     * then rewritten and shown again for each message.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * When the refresh menu item exists, its icon is swapped for the progress layout and the
     * deferred flag is cleared. Otherwise only refreshInProgress is set, and onCreateOptionsMenu
     * calls this method again once the item is found.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists and clears the deferred flag in either case, so
     * a spinner asked for before the menu existed is also dropped.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Runs only when an expandable screen comes back after being stopped. Ads are refreshed, then
     * the playlist is resynced according to the manager's stored status: EXPANDED starts a new
     * expansion, SAVED reloads the saved file with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio475928_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    /**
     * Gate used by the control bar, the receivers and prev/next. It is false until the service is
     * bound and a playlist exists, and false while the service plays a list that does not match
     * this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is made visible. Pause appears only when `playing` is true and
     * the service is on this screen's list; for example, a service playing another screen's list
     * leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 means "take the accent color of the toolbar theme". If that theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor is then derived from
     * primaryColor through the same theme, or equals primaryColor when there is no theme, and the
     * controls are tinted with the pair.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
                primaryColor = ThemeUtils.getAccentColor(toolbarContext);
            }
        }
        else
        {
            primaryColor = color;
        }

        // Without a toolbar theme, the off-state indicators use the same color as everything else.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary color. updateShuffleIndicator and
        // updateRepeatIndicator later retint them according to the current mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to load the saved playlist JSON, forwarding maxAge. The answer
     * arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475928.PlaylistManager.action.LOAD", null,
                Audio475928.this, Audio475928_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475928_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the persisted shuffle and repeat modes, publishes it to
     * the manager, then asks the manager to fill it from the resource arrays and save it
     * afterwards. The spinner shown at the end is hidden by PLAYLIST_EXPANDED or by an ERROR
     * broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Uses the application context rather than the activity.
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475928.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475928_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio475928/playlist_906341_532887_475928";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The activity class name becomes the playlist id. It is the same id sent as the
        // PLAYLIST_ID extra when download-and-play builds its play intent.
        builder.id = this.getClass().getName();
        Playlist p = builder.build();

        // Published before startService so the manager finds this list when the EXPAND intent
        // arrives.
        Audio475928_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475928_track_files);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475928_track_titles);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475928_track_descriptions);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475928_track_types);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475928_playlist.json");
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * On the first call an adapter is created over the current playlist; later calls only swap the
     * playlist. The scroll position saved by savePlaybackState is restored, then any pending
     * auto-play or refresh is handled once the service is bound. With no recycler view nothing
     * happens.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio475928);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // "listIndex" is written by savePlaybackState in onPause and defaults to the top row.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped or paused on a different list, so it
        // never interrupts playback or restarts a paused track from this list. The request is
        // consumed either way. Example: autoPlayTrack 3 with the service paused on this list plays
        // nothing, and autoPlayTrack becomes -1.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused() && !playingSameList)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                boolean playingSameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !playingSameList)
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Marks the row current, hands the playlist to the service and sends it a play intent with the
     * track index. If the connection has not arrived yet, it binds with that same intent;
     * otherwise it redraws the control bar. Nothing is sent when the adapter has no item at the
     * position or the service is not bound yet.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Clearing startIndex and auto-start makes the service begin at the index in the
                // intent, not resume an earlier position.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes refreshPlayerUi look it up again and
                // rewrite the title with the service's now-playing text.
                titleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadUrl. onPrepareDialog uses it so a live
     * stream's metadata is fetched only when it is not the stream fetched last. Example:
     * lastBadUrl null and any url gives true; the same url again gives false.
     */
    private boolean hasNewBadUrl(String url)
    {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path for that name. CacheSyncTask calls it to check cache records against the disk.
     */
    private boolean hasCachedFile(String fileName)
    {
        AudioCacheService cacheService = audioCacheService;
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Called from the info-fetch callbacks. The fetch fields are cleared at once, and the rest is
     * posted to the handler so the dialogs change on the UI thread. With non-empty metadata, the
     * title gains the current song and a block of server statistics is built; artist, album and
     * year are cleared in every case.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS_ID);
                    String shoutcastInfo = "";
                    // A metadata object identical to TrackMetadata.empty() is handled like null,
                    // so only the plain title is shown.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // The stream's current song goes after a blank line beneath the item
                            // title.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Nine %s slots hold five lines with four separators: status, listeners,
                        // peak, maximum and bitrate.
                        shoutcastInfo = String.format("%s%s%s%s%s%s%s%s%s",
                                getString((metadata.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline),
                                newLine,
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners),
                                newLine,
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners),
                                newLine,
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners),
                                newLine,
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate)
                        );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts scrolled to the top; onPrepareDialog scrolls the
                    // description to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewBadUrl(item.url);
                }
            });
        }
    }

    /**
     * The mode is applied to this screen's playlist and to the service's playlist. When shuffling,
     * the service's list is shuffled separately only if it does not hold the same items as this
     * screen's list, or if this screen has none. The indicator is then updated, the mode persisted
     * under "PLAYLIST_MODE" and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!p.hasSameItems(playlist))
                    {
                        p.shuffle();
                    }
                }
                else
                {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum constant name. getShuffleMode reads it back with valueOf, so
                // renaming a constant makes an older stored value throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any unexpected value through the default label, resets the plain icon and
     * uses the off color. SHUFFLE keeps the current icon and uses the primary color. The tint is
     * applied once, after the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int tint;
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter and the playlist through its field. The
     * indicator is updated, the mode persisted under "REPEAT_MODE", and a toast shown only when
     * text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain icon in the off color, ONE_TRACK the repeat-one icon in the primary
     * color, and ALL_TRACKS the plain icon in the primary color. The filter applied after the
     * switch decides the final tint in each case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int tint;
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the persisted modes, not the fields of any playlist.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The persisted name wins, and a missing key yields SEQUENTIAL, so the playlist, service and
     * default fallbacks run only when getPrefs returns null. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup order as getShuffleMode: persisted "REPEAT_MODE" first, defaulting to OFF; the
     * playlist, service and OFF fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Named preferences file for the shuffle and repeat modes. It is separate from getPreferences,
     * the activity-private file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, and, when a playlist exists, its player state and current
     * index. NO_POSITION, as with an empty list or no fully visible row, is stored as 0. Nothing
     * is written when the layout manager is missing.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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

    // Adopts a newly loaded playlist into the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a different playlist instance that matches the new list, the
        // current index is carried over. The service's index is kept if it still points at the
        // service's current item; otherwise the item is found in the new list, first as an item
        // and then by url. Example: service index 4 while the playing item now sits at row 2 of
        // the new list gives index 2. The player state is copied, and the service then adopts the
        // new list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.isSameInstance(playlist))
                {
                    if (!current.matches(newPlaylist))
                    {
                        // A service playing a list that does not match is left untouched.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one the new list cannot hold, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service holds no playlist, this step is skipped and the new list is set
                // without a player state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Dispatch is by view id. The seven ids mirror the listeners attached in onCreate, and
        // stop is also handled for a layout that provides it.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; // don't try to resume
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays from the playlist's current row, or from row 0 when there is no
                    // playlist.
                    intent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes, reading the persisted one as
                // the starting point.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the
                // persisted mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group id, the pair
        // that onContextItemSelected decodes. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone radio; setRingtone checks
            // this again when the entry is handled.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MY_PERMISSIONS_REQUEST_RINGTONE_CHECK, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }

            // The cache actions (groups 11 to 19) are offered for a track that can be downloaded
            // and is not live, by the state of its cached copy.
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
            {
                // Without a bound cache service, CacheItem.empty() is examined instead, and its
                // state picks the branch below.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
                // A queued or running download offers only Cancel.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.complete)
                {
                    // On the row of the track that the service is on in this list, Play or Pause and Stop
                    // take the place of Play from cache.
                    boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                            && item.isSameAs(audioService.getCurrentItem());
                    // On the service's current row of this list, Pause and Stop are offered while
                    // playing, and Play and Stop while paused; any other cached row gets Play from
                    // cache. Restart and Delete cached are added in each of these cases.
                    if (onThisTrack && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    else if (onThisTrack && audioService.isPaused())
                    {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    else
                    {
                        menu.add(MENU_GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_play_cached);
                    }
                    menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_restart);
                    menu.add(MENU_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cached);
                }
                else
                {
                    // Not cached yet: download and then play, or download only.
                    menu.add(MENU_GROUP_PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public void onPlaylistItemClick(int position)
    {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (position < 0) { return; }

        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position travels as the menu item id. An item with id -1 is not a playlist entry
        // and goes to the base class. Each handled group returns true even when a check inside it
        // stops the action.
        int position = item.getItemId();
        if (position == -1) { return super.onContextItemSelected(item); }

        boolean success = true;
        int groupId = item.getGroupId();

        Intent intent = null;
        switch (groupId)
        {
            case INFO_GROUP_ID:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch behind the progress dialog.
                        this.trackInfoItem = audioItem;
                        this.showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_RINGTONE_CHECK:
                // Each sound type checks the write-settings grant first, then storage permission
                // through checkAndSetSound.
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkAndSetSound(MY_PERMISSIONS_REQUEST_RINGTONE_CHECK, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE_CHECK, position);
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkAndSetSound(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK, position);
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkAndSetSound(MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK, position);
                    }
                }
                break;

            case MENU_GROUP_PLAY_DOWNLOADED:
                // Builds a PLAY intent for AudioService carrying the row, the playlist id, the
                // manager's action prefix, the title and a pending intent that reloads the saved
                // playlist. It is wrapped in a PendingIntent and handed to the cache service along
                // with the download, either by a direct call or by a DOWNLOAD intent with AUTOPLAY
                // true.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        Context context = this;
                        // Each PendingIntent takes a fresh request code from IdGenerator. The
                        // platform treats intents that differ only in extras as the same
                        // PendingIntent, so distinct codes keep one download's play intent from
                        // replacing another's.
                        int requestCode = IdGenerator.next();
                        // This local shadows the field for the rest of the case.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("com.dev.app.walid.alshami.audio.action.PLAY",
                                        null, context, AudioService.class);

                        playIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio475928_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio475928_PlaylistManager.createLoadIntent(context,
                                "Audio475928_playlist.json");
                        PendingIntent pendingCacheIntent =
                                PendingIntent.getService(context,
                                        IdGenerator.next(),
                                        loadIntent, 0);
                        playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                                pendingCacheIntent);
                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(context,
                                        requestCode,
                                        playIntent, 0);
                        // A null PendingIntent means no play action could be built, which is
                        // reported with a toast.
                        if (pendingPlayIntent != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                // Download only: a direct downloadNow when the cache service is bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.downloadNow(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case MENU_GROUP_PLAY_STREAM:
            case MENU_GROUP_PLAY:
                // Play and Play from cache both behave like a row tap.
                playTrackAt(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause acts only when the service is on this list and the row is the current one;
                // otherwise it does nothing.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean playingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    if (playingSamePlaylist && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                // Stop has the same guard as Pause: matching list and current row.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean playingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    if (playingSamePlaylist && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_RESET_POSITION:
                // On the current row of the list being played, the service seeks to 0 and the
                // cache records 0 for the track's uri. For any other row, only the cache record is
                // reset, and only when the cache service is bound. Rows are redrawn only when
                // something was reset.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean reset = false;
                    boolean playingSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    if (playingSamePlaylist && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                            reset = true;
                        }
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_CACHE:
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            this.audioCacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        }
                    }
                }
                break;

            case SHARE_GROUP_ID:
                // Shares the row's "listening to" text, falling back to one naming the app if the
                // text comes out empty.
                if (shareEnabled)
                {
                    Playlist p = playlist;
                    if (p != null)
                    {
                        AudioItem audioItem = p.getItem(position);
                        if (audioItem != null)
                        {
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId));
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                success = super.onContextItemSelected(item);
                break;
        }

        return success;
    }

    private String getListeningToText(AudioItem item)
    {
        // Builds "title (artist, album, year)", leaving out empty parts together with their
        // separators, then appends the url for network items. Example: title A, artist B, no
        // album, year C gives "A (B, C)". With no title, the url alone is used. The result is
        // passed through the listening_to string.
        String message = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                boolean haveArtist = ((item.artist != null)
                        && (item.artist.length() > 0));
                boolean haveAlbum = ((item.album != null)
                        && (item.album.length() > 0));
                boolean haveYear = ((item.year != null)
                        && (item.year.length() > 0));

                message = item.title;
                if (haveArtist || haveAlbum || haveYear)
                {
                    message += " (";
                    if (haveArtist)
                    {
                        message += item.artist;
                        if (haveAlbum)
                        {
                            message += ", " + item.album;
                        }
                        if (haveYear)
                        {
                            message += ", " + item.year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        message += item.album;
                        if (haveYear)
                        {
                            message += ", " + item.year;
                        }
                    }
                    else if (haveYear)
                    {
                        message += item.year;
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
            else if ((item.url != null) && (item.url.length() > 0))
            {
                message = item.url;
            }
        }

        return getString(R.string.listening_to, message);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns: if the grant was given and a sound is pending,
        // the chain continues to the storage-permission check; otherwise the pending pair is
        // cleared. The base class sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1)) {
                    checkAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Sets the sound for pendingTrackIndex only when the storage permission was granted.
        // Unknown codes go to the base class, and the pending pair is cleared after any result,
        // including after setRingtone has run.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_RINGTONE_CHECK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND_CHECK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_ALARM_SOUND_CHECK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // The list scroll and player state are saved on each pause, ready for the next
        // refreshPlaylistAdapter.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change; onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getAudioEventName()
    {
        // "Audio" lowercased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio475928_activity_title);
    }

    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on each call. When the service plays this list, the bar
        // is enabled and the max, position, title and times are set, a one-second progress loop
        // starts if playing, and a seek listener is installed. Otherwise the bar resets to "no
        // track", blinking stops and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view is not cached, no status was set,
                    // or the status still reads no_track, so error text shown in the title is not
                    // overwritten.
                    if ((titleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    // A position of -1 means the service cannot report one, so the bar and label
                    // show 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int totalTime = audioService.getDuration();
                    timeStr = (totalTime != -1)
                            ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(timeStr);
                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every second while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Only drags by the user seek the service. The code's own
                                // setProgress calls arrive with fromUser false, so they do not
                                // feed back into seekTo.
                                if (fromUser && (audioService != null))
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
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
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the bar and the current-time label to zero, looking the bar up if it is not cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stops only when the label exists, and forces it visible so a pause blink never leaves it
        // hidden.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String timeStr)
    {
        // Lazy lookup; when the view is missing the text is dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when no title view exists, so later checks against no_track
        // still see the intended text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is taken from the binder's serviceReference; if that returns null,
            // audioService stays null and the checks below skip the rest.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();

            serviceBound = true;
            // Marked bound before the UI refresh, which relies on audioService being set.
            refreshPlayerUi();

            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // Adopt the service's playlist when it matches this one
                Playlist p = audioService.getPlaylist();
                // A service holding a non-empty matching list has that instance adopted, so the
                // screen shows the live current index. A null or empty service list receives this
                // screen's list. A non-empty list that does not match is left alone on both sides.
                if ((p != null) && (p.size() != 0))
                {
                    if (playlist.matches(p))
                    {
                        playlist = p;
                        audioService.startIndex = 0; // don't try to resume
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; // don't try to resume
                    audioService.setAutoStart(false);
                }
                // A pending auto-play or refresh plays here without the stopped or paused checks
                // used in refreshPlaylistAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            // Once connected, the cache service is pointed at "audio_cache.dat", mergeAndDelete is
            // called with this screen's cache file name, and a new CacheSyncTask reconciles the
            // records.
            audioCacheService = (AudioCacheService) b.serviceReference.get();

            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio475928_cache.dat");
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio475928.this; cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheListener is dropped along with the bound flag.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * A background pass over the playlist that makes the cache records agree with the files on
     * disk and with what the service is playing. The `activity` field must be set before execute,
     * and the Boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio475928 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            Playlist p = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;

            if ((p != null) && (cacheService != null))
            {
                // Caching turned off counts as "no cached file", so complete flags are cleared as
                // records are checked.
                boolean useCache = CacheSettings.isCachingEnabled();
                boolean downloadAutomatically = CacheSettings.isAutoDownloadEnabled();
                AudioService s = activity.audioService;

                // With the service bound, each tracked row is checked. Complete without a file
                // becomes incomplete; DOWNLOADED becomes complete when the file exists and NONE
                // when it does not; queued rows start downloading when auto-download is on;
                // PLAYING or STREAMING on a row the service is not playing becomes STOPPED.
                // Finally the service's current row receives its live state.
                if (s != null)
                {
                    boolean playingCurrentPlaylist = p.matches(s.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(); the live-state block below also requires
                    // playingCurrentPlaylist.
                    AudioItem item = (playingCurrentPlaylist ? s.getCurrentItem() :
                            AudioItem.empty());
                    int len = p.size();
                    for (int i = 0; i < len; ++i)
                    {
                        // The check on each row lets onStop's cancel end the pass early.
                        if (isCancelled()) { break; }
                        AudioItem ai = p.getItem(i);
                        if (ai != null)
                        {
                            String uri = ai.url;
                            boolean isCurrent = ai.isSameAs(item);
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem ci = cacheService.getCacheItem(uri);
                                if (ci.complete)
                                {
                                    boolean hasCache = useCache && activity.hasCachedFile(ci.fileName);
                                    if (!hasCache)
                                    {
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCache = useCache && activity.hasCachedFile(ci.fileName);
                                    if (hasCache)
                                    {
                                        cacheService.setComplete(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                if (downloadAutomatically && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (ai.isDownloadable() && !ai.trackType.isLiveStream())
                                    {
                                        cacheService.downloadNow(ai.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playingCurrentPlaylist || !isCurrent)
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (playingCurrentPlaylist && isCurrent)
                            {
                                if (s.isPlaying())
                                {
                                    if (s.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (s.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only file presence is reconciled. The continue
                    // statements skip both unchanged complete rows and rows in other states, so
                    // `changed` is set only when a record was actually updated.
                    int len = p.size();
                    for (int i = 0; i < len; ++i)
                    {
                        if (isCancelled()) { break; }
                        AudioItem ai = p.getItem(i);
                        if (ai != null)
                        {
                            String uri = ai.url;
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem ci = cacheService.getCacheItem(uri);
                                if (ci.complete)
                                {
                                    boolean hasCache = useCache && activity.hasCachedFile(ci.fileName);

                                    if (hasCache)
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        cacheService.setComplete(uri, false);
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasCache = useCache && activity.hasCachedFile(ci.fileName);
                                    if (hasCache)
                                    {
                                        cacheService.setComplete(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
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
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Runs on the UI thread, and redraws the rows only if the pass changed something and
            // was not cancelled.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Publishes the current playlist to the manager, then asks it to save to the JSON file.
        // The order matters because the manager reads the published list when the SAVE intent
        // arrives.
        Intent intent = new Intent("com.dev.app.walid.alshami.Audio475928.PlaylistManager.action.SAVE", null,
                this, Audio475928_PlaylistManager.class);
        intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", "Audio475928_playlist.json");

        Audio475928_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each run copies the service position to the bar and label, and reposts itself after one
     * second while playing. The loop ends when playback pauses or stops, or when the service or
     * the bar is null; onStop nulls the bar, which ends it.
     */
    Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 is passed straight to the bar, which clamps progress to its range, so
                        // it shows 0.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the pending info item, the last fetched stream url, the dialog fields and, while
        // the dialog is open, the description's scroll offset read from its scroll view. It also
        // saves the refresh flags, the expandable flag and the status text. onCreate reads back
        // the same keys, so both sides must change together.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key string is used exactly as written in both places.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order: toolbar, control stub, button listeners, list, label, saved state, auto-play
        // extra, then the choice of how to obtain the playlist, and finally volume, ads, rotation
        // and theme.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475928_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated control bar keeps the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Base setup for the list; later code assumes recyclerView is non-null.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelResId == 0xFFFFFFFF)
        {
            this.appLabelResId = AppDefaults.getLabelRes(this);
        }

        boolean haveSavedInstance;
        if (savedInstanceState != null)
        {
            // haveSavedInstance ends up true when the info dialog was showing or a fetch was
            // pending at save time.
            haveSavedInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveSavedInstance;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                haveSavedInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            haveSavedInstance = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // If the manager is idle, an expandable screen asks for its saved playlist, while a plain
        // one builds its list from the four resource arrays and shows it at once. If the manager
        // is busy, the screen waits for its broadcast.
        if (!Audio475928_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475928_track_types, R.array.Audio475928_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // A fresh start with no dialog and no saved fetch loads with the one-day limit
                // (86,400,000 ms); recreation with the dialog open or a fetch pending passes 0.
                long maxAge = (!showingTrackInfo && !haveSavedInstance) ? MILLISECONDS_PER_DAY : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio475928/playlist_906341_532887_475928";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio475928_track_files,
                        R.array.Audio475928_track_titles,
                        R.array.Audio475928_track_descriptions,
                        R.array.Audio475928_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is loading, a first create recomputes the expandable flag; after
            // recreation the saved values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio475928_track_types, R.array.Audio475928_track_files);
                needsRefresh = playlistExpandable;
            }

            // A running expansion gets its spinner back, deferred until the menu exists.
            if (Audio475928_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's accent color.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is shown as an icon when enabled and removed otherwise. The refresh
        // item is kept only when needsRefresh is true, and it picks up a spinner that was
        // requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes in the base class's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again once the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused. The track-info view is inflated here
        // and kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. OK or
        // cancel clears showingTrackInfo, so a closed dialog is not restored.
        Dialog dialog = null;
        Context context;
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                context = this;
                LayoutInflater factory = LayoutInflater.from(context);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(context)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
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
                                }
                            )
                            .create();
                    break;
            case DIALOG_PROGRESS_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it fresh. The listener acts only while a task is recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return pd;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the progress dialog it starts the right fetch; for the
        // info dialog it fills the sections from the stored fields.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_PROGRESS_ID:
            {
                final AudioItem item = this.trackInfoItem;
                if (item != null)
                {
                    // Live streams fetch metadata only for a url other than the last one fetched;
                    // repeating the same stream shows the dialog at once with empty metadata.
                    if (item.trackType.isLiveStream())
                    {
                        if (hasNewBadUrl(item.url))
                        {
                            this.trackInfoItem = item;
                            MetadataFetchTask.ItemListener callback
                                    = new MetadataFetchTask.ItemListener() {
                                @Override
                                public void onResult(
                                        TrackMetadata metadata)
                                {
                                    Audio475928.this.lastBadUrl = item.url;
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        this.trackInfoItem = item;
                        // The callback opens the info dialog through showTrackInfo with empty
                        // metadata, so the dialog shows the title and description.
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(
                                             TrackInfo metadata)
                            {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset())
                        {
                            // Read the track info from the bundled asset
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the url as it is.
                                String path = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + uri : uri;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch clears the fetch state and removes
                                // the progress dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null)
                                {
                                    // Posted, so the removal runs after the current showDialog
                                    // call has returned.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Read the track info from the stream
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // With no item pending, for example after recreation, the progress dialog is
                    // removed again.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS_ID);
                            }
                        });
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_ID:
                // Each section's heading, rule and text are shown only when its field is non-empty
                // and hidden otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTv != null)
                    {
                        titleTv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeaderView != null)
                        {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTv != null)
                        {
                            artistTv.setText(trackInfoArtist);
                            artistTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeaderView != null)
                        {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTv != null)
                        {
                            artistTv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeaderView != null)
                        {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTv != null)
                        {
                            albumTv.setText(trackInfoAlbum);
                            albumTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeaderView != null)
                        {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTv != null)
                        {
                            albumTv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeaderView != null)
                        {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTv != null)
                        {
                            yearTv.setText(trackInfoYear);
                            yearTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeaderView != null)
                        {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTv != null)
                        {
                            yearTv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeaderView != null)
                        {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTv != null)
                        {
                            shoutcastTv.setText(trackInfoShoutcast);
                            shoutcastTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeaderView != null)
                        {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTv != null)
                        {
                            shoutcastTv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeaderView != null)
                        {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTv != null)
                        {
                            descriptionTv.setText(trackInfoDescription);
                            descriptionTv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted, so the saved offset is applied after the new text is in
                                // place.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeaderView != null)
                        {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTv != null)
                        {
                            descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Each start rereads the player type, binds the audio service with a START intent unless
        // bound or already pending, binds the cache service, registers the three receivers and
        // redraws the control bar. onStop undoes each step.
        this.playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dev.app.walid.alshami.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes the result of bindService, so a failed bind is retried on the
        // next start.
        if (!cacheServiceBound) { cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE); }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable)
        {
            if (!Audio475928_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // Cancelling stops the sync loop at its next row check, and the null result is ignored
            // in onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection has arrived or is still pending.
        if (serviceBound || serviceBindRequested)
        {
            // The same connection object that was bound is unbound, and both flags are cleared.
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The cache service reference is dropped along with the binding.
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; audioCacheService = null; }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces new lookups, and a null seekBar also ends the progress
        // loop.
        titleView = null;
        seekBar = null;
        // Removes any spinner, so a refresh still running must show it again after restart.
        hideRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onDestroy()
    {
        // Fetch, service reference and blink timer are released before the base class finishes
        // destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor)
    {
        // A title color of -1 leaves the control bar's background unchanged; the body text color,
        // possibly -1 for the theme accent, retints the controls.
        if (titleColor != -1)
        {
            this.toolbarSwatchColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh, share, stop, the repeat entries (when a playlist exists) and go-to-current mark
        // the item handled. The shuffle entries do not, so they also reach the base class.
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll and state are saved before expanding, so the reloaded list can
                // restore them.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                String text = "";
                // The share text prefers the service's now-playing text plus the url of a network
                // item, then the playlist's current row; it falls back to text naming the app.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isNetworkUrl())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            String uri = currentItem.url;
                            text += uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Shows only a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu is about to be shown.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode currentShuffleMode
                        = getShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_off;
                switch (currentShuffleMode)
                {
                    case SEQUENTIAL:
                        shuffleModeId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeMenuItem = shuffleMenu.findItem(shuffleModeId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (currentRepeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = repeatMenu.findItem(repeatModeId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_LOADED installs the manager's list with the persisted modes, syncs the
            // service, redraws, saves and refreshes the player. PLAYLIST_NOT_LOADED falls back to
            // expansion. PLAYLIST_EXPANDED installs the list without saving and hides the spinner.
            // ERROR hides the spinner only for ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: the service adopts the
                // new list only if it exists and holds either no list or one matching the old
                // list. Example: a service with no list adopts it.
                boolean adoptPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio475928_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter redraws, so the current index is
                    // already carried over when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean adoptPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio475928_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.walid.alshami.Audio475928.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name outside PlaylistStatus; the two other error
                    // statuses take no action.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service is playing this screen's list.
            // STATE_CHANGED updates the buttons, title, blinking and rows; POSITION_CHANGED moves
            // the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the message in the
            // title.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
                intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");
                // While the service is stopped and a real title is showing, incoming text is
                // replaced by an empty title. Missing or empty text shows no_track.
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.walid.alshami.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title.
                String message = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
}
