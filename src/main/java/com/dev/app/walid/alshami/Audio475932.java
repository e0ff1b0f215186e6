/*
 * Presents a list of audio tracks with a toolbar panel of playback controls and a seek bar, while
 * playback runs in AudioService and downloads in AudioCacheService. Both services are bound in
 * onStart and unbound in onStop. Three local broadcast receivers registered there carry state from
 * the player, the ringtone service and Audio475932_PlaylistManager back into the views. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager, which hands it over through its shared playlist slot before broadcasting. Shuffle and
 * repeat choices persist in a private preferences file, and per-track context menu actions chain
 * through permission requests, track info dialogs and cache requests.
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
import java.util.HashMap;

/**
 * Implements the click, playlist-item and context-menu callbacks itself, and is passed three times
 * to the PlaylistAdapter constructor in refreshPlaylistView, so row taps and row context menus
 * come back to onPlaylistItemClick and onCreatePlaylistContextMenu here.
 */
public class Audio475932 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

   /**
    * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them.
    * Showing the "getting" dialog is what starts the background lookup, and its result replaces it
    * with the track info dialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Context menu group ids. onCreatePlaylistContextMenu adds each entry with one of these as its
    * group and the playlist position as its item id, and onContextItemSelected switches on the
    * group to choose the action. MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM (1, 2 and 3) also
    * serve as runtime permission request codes and as the value of pendingPermissionRequest.
    */
   private static final int MENU_RINGTONE = 1;
   private static final int MENU_NOTIFICATION = 2;
   private static final int MENU_ALARM = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_TRACK_INFO = 6;
   private static final int MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_PLAY = 14;
   private static final int MENU_PLAY_NOW = 15;
   private static final int MENU_PAUSE = 16;
   private static final int MENU_STOP = 17;
   private static final int MENU_REWIND = 18;
   private static final int MENU_DELETE = 19;

   private static boolean enabled = true;

   /**
    * Track info view.
    */
   private View trackInfoView;

   /**
    * Track info Y scroll position.
    */
   int trackInfoScrollY;

   /**
    * Task to retrieve track information.
    */
   BlinkTask currentTask;

   /**
    * Checks if parent activity class is in the manifest.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Last stream URL that had no Shoutcast metadata.
    */
   volatile String lastBadHtml;

   /**
    * Can download playlist from the Internet?
    */
   private boolean playlistExpandable;

   /**
    * Start from the beginning of the playlist after loading it?
    */
   private boolean startFromBeginning;

   /**
    * Retaining instance.
    */
   private boolean retainingInstance;

   /**
    * Recycler view for displaying the items in the playlist.
    */
   protected RecyclerView recyclerView;

   /**
    * Layout manager for the recycler view.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh menu item.
    */
   private MenuItem refreshMenuItem;

   /**
    * Start the progress spinner when the action item is ready.
    */
   private boolean refreshInProgress;

   /**
    * Is there a refresh action in the action bar?
    */
   private boolean needRefreshAction;

   /**
    * Is the track information dialog showing?
    */
   boolean showingTrackInfo;

   /**
    * Track info title.
    */
   String trackInfoTitle;

   /**
    * Track info album.
    */
   String trackInfoAlbum;

   /**
    * Track info artist.
    */
   String trackInfoArtist;

   /**
    * Track info year.
    */
   String trackInfoYear;

   /**
    * Track info shoutcast.
    */
   String trackInfoShoutcast;

   /**
    * Track info description.
    */
   String trackInfoDescription;

   /**
    * Playlist
    */
   private Playlist playlist;

   /**
    * Pending file save request.
    */
   private CacheSession pendingRequest;

   /**
    * Item whose track information is being retrieved.
    */
   AudioItem pendingTrackInfoItem;

   /**
    * Pending permission request code.
    */
   private int pendingPermissionRequest = -1;

   /**
    * Pending track index.
    */
   private int pendingTrackIndex = -1;

   /**
    * Create a description of the track.
    *
    * @param audioItem The track to get the description of.
    * @return A description of the track.
    */
   private String describeTrack(AudioItem audioItem)
   {
      // Builds "title (album, artist, year)" from the parts that are non-empty, appends the URL
      // for network items, and formats the whole through R.string.listening_to. For example, title
      // "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". A network item
      // then gains a space and its url.
      String description = "";
      if(audioItem != null)
      {
         String title = audioItem.title;
         if(title != null && title.length() > 0)
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            description = title;
            // The parentheses appear only when at least one of album, artist or year is non-empty,
            // so a bare title stays without "()".
            if(hasAlbum || hasArtist || hasYear)
            {
               description += " (";
               if(hasAlbum)
               {
                  // With an album present, artist and year follow it after commas. Without an
                  // album, the artist leads and the year follows, so no leading comma is ever
                  // produced.
                  description += album;
                  if(hasArtist)
                     description += ", " + artist;
                  if(hasYear)
                     description += ", " + year;
               }
               else if(hasArtist)
               {
                  description += artist;
                  if(hasYear)
                     description += ", " + year;
               }
               else if(hasYear)
                  description += year;
               description += ")";
            }

            // Some items also share their URL.
            if(audioItem.isNetworkUrl())
            {
               if(description.length() > 0)
                  description += " ";
               description += audioItem.url;
            }
         }
         else
         {
            // Without a title the url is used alone. With neither a title nor a url, the
            // description stays empty until it is formatted below.
            String uri = audioItem.url;
            if(uri != null && uri.length() > 0)
               description = audioItem.url;
         }
      }

      // The built text, even when empty, is formatted into the listening_to template, so callers
      // receive the template output rather than the raw description.
      description = getString(R.string.listening_to, description);
      return description;
   }

   /**
    * Set whether shuffle is off or on for the playlist and audio
    * service.
    *
    * @param shuffle The ShuffleMode.
    * @param toast If not null, show the String in a Toast when changing.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String toast)
   {
      // Applies the mode to the local playlist and then to the service's playlist, repaints the
      // indicator, persists the mode under "PLAYLIST_MODE" (the key getShuffleMode reads), and
      // finally shows the toast. Choosing SHUFFLE reorders immediately. Choosing SEQUENTIAL only
      // changes the mode field.
      if(playlist != null)
      {
         playlist.shuffleMode = shuffle;
         if(shuffle == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = null;
      if(audioService != null)
         servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffle;
         if(shuffle == Playlist.ShuffleMode.SHUFFLE)
         {
            // When the service's playlist has the same items as the local one, it is not shuffled
            // again. After onServiceConnected adopts the service copy, both fields hold the same
            // object, so the shuffle above has already covered it.
            if(playlist == null || !servicePlaylist.hasSameItems(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffle);

      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if(ed != null)
         {
            // The mode is stored by its enum name so getShuffleMode can rebuild it with valueOf.
            // commit writes synchronously, so a read straight afterwards, such as the one in
            // onPrepareOptionsMenu, sees the new value.
            ed.putString("PLAYLIST_MODE", shuffle.name());
            ed.commit();
         }
      }

      if(toast != null && toast.length() > 0)
         showToast(toast);
   }

   /**
    * Update the shuffle indicator icon based on the ShuffleMode.
    *
    * @param shuffle The ShuffleMode.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
   {
      // Tints the shuffle button by mode. SHUFFLE keeps whatever drawable the button already has
      // and tints it with activeTint. SEQUENTIAL resets the shuffle icon and uses inactiveTint.
      // Any other value resets the icon, tints it inactive and returns before the shared filter
      // call after the switch.
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null)
      {
         int color;
         switch(shuffle)
         {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().
                       getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveTint;
               break;

            case SHUFFLE:
               color = activeTint;
               break;

            default:
               shuffleButton.setImageDrawable(getResources().
                       getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Get whether shuffle is off or on for the playlist and audio service.
    * @return The ShuffleMode. Defaults to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      // Reads "PLAYLIST_MODE", with the SEQUENTIAL name as the default. valueOf throws
      // IllegalArgumentException for a stored string that names no constant. The fallback chain
      // below (local playlist, then service, then SEQUENTIAL) is reached only when
      // getAudioPreferences returns null, because valueOf never yields null.
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null)
      {
         String defaultShuffle = Playlist.ShuffleMode.SEQUENTIAL.name();
         mode = Playlist.ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", defaultShuffle));
      }
      if(mode == null)
      {
         if(playlist != null)
            mode = playlist.shuffleMode;
         else if(audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Set the RepeatMode for the playlist and audio service.
    *
    * @param repeat The RepeatMode.
    * @param toast If not null, show the String in a Toast when changing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String toast)
   {
      // Pushes the repeat mode to the service and the local playlist, repaints the indicator,
      // persists the mode under "REPEAT_MODE" for getRepeatMode, and shows a non-empty toast.
      if(audioService != null)
         audioService.setRepeatMode(repeat);
      if(playlist != null)
         playlist.repeatMode = repeat;

      updateRepeatIndicator(repeat);

      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if(ed != null)
         {
            ed.putString("REPEAT_MODE", repeat.name());
            ed.commit();
         }
      }

      if(toast != null && toast.length() > 0)
         showToast(toast);
   }

   /**
    * Update the repeat icon display based on the RepeatMode.
    *
    * @param repeat The repeat mode.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeat)
   {
      // Picks the icon and tint by repeat mode. OFF and ALL_TRACKS use the plain repeat icon and
      // ONE_TRACK uses the repeat-one icon. OFF ends with inactiveTint, and both repeating modes
      // end with activeTint from the filter applied after the switch.
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if(repeatView != null)
      {
         int color;
         switch(repeat)
         {
            case OFF:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveTint;
               break;
            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeTint;
               break;
            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int primaryColor =
                       ThemeUtils.resolveColor(Audio475932.this, R.attr.colorPrimary);
               repeatView.setColorFilter(primaryColor);
               color = activeTint;
               break;
            default:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Get the RepeatMode for the playlist and audio service.
    * @return The RepeatMode. Defaults to Playlist.RepeatMode.OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // Same pattern as getShuffleMode. The default stored name is OFF, and the in-memory
      // fallbacks are used only when there are no preferences.
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null)
      {
         String defaultRepeat = Playlist.RepeatMode.OFF.name();
         mode = Playlist.RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", defaultRepeat));
      }
      if(mode == null)
      {
         if(playlist != null)
            mode = playlist.repeatMode;
         else if(audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Show the pause button while playing the current playlist, the play
    * button otherwise.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The playing flag counts only when the service is playing this activity's own playlist, so
      // the play button shows whenever the service is busy with some other playlist. When both
      // buttons are found, exactly one of them is visible.
      isPlaying = isPlaying && isPlayingCurrentPlaylist();

      // Update the play/pause buttons in the actionbar.
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Is this URL different from the last one that had no Shoutcast metadata?
    *
    * @param html The stream URL.
    */
   private boolean isDifferentFromLastHtml(String html)
   {
      // Returns false for a null URL and for the URL last stored in lastBadHtml. The metadata
      // listener in onPrepareDialog sets lastBadHtml when a stream returns no Shoutcast metadata,
      // so that stream is not queried again.
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Show a toast message.
    *
    * @param message The message.
    */
   private void showToast(String message)
   {
      // A single Toast is created lazily and reused. Rapid messages, such as repeated shuffle or
      // repeat taps, replace the text of that toast instead of queueing new ones. Null and empty
      // messages are ignored.
      if(message != null && message.length() > 0)
      {
         if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Apply a color tint to the music controls.
    *
    * @param toolbarTint The color tint, or -1 to use the toolbar theme.
    */
   private void applyToolbarTint(int toolbarTint)
   {
      // Make sure that we can see the play/pause buttons and the
      // "No track" text in the toolbar panel.
      if(toolbarTint == -1)
      {
         // With -1, the accent colour of the toolbar theme becomes activeTint. If the theme
         // attribute resolves to 0, activeTint keeps its previous value, which is the field's
         // initial value when called from onCreate. Any other argument is taken directly as the
         // active colour.
         int toolbarThemeResId =
               ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
         if(toolbarThemeResId != 0)
         {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            activeTint = toolbarTint;
         }
      }
      else
         activeTint = toolbarTint;

      // inactiveTint starts equal to activeTint and is replaced by a secondary colour derived from
      // the toolbar theme and activeTint when that theme exists.
      inactiveTint = activeTint;

      int toolbarThemeResId =
            ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
      if(toolbarThemeResId != 0)
      {
         inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeTint);
      }

      // The play, pause, previous and next buttons and the title and time texts all take the
      // active colour so they stay readable on the panel.
      ImageView playImageView = (ImageView)findViewById(R.id.play);
      if(playImageView != null)
         playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
      if(pauseImageView != null)
         pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

      TextView titleTextView = (TextView)findViewById(R.id.track_title);
      if(titleTextView != null)
         titleTextView.setTextColor(activeTint);
      TextView currentTimeTextView =
            (TextView)findViewById(R.id.time_current);
      if(currentTimeTextView != null)
         currentTimeTextView.setTextColor(activeTint);

      ImageView prevImageView = (ImageView)findViewById(R.id.prev);
      if(prevImageView != null)
         prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      ImageView nextImageView = (ImageView)findViewById(R.id.next);
      if(nextImageView != null)
         nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

      // Shuffle and repeat start with the inactive colour. updateShuffleIndicator and
      // updateRepeatIndicator re-tint them according to the current mode the next time the
      // indicators are updated.
      ImageView shuffleImageView =
              (ImageView)findViewById(R.id.indicator_shuffle);
      if(shuffleImageView != null)
         shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      ImageView repeatImageView =
              (ImageView)findViewById(R.id.indicator_repeat);
      if(repeatImageView != null)
         repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

      TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
      if(totalTimeTextView != null)
         totalTimeTextView.setTextColor(activeTint);
   }

   /**
    * Set in onServiceConnected and cleared in onDestroy. Most player actions check it for null,
    * because taps can arrive before the binding completes.
    */
   private AudioService audioService;

   /**
    * playerBound becomes true once connected. bindingRequested is set as soon as bindService is
    * called, so onStart and playTrack do not bind a second time while a connection is pending.
    * onStop unbinds when either flag is set and then clears both.
    */
   private boolean playerBound = false;
   private boolean bindingRequested = false;

   /**
    * Connection to AudioService. On connect it syncs the controls, reconciles the local and
    * service playlists, and runs any pending automatic playback.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to the service, cast the IBinder and get the service instance
         ServiceBinder binder = (ServiceBinder) service;
         // The binder exposes the service through a reference whose get may return null. The
         // checks that follow treat that case like an unbound service.
         audioService = (AudioService) binder.serviceReference.get();
         playerBound = true;

         refreshPlayerState();

         // If the service is paused on this playlist when the activity attaches, the current-time
         // text resumes blinking, matching the Paused broadcast handling.
         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            // If the service already holds a non-empty playlist that matches the local one, the
            // activity switches to the service's object so both share one current index and state,
            // and the adapter is repointed to it. An empty or missing service playlist is replaced
            // by the local one. A non-empty playlist that does not match is left in the service.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  // Use the service's copy of the same playlist.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }

            // Pending automatic playback runs here or in refreshPlaylistView, whichever first has
            // both the playlist and the service. autoPlayTrack from the launch intent takes
            // precedence over startFromBeginning, and each is cleared after use so it fires only
            // once.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               startFromBeginning = false;
            } else if (startFromBeginning) {
               playTrack(0);
               startFromBeginning = false;
            }
         }

         updateIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         playerBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. On connect it selects "audio_cache.dat" as the current file,
    * merges and deletes the file named by File_txt_merge, and then starts CacheSyncTask to
    * reconcile the playlist items with the cache. owner is assigned before execute because
    * doInBackground reads it on the worker thread.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheServiceBound = true;

         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete(File_txt_merge);
         trackInfoTask = new CacheSyncTask(); trackInfoTask.owner = Audio475932.this; trackInfoTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Losing the cache service also drops the pending save request, since that request
         // belonged to the lost connection.
         cacheServiceBound = false;
         pendingRequest = null;
      }
   };

   /**
    * Colours shared by the controls and the shuffle and repeat indicators. applyToolbarTint
    * overwrites them in onCreate and again when onToolbarSwatchReady supplies the toolbar text
    * colour.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;

   /**
    * Gates the ringtone entry of the row context menu and its handling in onContextItemSelected.
    * The notification, alarm and share flags below work the same way for their entries.
    */
   private boolean ringtoneMenuEnabled = true;

   private boolean notificationMenuEnabled = true;

   private boolean alarmMenuEnabled = true;

   private boolean shareMenuEnabled = true;

   /**
    * Controls whether onCreateOptionsMenu keeps the share action and pins it to the toolbar, or
    * removes it.
    */
   private boolean shareVisible = true;

   /**
    * Did we start this activity so an item in the playlist would be played
    * automatically?
    */
   private int autoPlayTrack = -1;

   /**
    * Flipped on every BlinkTimer tick. The time is shown when the flag is true and hidden when it
    * is false, so two ticks make one full blink.
    */
   private boolean blinkVisible;

   /**
    * Blinks the current time while playback is paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
      // Does nothing until the time text view has been looked up by setCurrentTime, because it
      // only toggles an existing view.
      if(currentTimeText != null)
      {
         if(blinkVisible) {
            currentTimeText.setVisibility(View.VISIBLE);
         } else {
            currentTimeText.setVisibility(View.INVISIBLE);
         }
         blinkVisible = !blinkVisible;
      }
   }} );

   /**
    * Created along with the activity on the main thread. Runnables posted from showTrackInfo and
    * onPrepareDialog therefore run on the UI thread after the current callback returns.
    */
   private final Handler handler = new Handler();

   /**
    * Copies the service position into the seek bar and time text once a second. It re-posts itself
    * only while the service reports playing, so the loop ends on its own after a pause or stop. A
    * position of -1 shows "0:00". refreshPlayerState starts the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if(audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getCurrentPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               } else {
                  seekBar.setProgress(seekPosition);
                  String defaultTime = "0:00";
                  setCurrentTime(defaultTime);
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Last reported display rotation.
    */
   private int displayRotation = -1;

   /**
    * Evaluates to "audio_event", since "Audio" is lowercased before the suffix is added.
    */
   private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Sets up the controls panel, the list and the playlist source, restores the track info
      // state after recreation, and derives the initial tints.
      super.onCreate(savedInstanceState);

      // The broadcast manager must exist before onStart registers the three receivers with it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio475932_activity_title);

      // Inflates the controls panel into the stub. setInflatedId(View.NO_ID) leaves the inflated
      // root with the id from its own layout instead of giving it the stub's inflated id.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if(viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);
         View stubView = viewStub.inflate();
         if(stubView == null)
            viewStub.setVisibility(View.GONE);
      }

      // The play and pause buttons are cached in fields for updatePlayPauseButtons. The previous,
      // next, shuffle and repeat buttons only need their click listener.
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);
      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Set up the list of tracks.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // setHasFixedSize lets the list skip a full relayout when the adapter contents change, which
      // the many notifyDataSetChanged calls here trigger.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The app label resource id is used by the share actions when no track text is available.
      if(appLabelResId == -1)
         appLabelResId = AppDefaults.getLabelRes(this);

      boolean getTrackInfo = false;
      // Restores the track info and toolbar state written by onSaveInstanceState, so the keys here
      // must match the ones written there, including "LastBad7Html". getTrackInfo becomes true
      // when the info dialog was open or a lookup was still running.
      if(savedInstanceState != null)
      {
         // Restore the track information in case the screen rotated.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         getTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem =
               (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingTrackInfoItem != null)
            getTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Puts the saved title text back in the panel before the service reconnects and
         // refreshPlayerState runs.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if(intent != null)
      {
         // The "AutoPlayTrack" extra names a playlist position to start once the service and
         // playlist are both ready. The default -1 means nothing plays automatically.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      startFromBeginning = false;

      // When the manager is idle, the playlist is either requested from it (expandable case) or
      // built right here. When the manager is already loading or expanding, this instance starts
      // nothing and waits for the manager's broadcast instead.
      if(!Audio475932_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio475932_track_types, R.array.Audio475932_track_files);
         if(playlistExpandable)
         {
            needRefreshAction = true;
            // The playlist file may be up to 86400000 ms (24 hours) old. While the info dialog is
            // open or being prepared, 0 is passed instead.
            long maxAgeMillisecs = 0;
            if(!showingTrackInfo && !getTrackInfo) {
               maxAgeMillisecs = 86400000L;
            }
            loadPlaylist(maxAgeMillisecs);
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays, with
            // the persisted modes and the class name as id. expandPlaylist uses the same key and
            // id, so both sources describe the same playlist.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
            expander.key = "Audio475932/playlist_906341_532887_475932";
            Playlist.PlaylistBuilder loadedExpander = expander.
                    fromResources(this,
                            R.array.Audio475932_track_files,
                            R.array.Audio475932_track_titles,
                            R.array.Audio475932_track_descriptions,
                            R.array.Audio475932_track_types);
            loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            loadedExpander.shuffleMode = getShuffleMode();
            loadedExpander.repeatMode = getRepeatMode();
            loadedExpander.id = getClass().getName();
            playlist = loadedExpander.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // Expandability is recomputed only on a fresh start. After recreation it was restored
         // from the bundle together with needRefreshAction.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475932_track_types, R.array.Audio475932_track_files);
            needRefreshAction  = playlistExpandable;
         }

         // If the menu does not exist yet, showRefreshProgress only sets refreshInProgress, and
         // onCreateOptionsMenu shows the spinner later.
         if(Audio475932_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }

      // While this activity is in front, the hardware volume keys adjust the music stream rather
      // than the ringer.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
         displayRotation = display.getRotation();

      // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a real
      // text colour.
      applyToolbarTint(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Builds the legacy managed dialogs requested through showDialog. The info dialog's inflated
      // view is kept in trackInfoView so onPrepareDialog can fill its fields and
      // onSaveInstanceState can read its scroll position. Both the OK button and a cancel clear
      // showingTrackInfo, so a later recreation does not ask for the dialog again.
      switch(id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup, forgets the pending item
            // and removes the dialog, so the next showDialog builds it anew. The removal happens
            // only while a task is recorded in currentTask.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if(currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progressDialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public void onDelayedAdLoad() {
      // Reloads the banner into the same container when the base class reports that ads can now
      // load.
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // Stops the running lookup and the blink timer and drops the service reference. Unbinding
      // and receiver removal already happened in onStop.
      if(currentTask != null)
      {
         currentTask.cancel(true);
         currentTask = null;
      }

      pendingTrackInfoItem = null;

      audioService = null;
      if(blinkTimer != null)
         blinkTimer.stop();

      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Everything written here is read back in onCreate. The info dialog's scroll offset is taken
      // from the live view only while the dialog is showing. Otherwise no offset is written and
      // onCreate restores 0.
      super.onSaveInstanceState(outState);

      // Save the track information request for when the screen rotates.
      if(pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo",
                 pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView;
         View scrollView = view.findViewById(R.id.scrollview);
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

      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // Inflates the base menu, then removes or adjusts the share and refresh items.
      MenuInflater inflater = getMenuInflater();
      // Inflate core parts of menu
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When shareVisible, the share item is pinned to the toolbar as an action with its icon.
      // Otherwise it is removed from the menu.
      if(shareVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item exists only for expandable playlists. If a refresh began before the menu
      // existed, refreshInProgress makes showRefreshProgress swap in the spinner now that the item
      // is found.
      if(needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if(refreshInProgress)
            showRefreshProgress();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected boolean isParentReachable()
   {
      // Uses the single static ParentChecker shared by all instances of this activity.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The candidate parent activity class names come from a string array resource.
      String[] parentClassNames =
            getResources().getStringArray(R.array.activity_000_classes);
      return parentClassNames;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the submenu entries that match the persisted shuffle and repeat modes each time the
      // menu is about to show, so the radio state follows changes made through the indicator
      // buttons.
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleModeItem != null)
      {
         SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
         if(shuffleModeSubMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int shuffleModeId;
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               shuffleModeId = R.id.shuffle_mode_off;
            else
               shuffleModeId = R.id.shuffle_mode_on;
            MenuItem item = shuffleModeSubMenu.findItem(shuffleModeId);
            if(item != null)
               item.setChecked(true);
         }
      }

      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if(repeatModeItem != null)
      {
         SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
         if(repeatModeSubMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF and any unrecognised mode both check the "off" entry.
            int repeatModeId = R.id.repeat_mode_off;
            switch(repeatMode)
            {
               case ONE_TRACK:
                  repeatModeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeId = R.id.repeat_mode_all;
                  break;
               case OFF:
               default:
                  break;
            }
            MenuItem item = repeatModeSubMenu.findItem(repeatModeId);
            if(item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Estimates if this device has a phone service installed.
    *
    * @return True if the device has a phone service, false otherwise.
    */
   private boolean hasPhoneService()
   {
      // Assume that device has a phone service if we can't make a
      // determination with the TelephonyManager.
      boolean hasPhone = true;

      // Assumes a phone is present when no TelephonyManager is available, and reports none only
      // for PHONE_TYPE_NONE. The result hides the ringtone menu entry and blocks ringtones in
      // startSetRingtone.
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if(telephonyManager != null)
      {
         int phoneType = telephonyManager.getPhoneType();
         if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = false;
      }

      return hasPhone;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills the info dialog from the trackInfo fields, or starts the lookup that produces them
      // when the progress dialog is prepared.
      super.onPrepareDialog(id, dialog);

      switch(id) {
         // Each optional row (heading, divider line and text) is shown only when its field is
         // non-empty. fillTrackInfo clears artist, album and year, so those rows stay hidden for
         // every result that passes through showTrackInfo.
         case DIALOG_TRACK_INFO:
            if(showingTrackInfo && trackInfoView != null) {
               View view = trackInfoView;
               TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
               if (titleTextView != null) {
                  String titleText = null;
                  // An empty or missing title shows the "track has no title" string instead of a
                  // blank header.
                  if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleText = trackInfoTitle;
                  }
                  else {
                     titleText = getString(R.string.track_has_no_title);
                  }
                  titleTextView.setText(titleText);
               }

               View artistHeadingView = view.findViewById(R.id.artist_heading);
               View artistLineView = view.findViewById(R.id.artist_line);
               TextView artistTextView = (TextView) view.findViewById(R.id.artist_text);
               if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if(artistHeadingView != null)
                     artistHeadingView.setVisibility(View.VISIBLE);
                  if(artistLineView != null)
                     artistLineView.setVisibility(View.VISIBLE);
                  if(artistTextView != null) {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(artistHeadingView != null)
                     artistHeadingView.setVisibility(View.GONE);
                  if(artistLineView != null)
                     artistLineView.setVisibility(View.GONE);
                  if(artistTextView != null)
                     artistTextView.setVisibility(View.GONE);
               }

               View albumHeadingView = view.findViewById(R.id.album_heading);
               View albumLineView = view.findViewById(R.id.album_line);
               TextView albumTextView = (TextView) view.findViewById(R.id.album_text);
               if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if(albumHeadingView != null)
                     albumHeadingView.setVisibility(View.VISIBLE);
                  if(albumLineView != null)
                     albumLineView.setVisibility(View.VISIBLE);
                  if(albumTextView != null) {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(albumHeadingView != null)
                     albumHeadingView.setVisibility(View.GONE);
                  if(albumLineView != null)
                     albumLineView.setVisibility(View.GONE);
                  if(albumTextView != null)
                     albumTextView.setVisibility(View.GONE);
               }

               View yearHeadingView = view.findViewById(R.id.year_heading);
               View yearLineView = view.findViewById(R.id.year_line);
               TextView yearTextView = (TextView) view.findViewById(R.id.year_text);
               if(trackInfoYear != null && trackInfoYear.length() > 0) {
                  if(yearHeadingView != null)
                     yearHeadingView.setVisibility(View.VISIBLE);
                  if(yearLineView != null)
                     yearLineView.setVisibility(View.VISIBLE);
                  if(yearTextView != null) {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(yearHeadingView != null)
                     yearHeadingView.setVisibility(View.GONE);
                  if(yearLineView != null)
                     yearLineView.setVisibility(View.GONE);
                  if(yearTextView != null)
                     yearTextView.setVisibility(View.GONE);
               }

               View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = view.findViewById(R.id.shoutcast_line);
               TextView shoutcastTextView = (TextView) view.findViewById(R.id.shoutcast_text);
               if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if(shoutcastHeadingView != null)
                     shoutcastHeadingView.setVisibility(View.VISIBLE);
                  if(shoutcastLineView != null)
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  if(shoutcastTextView != null) {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(shoutcastHeadingView != null)
                     shoutcastHeadingView.setVisibility(View.GONE);
                  if(shoutcastLineView != null)
                     shoutcastLineView.setVisibility(View.GONE);
                  if(shoutcastTextView != null)
                     shoutcastTextView.setVisibility(View.GONE);
               }

               View descriptionHeadingView = view.findViewById(R.id.description_heading);
               View descriptionLineView = view.findViewById(R.id.description_line);
               TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text);
               if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if(descriptionHeadingView != null)
                     descriptionHeadingView.setVisibility(View.VISIBLE);
                  if(descriptionLineView != null)
                     descriptionLineView.setVisibility(View.VISIBLE);
                  if(descriptionTextView != null) {
                     descriptionTextView.setText(trackInfoDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);

                     // The saved scroll offset is restored only when a description is present. The
                     // scroll is posted so it applies after the dialog has laid out its content.
                     final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                     if(scrollView != null)
                     {
                        scrollView.post(new Runnable() {
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if(descriptionHeadingView != null)
                     descriptionHeadingView.setVisibility(View.GONE);
                  if(descriptionLineView != null)
                     descriptionLineView.setVisibility(View.GONE);
                  if(descriptionTextView != null)
                     descriptionTextView.setVisibility(View.GONE);
               }
            }
            break;

         case DIALOG_GETTING_TRACK_INFO: {
            // Runs the lookup for pendingTrackInfoItem. The result reaches showTrackInfo, which
            // removes this progress dialog and opens the info dialog. Without an item, the
            // progress dialog is removed at once.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
               // Live streams query Shoutcast metadata through MetadataFetchTask unless the same
               // URL has already come back empty. A stream known to be empty goes straight to the
               // info dialog with empty metadata.
               if (audioItem.trackType.isLiveStream()) {
                  // Get the Shoutcast metadata on a separate
                  // thread and update the UI when the task
                  // completes.
                  if (isDifferentFromLastHtml(audioItem.url)) {
                     pendingTrackInfoItem = audioItem;
                     MetadataFetchTask.ItemListener listener =
                           new MetadataFetchTask.ItemListener() {
                              @Override
                              public void onResult(TrackMetadata metadata) {
                                 // Remember the stream so it isn't queried again.
                                 if (metadata == null || metadata == TrackMetadata.empty())
                                    lastBadHtml = audioItem.url;
                                 showTrackInfo(audioItem, metadata);
                              }
                           };

                     MetadataFetchTask task = new MetadataFetchTask(listener);
                     currentTask = task;
                     task.execute(new String[]{audioItem.url});
                  } else {
                     showTrackInfo(audioItem, TrackMetadata.empty());
                  }
               } else {
                  // Other items run AssetInfoTask for bundled assets or StreamInfoTask otherwise.
                  // Their listener passes empty metadata, so the dialog shows the item's own title
                  // and description.
                  pendingTrackInfoItem = audioItem;
                  TrackInfoListener listener = new TrackInfoListener() {
                     @Override
                     public void onTrackInfo(TrackInfo results) {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                     }
                  };

                  if(audioItem.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     currentTask = task;
                     try {
                        String url = audioItem.url;
                        // The asset path joins the playlist folder and the url. For example,
                        // folder "music" and url "a.mp3" give "music/a.mp3", while a null or empty
                        // folder uses the url alone.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String filename = url;
                        if(audioFolder != null && !"".equals(audioFolder)) {
                           filename = audioFolder + "/" + url;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                     } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared. Removal of
                        // the progress dialog is posted so it runs after this prepare call and the
                        // show that follows it.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                           });
                        }
                     }
                  }
                  else {
                     StreamInfoTask task = new StreamInfoTask(listener);
                     currentTask = task;
                     task.execute(new String[]{audioItem.url});
                  }
               }
            }
            else if (handler != null) {
               // Without a pending item there is nothing to look up, so the dialog removal is
               // posted for the same reason as above.
               handler.post(new Runnable() {
                  public void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
         break;

         default:
            break;
      }
   }

   /**
    * Fill in the track information fields for an item.
    *
    * @param audioItem The item.
    * @param metadata The Shoutcast metadata, if any.
    */
   private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata)
   {
      String shoutcastText;
      // With real metadata, the title gains the current song after a blank line: "Station" and
      // "Song" give "Station", two line separators, then "Song". The Shoutcast text becomes five
      // lines: online or offline by a non-zero status, current and unique listeners, peak, maximum
      // and bitrate. Without metadata the Shoutcast text is empty. Artist, album and year are
      // always cleared, and the description comes from the item.
      if(metadata != null && metadata != TrackMetadata.empty())
      {
         String newline = System.getProperty("line.separator");
         trackInfoTitle = metadata.getSongTitle().length() > 0
               ? audioItem.title + newline + newline + metadata.getSongTitle()
               : audioItem.title;
         shoutcastText = new StringBuilder()
               .append(getString(metadata.status != 0
                     ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(newline)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(metadata.peakListeners))).append(newline)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(metadata.maxListeners))).append(newline)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(metadata.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = audioItem.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   /**
    * Show the track information dialog for an item.
    *
    * @param audioItem The item.
    * @param metadata The Shoutcast metadata, if any.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
   {
      // Clears the lookup state immediately, then posts the dialog swap to the main thread. The
      // new dialog starts scrolled to the top, and the fields filled here are what onPrepareDialog
      // reads when DIALOG_TRACK_INFO shows.
      currentTask = null;
      pendingTrackInfoItem = null;
      if(handler != null)
      {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               fillTrackInfo(audioItem, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isDifferentFromLastHtml(audioItem.url);
            }
         });
      }
   }

   /**
    * Stop the track that is currently playing and start playback of a new
    * track.
    *
    * @param position The index of the next track to play.
    */
   private void playTrack(int position)
   {
      // Moves the local current index, then, when the adapter has an item at that position and the
      // service is bound, hands the playlist to the service and sends its play action with the
      // position as TRACK_INDEX. Nothing is sent while the service is unbound, although the local
      // index still moves.
      if(playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = null;
      if(adapter != null)
         audioItem = adapter.getItem(position);
      if(audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);
         Intent updateIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         updateIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", position);
         startService(updateIntent);
         // Clearing the cached title view makes setTrackTitle look it up again, and makes
         // refreshPlayerState replace the title with the service's now-playing text.
         trackTitleText = null;
         // The binding requested here uses the play intent, and onStop unbinds it along with the
         // normal one.
         if(!playerBound) {
            bindingRequested = true;
            bindService(updateIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
            refreshPlayerState();
      }
   }

   /**
    * Handle "playlist item clicked" event.
    * @param position The position of the item the user clicked.
    */
   @Override
   public void onPlaylistItemClick(int position)
   {
      // Negative positions, such as a row that has no adapter position, are ignored.
      if(position < 0)
         return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Load the playlist asynchronously.
    *
    * @param maxAgeMillisecs The maximum age of the playlist file for it to be
    *                        considered usable.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      // Starts the manager's LOAD action for File_txt with the given maximum age. The answer comes
      // back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver
      // fall back to expandPlaylist.
      Intent intent = new Intent("com.dev.app.walid.alshami.Audio475932.PlaylistManager.action.LOAD", null, this,
              Audio475932_PlaylistManager.class);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", File_txt);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.MAX_AGE_MILLISECS",
              maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Handle context menu events for items in the list.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The group id selects the action and the item id is the playlist position, as set up in
      // onCreatePlaylistContextMenu. A known group that breaks out of the switch still reaches the
      // return true after it, so it consumes the selection even when nothing was done. Only
      // unknown groups go to the superclass.
      int itemId = menuItem.getItemId();
      if(itemId != -1) // not a submenu
      {
         int groupId = menuItem.getGroupId();
         switch(groupId) {
            case MENU_RINGTONE:
               // Ringtone, notification and alarm first need the write-settings grant. The
               // literals 1, 2 and 3 equal MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM and
               // carry on as the permission request code and the pending type.
               if(ringtoneMenuEnabled) {
                  if (canWriteSettings())
                     requestStoragePermission(1, itemId);
                  else
                     requestWriteSettingsPermission(1, itemId);
                  return true;
               }
               break;

            case MENU_NOTIFICATION:
               if(notificationMenuEnabled) {
                  if (canWriteSettings())
                     requestStoragePermission(2, itemId);
                  else
                     requestWriteSettingsPermission(2, itemId);
                  return true;
               }
               break;

            case MENU_ALARM:
               if(alarmMenuEnabled) {
                  if (canWriteSettings())
                     requestStoragePermission(3, itemId);
                  else
                     requestWriteSettingsPermission(3, itemId);
                  return true;
               }
               break;

            case MENU_SHARE:
               if(shareMenuEnabled) {
                  Intent intent = null;

                  // Shares describeTrack's text for the row. A missing item or playlist only shows
                  // a toast, and the selection is still consumed.
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(itemId);
                     if (audioItem != null) {
                        String subject = describeTrack(audioItem);
                        // Falls back to the listening_to text with the app label when the
                        // description is empty.
                        if(subject.length() == 0)
                           subject = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        intent.putExtra(Intent.EXTRA_TEXT, subject);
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

            case MENU_TRACK_INFO:
               // Display information from the track metadata.
               if (playlist != null) {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null) {
                     pendingTrackInfoItem = item;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;

            case MENU_DOWNLOAD_AND_PLAY: {
               if (playlist == null) {
                  break;
               }
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem == null) {
                  break;
               }

               // Non-downloadable items and live streams cannot be cached, so nothing happens for
               // them.
               if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                  break;
               }

               // The PLAY intent carries the track index, player type 0, the playlist id, the
               // manager prefix, the title, and a PendingIntent for the manager's load of
               // File_txt. Fresh request codes from IdGenerator keep these PendingIntents
               // distinct, since PendingIntents that differ only in their extras would otherwise
               // be treated as the same one.
               int requestId = IdGenerator.next();
               Playlist servicePlaylist = playlist;
               String selectedItemPlaylistName = audioItem.title;
               Intent playIntent = new Intent("com.dev.app.walid.alshami.audio.action.PLAY", null,
                     Audio475932.this, AudioService.class);
               playIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
               if(servicePlaylist != null) {
                  playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_ID",
                        servicePlaylist.id);
               }
               playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio475932_PlaylistManager.getPackagePrefix());
               if(selectedItemPlaylistName != null && !selectedItemPlaylistName.isEmpty()) {
                  playIntent.putExtra("com.dev.app.walid.alshami.extra.TITLE",
                        selectedItemPlaylistName);
               }
               Intent intent = Audio475932_PlaylistManager.createLoadIntent(this, File_txt);
               playIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), intent, 0));
               PendingIntent autoPlayIntent =
                     PendingIntent.getService(this, requestId, playIntent, 0);
               // A null PendingIntent means the service cannot be started later, so the user is
               // told and no download starts.
               if (autoPlayIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
               // A bound cache service takes the download call directly. Otherwise the DOWNLOAD
               // action starts the service with the same autoplay PendingIntent in its extras.
               if (audioCacheService != null) {
                  audioCacheService.download(audioItem.url, false, true,
                        autoPlayIntent);
               } else {
                  intent = new Intent("com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", true);
                  intent
                        .putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
               }
               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }

            case MENU_DOWNLOAD: {
               if (playlist == null) {
                  break;
               }
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem == null) {
                  break;
               }

               if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                  break;
               }

               // Download only: the bound service downloads at once. The unbound path sends
               // DOWNLOAD with AUTOPLAY false, so no playback follows.
               if (audioCacheService != null) {
                  audioCacheService.downloadNow(audioItem.url);
                  return true;
               }

               Intent intent = new Intent(
                     "com.dev.app.walid.alshami.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.dev.app.walid.alshami.extra.FROM_URI", audioItem.url);
               intent.putExtra("com.dev.app.walid.alshami.extra.AUTOPLAY", false);
               startService(intent);

               return true;
            }

            case MENU_CANCEL_DOWNLOAD:
               // Cancelling needs the bound cache service, because no intent route exists for it
               // here.
               if(playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.url);
                     return true;
                  }
               }
               break;

            // Play and Play now both go through playTrack, which restarts the chosen row in the
            // service.
            case MENU_PLAY:
            case MENU_PLAY_NOW:
               playTrack(itemId);
               getEventName();
               getActivityTitleForAnalytics();
               return true;

            // Pause and Stop act only on the row the service is currently playing from this same
            // playlist. Other rows fall through and nothing is sent.
            case MENU_PAUSE:
               if (audioService == null) {
                  break;
               }

               if (playlist == null) {
                  break;
               }

               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
               break;

            case MENU_STOP:
               if (audioService == null) {
                  break;
               }

               if (playlist == null) {
                  break;
               }

               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
               break;

            // Restart seeks the service to 0 on the current row and resets the cache's stored
            // position for the item's uri. On other rows only the stored position is reset, and
            // only with a bound cache service. The list is redrawn when anything changed.
            case MENU_REWIND: {
               boolean updated = false;

               if (audioService == null) {
                  break;
               }

               if (playlist == null) {
                  break;
               }

               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  audioService.seekTo(0);

                  if (audioCacheService != null) {
                     audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                  }

                  updated = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);

                  updated = true;
               }

               if (updated) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
               break;
            }

            // Deletes the cached copy either through the bound service or through the DELETE
            // action to an unbound one.
            case MENU_DELETE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.url);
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
      else
      {
         return super.onContextItemSelected(menuItem);
      }
   }

   @Override
   public void onClick(View view) {
      // Routes the panel buttons. Play, pause and stop need the bound service. Previous and next
      // work without it.
      if(view == null)
         return;

      int viewId = view.getId();
      if(viewId == R.id.play) {
         // Play hands the playlist to the service and resumes at the local current index, or at 0
         // without a playlist. Before the service is bound, a tap does nothing.
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent updateIntent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            updateIntent.putExtra("com.dev.app.walid.alshami.extra.TRACK_INDEX", trackIndex);
            updateIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
            startService(updateIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if(viewId == R.id.pause) {
         if(audioService != null) {
            Intent updateIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(updateIntent);
         }
      } else if(viewId == R.id.stop) {
         if(audioService != null) {
            Intent updateIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(updateIntent);
         }
      } else if(viewId == R.id.prev) {
         // Previous and next go to the service when it plays this playlist. Otherwise they only
         // move the local current index and redraw the list, without starting playback.
         if(isPlayingCurrentPlaylist()) {
            Intent updateIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(updateIntent);
         }
         else if(playlist != null)
         {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if(viewId == R.id.next) {
         if(isPlayingCurrentPlaylist()) {
            Intent updateIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(updateIntent);
         }
         else if(playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if(viewId == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE, announcing the new state in
         // a toast.
         Playlist.ShuffleMode currentMode = getShuffleMode();
         if(currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
      } else if(viewId == R.id.indicator_repeat) {
         // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each
         // step with its own toast.
         Playlist.RepeatMode currentMode = getRepeatMode();
         switch(currentMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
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

   /**
    * Started refreshing the playlist.
    */
   private void showRefreshProgress()
   {
      // Replaces the refresh action with a progress layout. Without a menu item yet,
      // refreshInProgress records the request so onCreateOptionsMenu can apply it;
      // hideRefreshProgress undoes both.
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshInProgress = false;
      } else {
         // We will try to set the progress spinner next time because the refresh action
         // hasn't been created yet.
         refreshInProgress = true;
      }
   }

   /**
    * Audio service receiver.
    */
   AudioServiceReceiver audioStateReceiver;

   /**
    * Updates the player controls from the {@code AudioService} broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Reacts to player broadcasts by updating the title, seek bar, time text, play and pause
         // buttons, blinking, and the row indicators.
         String action = intent.getAction();

         // Every broadcast is dropped while the service is unbound or playing another playlist, so
         // the panel only ever follows this activity's tracks.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if("com.dev.app.walid.alshami.broadcast.STATE_CHANGED".equals(action))
         {
            String extra = intent.getStringExtra("com.dev.app.walid.alshami.extra.STATE");
            intent.getIntExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);

            // The STATE extra holds the name of an AudioService.PlaybackState constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
            switch(state) {
               // Preparing a new track shows pause, stops blinking, zeroes the progress and takes
               // the new title from the service.
               case Preparing:
                  if(audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               // A stop zeroes the seek bar and clears the title unless it already reads "no
               // track".
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  refreshPlayerState();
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

            // Update the indicator in the playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED".equals(action))
         {
            if(seekBar != null) {
               int seekPosition = intent.getIntExtra("com.dev.app.walid.alshami.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.dev.app.walid.alshami.extra.NOW_PLAYING_TEXT");

            // An empty text becomes "no track". A non-empty text is blanked when the service has
            // stopped and the title does not already read "no track", matching the Stopped
            // handling above.
            if(nowPlayingText != null && nowPlayingText.length() != 0) {
               // Clear the text if playback has stopped.
               if (audioService != null
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }
            else
               nowPlayingText = getString(R.string.no_track);
            setTrackTitle(nowPlayingText);
         }
         else if("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if("com.dev.app.walid.alshami.broadcast.ERROR".equals(action))
         {
            // Player errors replace the title text. Broadcasts without a message are ignored.
            String errorMessage = intent.getStringExtra("com.dev.app.walid.alshami.extra.ERROR_MESSAGE");
            if(errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives the broadcasts from the SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if("com.dev.app.walid.alshami.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Receives the broadcasts from the playlist manager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // True when the service is bound and its playlist is either null or matches the local
            // playlist as it was before this load replaces it. For example, an unbound service
            // gives false, a service on another playlist gives false, and a service with no
            // playlist gives true.
            boolean playlistWasPlaying = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager hands the loaded playlist over through its shared slot. A null slot
            // leaves the current playlist and views untouched.
            Playlist loadedPlaylist = Audio475932_PlaylistManager.getSharedPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;

               // The persisted shuffle and repeat modes override whatever the loaded file carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               setPlaylist(playlist);
               refreshPlaylistView();
               updateIndicators();

               // The adopted playlist is written back through the manager right after loading,
               // with the current modes.
               savePlaylist();

               // If the playlist was playing, point the service at the
               // loaded playlist.
               if(playlistWasPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlayerState();
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A playlist that could not be loaded is rebuilt by expanding from resources.
            expandPlaylist();
         }
         else if("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playlistWasPlaying = !(audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio475932_PlaylistManager.getSharedPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // No save here, because expandPlaylist already asked the manager to save after
               // expanding.
               setPlaylist(playlist);
               refreshPlaylistView();
               updateIndicators();

               // If the playlist was playing, point the service at the
               // expanded playlist.
               if(playlistWasPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when the manager's slot was empty.
            hideRefreshProgress();
         }
         else if("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.dev.app.walid.alshami.PlaylistManager.extra.STATUS");
            if(status != null)
            {
               // Only expansion errors clear the spinner. Load and save errors are ignored here.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      boolean handled = false;
      // Options that set handled pass no further. The shuffle entries leave it false, so the
      // superclass also sees them.
      int itemId = item.getItemId();
      switch(itemId)
      {
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         case R.id.goto_current_track:
            // Only shows a toast saying there is no current track.
            Toast.makeText(Audio475932.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

         case R.id.repeat_mode_all:
            // The repeat entries act only when a playlist exists. Without one, the item falls to
            // the superclass.
            if(playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if(playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if(playlist != null)
            {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.share:
            String shareText = "";
            // With a track loaded in the service, the text is the service's now-playing text
            // (unless it is "no track") formatted through listening_to, followed by the URL of a
            // network item. Otherwise the local current item goes through describeTrack. An empty
            // result falls back to listening_to with the app label.
            if(audioService != null && audioService.hasTrack())
            {
               String nowPlayingText = audioService.getNowPlayingText();

               if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, nowPlayingText);
               AudioItem audioItem = audioService.getCurrentItem();
               if(audioItem != null && audioItem.isNetworkUrl())
               {
                  if(shareText.length() > 0)
                     shareText += " ";
                  shareText += audioItem.url;
               }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
               shareText = describeTrack(playlist.getCurrentItem());

            if(shareText.length() == 0)
               shareText = getString(R.string.listening_to, AppDefaults.getLabel(this, appLabelResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

         case R.id.refresh:
            // Refresh records the scroll position and player state, then re-expands the playlist
            // from resources with the spinner showing.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         default:
            break;
      }

      if(!handled)
         return super.onOptionsItemSelected(item);

      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int textColor)
   {
      // Give the music controls the same color as the toolbar.
      if(toolbarColor != -1)
      {
         swatchColor = toolbarColor;
         LinearLayout playlistPanel = (LinearLayout)findViewById(R.id.music_controls);
         if(playlistPanel != null) {
            playlistPanel.setBackgroundColor(swatchColor);
         }
      }

      // The toolbar text colour becomes the active tint of the panel controls.
      applyToolbarTint(textColor);
   }

   @Override
   public void onCreatePlaylistContextMenu(ContextMenu menu, int itemId) {
      // Builds the row menu for valid positions only. Every entry uses its action as the group and
      // the position as the item id. Track info needs a real item, and the ringtone entry also
      // needs a phone service.
      if (playlist != null && playlist.isValidIndex(itemId)) {

         AudioItem audioItem = playlist.getItem(itemId);

         if (audioItem != null) {
            String selectedItemName = audioItem.title;
            menu.setHeaderTitle(selectedItemName);
            menu.add(MENU_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(ringtoneMenuEnabled && hasPhoneService())
            menu.add(MENU_RINGTONE,
               itemId, 0,
               R.string.audio_context_menu_ringtone);

         if(notificationMenuEnabled)
            menu.add(MENU_NOTIFICATION,
               itemId, 0,
               R.string.audio_context_menu_notification_sound);

         if(alarmMenuEnabled)
            menu.add(MENU_ALARM,
               itemId, 0,
               R.string.audio_context_menu_alarm_sound);

         if(shareMenuEnabled)
            menu.add(MENU_SHARE,
               itemId, 0,
               R.string.audio_context_menu_share);

         // The cache actions are offered for a track that can be downloaded and is not live, by
         // the state of its cached copy.
         if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // Without a bound cache service, the entries follow the state of CacheItem.empty().
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.url) : CacheItem.empty();
            // A queued or downloading track offers only cancel. A complete one offers play, pause
            // or stop as below plus restart and delete. Anything else offers both download
            // entries.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
               menu.add(MENU_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.complete) {
               // On the row of the track that the service is on in this list, Play or Pause and Stop
               // take the place of Play from cache.
               boolean onThisTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                     && audioItem.isSameAs(audioService.getCurrentItem());
               // Pause and stop replace the plain play entry only on the row the service is
               // playing or paused on in this playlist.
               if (onThisTrack && audioService.isPlaying()) {
                  menu.add(MENU_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                  menu.add(MENU_STOP, itemId, 0, R.string.audio_context_menu_stop);
               } else if (onThisTrack && audioService.isPaused()) {
                  menu.add(MENU_PLAY_NOW, itemId, 0, R.string.audio_context_menu_play);
                  menu.add(MENU_STOP, itemId, 0, R.string.audio_context_menu_stop);
               } else {
                  menu.add(MENU_PLAY, itemId, 0, R.string.audio_context_menu_play_cached);
               }
               menu.add(MENU_REWIND, itemId, 0, R.string.audio_context_menu_restart);
               menu.add(MENU_DELETE, itemId, 0, R.string.audio_context_menu_delete_cached);
            } else {
               menu.add(MENU_DOWNLOAD_AND_PLAY, itemId, 0, R.string.audio_context_menu_download_and_play);
               menu.add(MENU_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
            }
         }
      }
   }

   private void savePlaylistState()
   {
      // Writes the first fully visible row (0 when there is none) as "listIndex" in the activity's
      // own preferences, plus the playlist's player state name and current index.
      // refreshPlaylistView scrolls back to listIndex.
      if(layoutManager != null) {
         int firstVisible =
                 layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;

         SharedPreferences prefs = getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
               ed.putInt("listIndex", firstVisible);
               if(playlist != null) {
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   /**
    * Get the audio preferences.
    *
    * @return The preferences.
    */
   private SharedPreferences getAudioPreferences()
   {
      // Shuffle and repeat live in this named preferences file, separate from the activity-private
      // preferences that hold the scroll position.
      return getSharedPreferences("com.dev.app.walid.alshami.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Hand a new playlist to the audio service, keeping the current track
    * if it is the same playlist.
    *
    * @param newPlaylist The new playlist.
    */
   private void setPlaylist(Playlist newPlaylist)
   {
      // Hands a playlist to the service while keeping the service on its current track. Without a
      // bound service or a new playlist, nothing happens.
      if(audioService != null && newPlaylist != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if(oldPlaylist != null) {
            Playlist.prepare();
            // At the receiver's call sites the field already equals newPlaylist, so this check
            // asks whether the service still holds a different object.
            if (!oldPlaylist.isSameInstance((Object) playlist)) {
               // A different, non-matching playlist in the service is left alone, and newPlaylist
               // is not handed over.
               if (!oldPlaylist.matches(newPlaylist)) {
                  return;
               }
               // The position carries over from the old playlist when its item at the current
               // index is the service's current item. Otherwise the service's current item is
               // looked up in the new list, first by item and then by url. For example, if the
               // service plays the item that now sits at index 5, index 5 becomes current. Invalid
               // results leave the index unchanged.
               int currentPos = oldPlaylist.getCurrentIndex();
               if (currentPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentPos), audioService.getCurrentItem())) {
                  AudioItem oldAudioItem = audioService.getCurrentItem();
                  if (oldAudioItem != null) {
                     currentPos = newPlaylist.indexOf(oldAudioItem);
                     if (currentPos == -1)
                        currentPos = newPlaylist.indexOf(oldAudioItem.url);
                  } else
                     currentPos = -1;
               }
               if (newPlaylist.isValidIndex(currentPos))
                  newPlaylist.setCurrentIndex(currentPos);
            }
            // The new playlist takes over the service's playback state whenever the service had a
            // playlist.
            newPlaylist.playerState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Show the playlist and start any pending playback.
    */
   private void refreshPlaylistView()
   {
      // Creates the adapter on first use or repoints it to the current playlist, restores the
      // saved scroll position, then runs any pending automatic playback.
      if(recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter playlistAdapter =
               new PlaylistAdapter(
                     this,
                     this,
                     this,
                     playlist,
                     R.layout.audio_list_row_audio475932);
         recyclerView.setAdapter(playlistAdapter);
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
         // The row saved by savePlaylistState, or the top of the list when none was saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if(playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0) {
            boolean playlistIsIdentical = playlist.matches(audioService.getPlaylist());
            // Because && binds before ||, the track is played when the service is stopped, or
            // paused on a different playlist. If the service is paused on this same playlist,
            // nothing restarts, but autoPlayTrack is still cleared.
            if (audioService.isStopped() || audioService.isPaused() && !playlistIsIdentical)
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else {
            // Without a start-from-beginning request there is nothing more to do, and the flag
            // stays as it is.
            if (!startFromBeginning)
               return;
            boolean playlistIsIdentical = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistIsIdentical)
               playTrack(0);
         }
         startFromBeginning = false;
      }
   }

   /**
    * Refresh the player controls from the AudioService.
    */
   private void refreshPlayerState()
   {
      // The seek bar is looked up on every call because onStop clears the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null) {
         // Full sync happens only when the service plays this playlist. Otherwise the controls are
         // reset to the idle "no track" state.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {

               seekBar.setMax(audioService.getDuration());

               // The title is replaced from the service only when no title view is cached, no text
               // is known, or the panel still reads "no track". This keeps error messages and
               // restored titles in place.
               if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  String nowPlayingText = audioService.getNowPlayingText();
                  setTrackTitle(nowPlayingText);
               }

               int seekPosition = audioService.getCurrentPosition();
               String currentTime;
               // A position of -1 shows as 0 and "0:00", and an unknown duration shows "0:00" as
               // the total.
               if(seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  currentTime = TimeFormatter.format(seekPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);

               int trackDuration = audioService.getDuration();
               String totalTime = "0:00";
               if(trackDuration != -1) {
                  totalTime = TimeFormatter.format(trackDuration);
               }
               setTotalTime(totalTime);

               // Starts the once-a-second progressUpdater loop while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                     @Override
                     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist.
                        // Calls to setProgress from code report fromUser false and are ignored
                        // here.
                        if (fromUser && audioService != null) {
                           if (isPlayingCurrentPlaylist())
                              audioService.seekTo(progress);
                           setCurrentTime(TimeFormatter.format(progress));
                        }
                     }

                     @Override
                     public void onStartTrackingTouch(SeekBar seekBar) {
                     }

                     @Override
                     public void onStopTrackingTouch(SeekBar seekBar) {
                     }
                  }
            );

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // Idle state: the bar is disabled and zeroed, the pause button is hidden, the times
            // read "0:00", and the rows are redrawn to drop their playing indicator.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            String defaultTime = "0:00";
            setCurrentTime(defaultTime);
            setTotalTime(defaultTime);
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the playlist item icons.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Asynchronously save the playlist.
    */
   private void savePlaylist()
   {
      // The playlist is placed in the manager's shared slot before the SAVE action starts, so the
      // manager finds it when it handles the intent.
      Intent intent = new Intent("com.dev.app.walid.alshami.Audio475932.PlaylistManager.action.SAVE", null, this,
              Audio475932_PlaylistManager.class);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", File_txt);
      Audio475932_PlaylistManager.setSharedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Start blinking the current time.
    */
   private void startBlinking()
   {
      // BlinkTimer drives the blinkTimer runnable that toggles the current-time text.
      if(blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Stop blinking the current time and show it steadily.
    */
   private void stopBlinking()
   {
      // Stopping may catch the text in its hidden phase, so it is made visible again. Nothing
      // happens before the time view has been looked up.
      if(blinkTimer != null && currentTimeText != null) {
         blinkTimer.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Repaints both indicators from the persisted modes, not from the playlist object.
    */
   private void updateIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Zeroes the seek bar and time text after a stop, looking the bar up if onStop cleared it.
    */
   private void resetSeekBar()
   {
      if(seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   /**
    * Does the cached file exist?
    *
    * @param fileName The cached file name.
    */
   private boolean isCachedFileAvailable(String fileName)
   {
      // The volatile field is read once into a local, so a disconnect on the main thread cannot
      // null it between the check and the getCachePath call while CacheSyncTask runs in the
      // background.
      AudioCacheService cacheService = audioCacheService;
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
   }

   /**
    * Audio cache service receiver.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Cache synchronization task.
    */
   private CacheSyncTask trackInfoTask;

   /**
    * Brings the cache states of the playlist items up to date.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by cacheConnection before execute. The task reads the owner's playlist, services and
       * list view through it.
       */
      Audio475932 owner;

      @Override
      protected final Object doInBackground(Object[] args)
      {
         // Runs on a worker thread and updates cache states for each item. It returns whether the
         // list needs a redraw. The loop stops early once the task is cancelled, as onStop does.
         Playlist ownerPlaylist = owner.playlist;
         AudioCacheService cache = owner.audioCacheService;
         boolean refreshPlaylistView = false;
         if(ownerPlaylist != null && cache != null)
         {
            boolean storageAvailable = CacheSettings.isStorageAvailable();
            boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
            // With the player bound, completion flags are reconciled, queued downloads may start,
            // stale playing states are cleared, and the current item's state is set.
            if(owner.audioService != null)
            {
               // When the service is on another playlist, the current item is AudioItem.empty(),
               // so no row counts as current.
               boolean serviceIsPlayingCurrentPlaylist = ownerPlaylist.matches(owner.audioService.getPlaylist());
               AudioItem curAudioItem = serviceIsPlayingCurrentPlaylist
                     ? owner.audioService.getCurrentItem()
                     : AudioItem.empty();
               int count = ownerPlaylist.size();
               for(int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = ownerPlaylist.getItem(i);
                  if(audioItem != null)
                  {
                     String uri = audioItem.url;
                     boolean itemIsCurrent = audioItem.isSameAs(curAudioItem);
                     if(cache.isTracked(uri))
                     {
                        CacheItem cacheItem = cache.getCacheItem(uri);
                        // A complete item whose file is missing, or whose storage is unavailable,
                        // loses its complete flag.
                        if(cacheItem.complete)
                        {
                           if(!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              cache.setComplete(uri, false);
                              refreshPlaylistView = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))
                              cache.setComplete(uri, true);
                           else
                              cache.setStatus(uri, CacheItem.CacheState.NONE);
                           refreshPlaylistView = true;
                        }

                        // The state is taken from the CacheItem fetched before the updates above.
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued item starts downloading only when auto download is enabled and
                        // the item is still downloadable and not live.
                        if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                        {
                           if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                              cache.downloadNow(audioItem.url);
                        }
                        else if((state == CacheItem.CacheState.PLAYING ||
                              state == CacheItem.CacheState.STREAMING) &&
                              (!serviceIsPlayingCurrentPlaylist || !itemIsCurrent))
                        {
                           // Stop items that are no longer being played.
                           cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                           refreshPlaylistView = true;
                        }
                     }
                     // The current row becomes STREAMING or PLAYING while the service plays, and
                     // PAUSED while it is paused. In any other service state the item is skipped
                     // without setting the redraw flag.
                     if(serviceIsPlayingCurrentPlaylist && itemIsCurrent)
                     {
                        if(owner.audioService.isPlaying())
                        {
                           if(owner.audioService.isStreaming())
                              cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                           else
                              cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                           if(!owner.audioService.isPaused())
                              continue;
                           cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        refreshPlaylistView = true;
                     }
                  }
               }
            }
            else
            {
               // Without the player, only the completion flags are reconciled, using the same file
               // checks as above.
               int count = ownerPlaylist.size();
               for(int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = ownerPlaylist.getItem(i);
                  if(audioItem != null)
                  {
                     String uri = audioItem.url;
                     if(cache.isTracked(uri))
                     {
                        CacheItem cacheItem = cache.getCacheItem(uri);
                        if(cacheItem.complete)
                        {
                           if(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))
                              continue;
                           cache.setComplete(uri, false);
                        }
                        else
                        {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))
                              cache.setComplete(uri, true);
                           else
                              cache.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        refreshPlaylistView = true;
                     }
                  }
               }
            }
         }

         // The Boolean result reaches onPostExecute on the main thread.
         return new Boolean(refreshPlaylistView);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean refreshPlaylistView = (Boolean)result;
         // A cancelled task skips the redraw, as does a list that is no longer available.
         if(!isCancelled() && refreshPlaylistView && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Puts an empty build (same key, modes and id as in onCreate) in the manager's shared slot and
    * passes the four resource array ids. The manager is asked to expand, save to File_txt
    * afterwards, and report with PLAYLIST_EXPANDED or an ERROR broadcast. The spinner shows until
    * then.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.dev.app.walid.alshami.Audio475932.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio475932_PlaylistManager.class);
      Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
      expander.key = "Audio475932/playlist_906341_532887_475932";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Audio475932_PlaylistManager.setSharedPlaylist(expander.build());
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio475932_track_files);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio475932_track_titles);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio475932_track_descriptions);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio475932_track_types);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.FILENAME", File_txt);
      intent.putExtra("com.dev.app.walid.alshami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   private boolean isPlayingCurrentPlaylist()
   {
      // True only when the service is bound, a playlist exists, and the service's playlist matches
      // it. Most control and broadcast handling is gated on this.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      boolean rc = true;
      // Before API 23 no special grant exists, so writing settings counts as allowed.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         rc = Settings.System.canWrite(this);
      }
      return rc;
   }

   private void requestWriteSettingsPermission(int menuType, int position) {
      // Remembers the menu type and row until the user answers. Declining or cancelling resets
      // both to -1.
      pendingPermissionRequest = menuType;
      pendingTrackIndex = position;

      String permissionRequest = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener permissionListener =
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
               switch (i) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // Opens the system write-settings page for this package. onActivityResult
                     // picks up the answer under REQUEST_MANAGE_WRITE_SETTINGS.
                     intent.setData(Uri.parse("package:com.dev.app.walid.alshami"));
                     startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      };
      showConfirmDialog(permissionRequest, permissionListener, cancelListener);
   }

   private void showConfirmDialog(String prompt,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // The same click listener serves both buttons and tells them apart by the button constant it
      // receives.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(prompt)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   private void requestStoragePermission(int requestCode, int position) {
      // Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, showing an
      // explanation first when the platform advises one, or proceeds at once when the permission
      // is already granted. The asked-for paths finish in onRequestPermissionsResult.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user; the permission is requested
            // after the user accepts it.
            String permissionRequest = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener permissionListener =
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                     switch(i) {
                        // The request code sent here is the pending menu type, 1 to 3, so
                        // onRequestPermissionsResult can map it back to a ringtone type.
                        case DialogInterface.BUTTON_POSITIVE: {
                           // Request the permission.
                           ActivityCompat.requestPermissions(Audio475932.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionRequest);
                           return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                           pendingPermissionRequest = -1;
                           pendingTrackIndex = -1;
                           return;
                        }
                     }
                  }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            };
            showConfirmDialog(permissionRequest, permissionListener, cancelListener);

         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      } else {
         // Permission has already been granted
         int type;
         // The menu options map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
         switch(pendingPermissionRequest) {
            case MENU_RINGTONE:
               type = RingtoneManager.TYPE_RINGTONE;
               startSetRingtone(pendingTrackIndex, type);
               break;

            case MENU_NOTIFICATION:
               type = RingtoneManager.TYPE_NOTIFICATION;
               startSetRingtone(pendingTrackIndex, type);
               break;

            case MENU_ALARM:
               type = RingtoneManager.TYPE_ALARM;
               startSetRingtone(pendingTrackIndex, type);
               break;

            default:
               break;
         }
         // On the already-granted path the pending state is used up here. The request paths keep
         // it until onRequestPermissionsResult clears it.
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Set a playlist item as ringtone, notification or alarm sound.
    *
    * @param position The playlist position.
    * @param type The RingtoneManager type.
    */
   private void startSetRingtone(int position, int type) {
      // Needs mounted external storage, a valid position, a non-live item, and for ringtones a
      // phone service. Each failure shows its own toast. On success SetRingtoneService receives
      // the item, the playlist folder and the RingtoneManager type.
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(playlist != null) {
            AudioItem audioItem;
            if(playlist.isValidIndex(position))
               audioItem = playlist.getItem(position);
            else
               audioItem = null;
            if(audioItem != null) {
               if(audioItem.trackType.isLiveStream()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               // Devices without telephony can still set notification and alarm sounds, but not a
               // ringtone.
               if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.dev.app.walid.alshami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
      Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
   }

   /**
    * Maps the three RingtoneManager types to display names for the error toasts. Any other type
    * throws IllegalArgumentException, and every caller here passes one of the three.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      switch(type) {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Request codes 1, 2 and 3 come from requestStoragePermission. A grant continues with
      // startSetRingtone. An empty result array means the request was cancelled, and nothing
      // happens.
      switch (requestCode) {
         case MENU_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               int type = RingtoneManager.TYPE_RINGTONE;
               startSetRingtone(pendingTrackIndex, type);
            }
            break;
         }
         case MENU_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               int type = RingtoneManager.TYPE_NOTIFICATION;
               startSetRingtone(pendingTrackIndex, type);
            }
            break;
         }
         case MENU_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               int type = RingtoneManager.TYPE_ALARM;
               startSetRingtone(pendingTrackIndex, type);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // The pending request is cleared for every result, including codes handled by the
      // superclass.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the write-settings page continues to the storage permission step only if
      // the grant was made and a request is still pending. Otherwise the pending state is dropped.
      if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 &&
                  pendingTrackIndex != -1) {
               requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The time text view is looked up once and cached. The blink runnable and stopBlinking also use
    * this cached view.
    */
   private void setCurrentTime(String currentTime) {
      if(currentTimeText == null) {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }

      if(currentTimeText != null) {
         currentTimeText.setText(currentTime);
      }
   }

   private void setTotalTime(String totalTime) {
      if(totalTimeText == null) {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }

      if(totalTimeText != null) {
         totalTimeText.setText(totalTime);
      }
   }

   private void setTrackTitle(String title) {
      // statusText mirrors the title. It is saved across recreation and compared with the "no
      // track" string by the receiver and by refreshPlayerState.
      statusText = title;
      if(trackTitleText == null)
         trackTitleText = (TextView)findViewById(R.id.track_title);
      if(trackTitleText != null)
         trackTitleText.setText(title);
   }

   /**
    * This is the activity title for use in analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      // Analytics uses the same title string as the toolbar.
      return getString(R.string.Audio475932_activity_title);
   }

   /**
    * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
    */
   private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void onPause()
   {
      // Records the scroll position and player state each time the activity leaves the foreground.
      super.onPause();

      savePlaylistState();

      retainingInstance = false;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // On return to an expandable playlist, an EXPANDED manager status triggers a fresh
      // expansion. A SAVED status reloads the file, accepting one up to 86400000 ms old.
      if(playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio475932_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if(status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set while the system retains the instance across a configuration change. onPause resets
      // it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Playlist file name passed to the manager for loading, saving and expanding.
    */
   private final static String File_txt = "Audio475932_playlist.json";

   /**
    * File handed to the cache service's mergeAndDelete when it connects.
    */
   private final static String File_txt_merge = "Audio475932_cache.dat";

   /**
    * Holds the result of bindService, so a failed bind is retried on the next onStart.
    */
   private boolean cacheServiceBound = false;

   /**
    * Volatile because CacheSyncTask reads it on a worker thread while onStop may clear it on the
    * main thread.
    */
   private volatile AudioCacheService audioCacheService;

   /**
    * View caches that onStop clears so they are looked up again after a restart.
    */
   private TextView trackTitleText;

   private ImageButton playButton;
   private ImageButton pauseButton;

   private SeekBar seekBar;

   private TextView currentTimeText;
   private TextView totalTimeText;

   private Toast toast = null;

   @Override
   protected void onStart() {
      super.onStart();

      // Binds the player and the cache, registers the three local receivers once each, then syncs
      // the controls with whatever the service reports.
      playerType = PodcastPreferences.getPlayerType(this);

      // The START intent with player type 0 creates the service if needed, through
      // BIND_AUTO_CREATE.
      if(!playerBound && !bindingRequested) {
         bindingRequested = true;

         Intent updateIntent = new Intent("com.dev.app.walid.alshami.audio.action.START", null, this, AudioService.class);
         updateIntent.putExtra("com.dev.app.walid.alshami.extra.PLAYER_TYPE", 0);
         bindService(updateIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      // Receivers are registered only when their field is null, and onStop unregisters them and
      // clears the field, so each start gets one registration.
      if(audioStateReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.dev.app.walid.alshami.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.dev.app.walid.alshami.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.dev.app.walid.alshami.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.dev.app.walid.alshami.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.dev.app.walid.alshami.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioStateReceiver = new AudioServiceReceiver();
         if(audioStateReceiver != null) {
            broadcastManager.registerReceiver(audioStateReceiver, intentFilter);
         }
      }

      if(ringtoneReceiver == null) {

         IntentFilter intentFilter =
            new IntentFilter("com.dev.app.walid.alshami.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.dev.app.walid.alshami.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if(playlistReceiver == null) {

         IntentFilter intentFilter =
            new IntentFilter("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.dev.app.walid.alshami.Audio475932.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // The controls reflect the service's last known state even before new broadcasts arrive.
      refreshPlayerState();
   }

   @Override
   protected void onStop() {
      // Saves, stops the sync task, unbinds both services, unregisters the receivers and drops
      // cached views. The save is skipped while the manager is already saving or expanding.
      super.onStop();

      // Save the playlist to disk if needed.
      if(playlistExpandable &&
            !Audio475932_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // Cancelling stops the sync loop at its next check and suppresses the redraw in
      // onPostExecute.
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      // An established or pending binding is unbound here.
      if (playerBound || bindingRequested) {
         unbindService(playerConnection);
         playerBound = false;
         bindingRequested = false;
      }
      // The cache field is cleared with the binding so background and menu code see the service as
      // gone.
      if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; audioCacheService = null; }

      if(audioStateReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioStateReceiver);
         audioStateReceiver = null;
      }

      if(ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so the next onStart and refreshPlayerState look the views up again.
      trackTitleText = null;
      seekBar = null;
      hideRefreshProgress();
   }

   /**
    * -1 until onCreate fills it from AppDefaults.
    */
   int appLabelResId = -1;

   /**
    * Last text given to setTrackTitle.
    */
   private String statusText;

   /**
    * The background color of the music controls.
    */
   private int swatchColor;

   /**
    * Local broadcast manager that registers and unregisters the three receivers.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Ringtone broadcast receiver.
    */
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Playlist manager broadcast receiver.
    */
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Restores the plain refresh action and cancels any spinner still waiting for the menu.
    */
   private void hideRefreshProgress() {
      if(refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      refreshInProgress = false;
   }
}
