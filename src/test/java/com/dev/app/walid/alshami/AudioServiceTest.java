/*
 * Drives AudioService through start intents and direct calls, using Robolectric's MediaPlayer
 * shadow with every source lasting 2000 ms. It checks the playback state, position and current
 * track, and the extras of the service's local broadcasts. send wraps each action with a track
 * index and idles the main looper, so posted work and broadcasts finish before the asserts.
 */
package com.dev.app.walid.alshami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.dev.app.walid.alshami.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Gives every source a 2000 ms duration and no preparation delay, so a track prepares at
        // once and completes after 2 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
        {
            filter.addAction("com.dev.app.walid.alshami.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Indices 0, 1 and 2 carry the titles Missing, Low and High, which the tests use to tell
        // which track is current.
        playlist = new Playlist.PlaylistBuilder("list", "key")
            .addTracks(new String[] {"missing.wav", "tone_low.wav", "tone_high.wav"},
                new String[] {"Missing", "Low", "High"}, null, new String[] {"asset", "asset", "asset"})
            .build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index)
    {
        // Tests pass -1 when the action does not pick a track.
        controller.withIntent(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastExtra(String extra)
    {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
        {
            // Searches backwards so the newest broadcast with the extra wins; the value is
            // compared as text, e.g. the int 1500 becomes "1500".
            if (broadcasts.get(i).hasExtra(EXTRA + extra)) return String.valueOf(broadcasts.get(i).getExtras().get(EXTRA + extra));
        }
        return null;
    }

    @Test
    public void playsAnAssetPausesResumesSeeksAndBroadcasts()
    {
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("High", service.getNowPlayingText());
        assertEquals("High", lastExtra("NOW_PLAYING_TEXT"));
        assertEquals("Playing", lastExtra("STATE"));
        assertEquals(2000, service.getDuration());

        // Advances the looper clock by 1000 ms, so the position broadcast sent during that time
        // reports 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("1000", lastExtra("SEEK_POSITION"));
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1500", lastExtra("SEEK_POSITION"));
        assertEquals(1500, service.getCurrentPosition());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastExtra("STATE"));
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Resuming continues from the paused 1500, not from 0.
        assertEquals(1500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastExtra("STATE"));
        // After stop the position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode()
    {
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals("High", service.getCurrentItem().title);

        // ONE_TRACK replays the item at its end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 2500 ms is past the 2000 ms end of the track, so completion fires and ONE_TRACK replays
        // High.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("High", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // ALL_TRACKS wraps both ways; an asset that cannot be opened stops with an error.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 2, next wraps around to 0.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(true, lastExtra("ERROR_MESSAGE").contains("missing.wav"));
        // From index 0, previous wraps back to 2.
        send(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // OFF stops after the last track.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // High at index 2 runs to its end; with OFF the service stops and keeps the index at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
