/*
 * Exercises AudioService directly, without a screen. Setup gives two sources fixed lengths of 1000
 * and 2000 ms, registers a local receiver for the five broadcasts the service sends, and creates
 * the service with a START intent, reaching it through the binder's serviceReference. Each test
 * hands over a Playlist as the screens do, sends actions through startCommand and idles the main
 * looper before checking state and broadcasts. Track ends are simulated by advancing the looper
 * clock past a track's length. Broadcasts pile up in received, so helpers read either every state
 * change in order or the latest of one kind.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Only these two sources get media info in setUp, 1000 and 2000 ms long; tests add any others
     * they need.
     */
    private static final String ONE = "http://audio.example/one.mp3";
    private static final String TWO = "http://audio.example/two.mp3";

    /**
     * In arrival order; cleared only by the error test between its cases.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // a screen's receiver
        IntentFilter filter = new IntentFilter("com.briritra.hazemsadeer.broadcast.STATE_CHANGED");
        filter.addAction("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED");
        filter.addAction("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED");
        filter.addAction("com.briritra.hazemsadeer.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // bound as the screens bind it: START intent, then the binder's serviceReference
        Intent startIntent = new Intent("com.briritra.hazemsadeer.audio.action.START", null,
                RuntimeEnvironment.getApplication(), AudioService.class);
        controller = Robolectric.buildService(AudioService.class, startIntent).create();
        // The service is reached through the binder the screens get, cast to ServiceBinder.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(startIntent)).serviceReference.get();
    }

    private Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The same id the unheld-playlist test sends as PLAYLIST_ID, so an empty playlist() stands
        // for the playlist the service is waiting for.
        builder.id = "Audio592464/playlist_test";
        for (String file : files) {
            // Each track is titled "Title of " plus its uri, which the now-playing and error
            // messages are expected to repeat.
            builder.addTrack(file, "Title of " + file, "", "file");
        }
        return builder.build();
    }

    /** The screens' playTrack: hand over the playlist, then the play action with the index. */
    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Position 0 so the track starts from its beginning.
        service.startPosition = 0;
        service.setPlayOnLoad(false);
        Intent intent = new Intent(service.getPlayAction(), null, service, service.getClass());
        intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", index);
        send(intent);
    }

    private void send(Intent intent) {
        // Every command goes to the one created instance with flags 0 and start id 1, then the
        // looper is idled so the resulting broadcasts arrive.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void send(String action) {
        send(new Intent(action, null, service, AudioService.class));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The STATE extra of every state broadcast, oldest first.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.briritra.hazemsadeer.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The latest broadcast whose action ends with the suffix, or null if none came.
     */
    private Intent last(String suffix) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(suffix)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsAPlaylistAndMovesOnByTheRepeatMode() {
        Playlist playlist = playlist(ONE, TWO);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playTrack(playlist, 0);

        assertTrue(service.isPlaying());
        // Starting gives exactly two state changes, Preparing then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Title of " + ONE, last(".NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT"));
        assertNotNull(last(".TRACK_CHANGED"));
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // ONE_TRACK replays the track at its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF moves to the next track, then stops after the last one
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off the next end moves to index 1; then 2100 ms passes TWO's 2000 ms and the
        // playlist ends Stopped, also recorded in playerState.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(TWO, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void seekPauseResumeAndStopReachTheReceiver() {
        playTrack(playlist(ONE, TWO), 1);

        service.seekTo(500);
        idle();
        // The seek reaches the receiver as a position broadcast carrying 500.
        assertEquals(500, last(".POSITION_CHANGED").getIntExtra("com.briritra.hazemsadeer.extra.SEEK_POSITION", -1));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals("Paused", states().get(states().size() - 1));
        assertEquals(500, service.getPosition());

        // the play button on the same track resumes it
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", 1);
        send(play);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        send(service.getPreviousAction());
        assertEquals(ONE, service.getCurrentItem().uri);

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // Stopping reports position -1 and takes the service out of the foreground.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void badIndexAndFailingTracksEndInTheErrorBroadcast() {
        final String broken = "http://audio.example/broken.mp3";
        final String failing = "http://audio.example/failing.mp3";
        // broken fails when its source is set; failing plays but reports a scheduled error 100 ms
        // in.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("no such file"));
        ShadowMediaPlayer.MediaInfo failingInfo = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failingInfo.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(failing), failingInfo);
        Playlist playlist = playlist(ONE, broken, failing);

        // Index 7 is past the three tracks, so nothing plays and an error names the index.
        playTrack(playlist, 7);
        assertEquals("There is no track 7 to play", last(".ERROR").getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // Cleared so last(".ERROR") finds only this case's message.
        received.clear();
        playTrack(playlist, 1);
        assertEquals("Unable to play Title of " + broken, last(".ERROR").getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        received.clear();
        playTrack(playlist, 2);
        // 200 ms passes the error scheduled at 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Unable to play Title of " + failing, last(".ERROR").getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // After the playback error the service holds no track.
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThenPlays() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.LOAD");
        load.setClassName(context, "com.briritra.hazemsadeer.Audio592464_PlaylistManager");
        Intent play = new Intent("com.briritra.hazemsadeer.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", 1);
        play.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_ID", "Audio592464/playlist_test");
        play.putExtra("com.briritra.hazemsadeer.extra.TITLE", "Waiting title");
        // The load intent for the Audio592464 manager travels as an immutable PendingIntent, which
        // the service sends when it doesn't hold the playlist with this id.
        play.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);

        // The service starts the manager's load, shows the TITLE extra while waiting and does not
        // play.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Waiting title", service.getTitle());
        assertFalse(service.isPlaying());

        // an expansion of it asks for it again; the manager's load then hands it over
        AudioService.onPlaylistExpanded(playlist());
        idle();
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Playlist loaded = playlist(ONE, TWO);
        // Handing over the loaded playlist starts the pending index 1, so TWO plays.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        assertEquals(TWO, service.getCurrentItem().uri);
    }
}
