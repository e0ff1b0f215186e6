package com.dev.app.walid.alshami;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. It is started with the play actions and bound
 * by the audio screens, and tells them its state through local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.dev.app.walid.alshami.audio.action.";
    private static final String EXTRA = "com.dev.app.walid.alshami.extra.";
    private static final String BROADCAST = "com.dev.app.walid.alshami.broadcast.";
    private static final long POSITION_INTERVAL = 1000;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile AudioService instance;

    // Position in ms where the next PLAY starts; PLAY resets it to 0
    public int startIndex;

    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    // Id and index of the playlist the service waits for after asking its manager to load it
    private String pendingPlaylistId;
    private int pendingIndex;

    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlaybackState.Playing)
            {
                broadcastPosition(getCurrentPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        release();
        mainHandler.removeCallbacks(positionTicker);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The list must be loaded first; onPlaylistLoaded plays the index then.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                setNowPlayingText(title != null ? title : "");
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        error(e.toString());
                    }
                }
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            release();
            setState(PlaybackState.Stopped);
        }
        else if (playlist != null && getPrevAction().equals(action))
        {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        else if (playlist != null && getNextAction().equals(action))
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Plays the item at index, or the current one for -1; a paused item resumes. */
    private void play(int index)
    {
        if (playlist == null) return;
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        if (AudioItem.areSame(item, currentItem) && state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (AudioItem.areSame(item, currentItem) && state == PlaybackState.Playing) return;

        release();
        currentItem = item;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title != null ? item.title : "");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                    folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                // A track downloaded into the screens' shared cache file plays from that copy.
                AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
                String path = cache != null && cache.isCached(item.url) ? cache.getCachePath(item.url) : "";
                player.setDataSource(new File(path).exists() ? path : item.url);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            error(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        int start = startIndex;
        startIndex = 0;
        if (start > 0) mp.seekTo(start);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist == null || getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
        {
            mp.seekTo(0);
            mp.start();
            return;
        }
        int next = playlist.indexOf(currentItem) + 1;
        if (next >= playlist.size())
        {
            if (getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS)
            {
                release();
                setState(PlaybackState.Stopped);
                return;
            }
            next = 0;
        }
        release();
        play(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        error("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void error(String message)
    {
        release();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        setState(PlaybackState.Stopped);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        mainHandler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) positionTicker.run();
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition(int position)
    {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A manager loaded a playlist. If the service waits for that list, it takes it and plays the
     * waiting index. Called on the managers' worker threads.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                    && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** A manager expanded a playlist; the screens hand the new list over with setPlaylist. */
    public static void onPlaylistExpanded(Playlist before)
    {
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the list to play; it starts the current item only when auto start is on. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (autoStart && playlist != null && !isPlaying()) play(-1);
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while the current item plays from a network URL. */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
    }

    public boolean hasTrack()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 when unknown or live. */
    public int getDuration()
    {
        if (!hasTrack() || currentItem.trackType.isLiveStream()) return -1;
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void seekTo(int ms)
    {
        if (hasTrack())
        {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }
}
