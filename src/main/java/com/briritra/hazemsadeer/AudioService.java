/*
 * Runs one MediaPlayer at a time for the current track of its playlist. Start commands and the
 * posted callbacks from the playlist managers run on the main thread, where all the player, state,
 * playlist and pending-PLAY fields are kept. A PLAY naming a playlist the service does not hold
 * sends the request's load PendingIntent and waits; onPlaylistLoaded then takes the playlist and
 * plays. Each track goes through prepareCurrentTrack, prepareAsync and onPrepared before it plays,
 * and completion advances the playlist. Every state change updates playlist.playerState and is
 * broadcast locally, and the notification is up only while Playing.
 */
package com.briritra.hazemsadeer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets of the playlist's folder, remote files
 * and live streams. Screens bind to it (action START), hand it their playlist and send it the
 * actions of its getters. It reports through local broadcasts and shows a notification while
 * playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped until a PLAY. Preparing while a playlist is awaited or a track is prepared, then
     * Playing or Paused. stop and every failure go back to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * onStartCommand has no branch for START, so a start with that action only returns
     * START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.briritra.hazemsadeer.audio.action.START";
    public static final String ACTION_PLAY = "com.briritra.hazemsadeer.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.briritra.hazemsadeer.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.briritra.hazemsadeer.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.briritra.hazemsadeer.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.briritra.hazemsadeer.audio.action.NEXT";

    /**
     * Whether TRACK_INDEX is present matters: without it, a PLAY plays or resumes the current
     * track.
     */
    public static final String EXTRA_TRACK_INDEX = "com.briritra.hazemsadeer.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.briritra.hazemsadeer.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.briritra.hazemsadeer.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.briritra.hazemsadeer.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.briritra.hazemsadeer.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.briritra.hazemsadeer.extra.ERROR_MESSAGE";

    /**
     * Sent only through the local broadcast manager, always with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.briritra.hazemsadeer.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.briritra.hazemsadeer.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.briritra.hazemsadeer.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.broadcast.ERROR";

    private static final String CHANNEL_ID = "com.briritra.hazemsadeer.audio.PLAYBACK";
    /**
     * One id for every notification, so each resume replaces the previous notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /** Where in the next prepared track (ms) playback starts. */
    public int startPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * Null when no track is loaded. Each track gets a new MediaPlayer after the old one is
     * released.
     */
    private MediaPlayer player;
    /**
     * setState keeps this field and playlist.playerState equal.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;

    /** A PLAY for a playlist the service does not hold waits here until a manager hands it over. */
    private boolean playOnLoad;
    /**
     * Non-null while a PLAY waits for its playlist. During the wait getTitle shows pendingTitle,
     * and only a playlist with this id is taken.
     */
    private String pendingPlaylistId;
    /**
     * The index the waiting PLAY asked for, or -1 when it gave none.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Sent to ask a playlist manager for the playlist: once on the PLAY, and again after an
     * expansion.
     */
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A channel is needed from Android 8 on, and LOW importance shows it without sound.
        // Creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only if it still points to this service, so a newer instance's reference is left
        // in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayAction(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT are ignored without a playlist. Otherwise the playlist moves
            // first, and changeTrack decides whether to play.
            if (playlist != null) {
                playlist.previous();
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                changeTrack();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** A playlist manager has loaded a playlist (called on its worker thread). */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The post moves the work to the main thread, where every field is touched. Only the
        // playlist the service waits for is taken; any other, such as one loaded for an earlier
        // request, is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && loaded != null && service.isWaitingFor(loaded.id)) {
                    // Cleared before play so that getTitle switches to the track's title. If a
                    // screen turned playOnLoad off, the playlist is only taken and the state goes
                    // to Stopped.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    if (service.playOnLoad) {
                        service.playOnLoad = false;
                        service.play(service.pendingTrackIndex);
                    } else {
                        service.setState(PlaybackState.Stopped);
                    }
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist (called on its worker thread, with the expanded
     * playlist). A PLAY waiting for it asks for it again: the manager saves the expansion before it
     * runs that load, so the load hands over the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && expanded != null && service.isWaitingFor(expanded.id)) {
                    // If the new load cannot be sent, the wait ends with the ERROR broadcast.
                    service.requestPendingPlaylist();
                }
            }
        });
    }

    private boolean isWaitingFor(String playlistId) {
        return pendingPlaylistId != null && pendingPlaylistId.equals(playlistId);
    }

    /**
     * Example: with track 3 paused, a PLAY without TRACK_INDEX takes index 3 and resumes, while a
     * PLAY with TRACK_INDEX 4 prepares track 4 from startPosition. A PLAY without PLAYLIST_ID uses
     * the playlist already held; if there is none, index -1 ends in the no-such-track error.
     */
    private void onPlayAction(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // the playlist must be loaded first: play it when its manager hands it over
            releasePlayer();
            // The old player is released first, so the previous playlist's track does not keep
            // playing during the wait.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            playOnLoad = true;
            // Preparing is broadcast, then the now-playing text, which getTitle takes from
            // pendingTitle while pendingPlaylistId is set.
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            requestPendingPlaylist();
            return;
        }
        if (!intent.hasExtra(EXTRA_TRACK_INDEX) && playlist != null) {
            index = playlist.getCurrentIndex();
        }
        // Resumes only a paused player on the same index. Any other case prepares the track anew,
        // starting at startPosition.
        if (state == PlaybackState.Paused && player != null && playlist != null && index == playlist.getCurrentIndex()) {
            resume();
        } else {
            play(index);
        }
    }

    private void requestPendingPlaylist() {
        try {
            // A missing load intent is treated like a canceled one: the wait ends, the state goes
            // to Stopped and ERROR carries the not-loaded message.
            if (pendingLoadIntent == null) {
                throw new PendingIntent.CanceledException();
            }
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            playOnLoad = false;
            fail(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    /** Plays the track at this index of the playlist. */
    private void play(int index) {
        // No playlist or an invalid index releases the player and fails with the index in the
        // message, for example -1 when none was given.
        if (playlist == null || !playlist.isValidIndex(index)) {
            releasePlayer();
            fail(getString(R.string.audio_error_no_such_track, index));
            return;
        }
        // The index is set before preparing, because prepareCurrentTrack plays the playlist's
        // current item.
        playlist.setCurrentIndex(index);
        prepareCurrentTrack();
    }

    /** After previous or next: plays the new current track unless playback is stopped. */
    private void changeTrack() {
        // When stopped, only TRACK_CHANGED is sent, so screens show the new current track without
        // playback starting. In Preparing, Playing or Paused, the new track is prepared and then
        // plays.
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            prepareCurrentTrack();
        }
    }

    private void prepareCurrentTrack() {
        // The old player is released first, so at most one player exists. Every player callback
        // goes to this service.
        releasePlayer();
        final AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened as <playlist.folder>/<uri> in the app's assets, and the
                // descriptor's offset and length select that asset. Other types hand their uri to
                // MediaPlayer.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The state and the broadcasts go out before prepareAsync, which returns at once;
            // onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            releasePlayer();
            fail(getString(R.string.audio_error_unable_to_play, getTitle()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a startPosition of 30000 seeks to 30 s before start, and onSeekComplete then
        // broadcasts the position. It is reset to 0 so the next track starts at its beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's AUTOMATIC advance decides whether another track follows. When none does,
        // stop also ends the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            prepareCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        fail(getString(R.string.audio_error_unable_to_play, getTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // -1 when no track is prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    /**
     * Needs a non-null player. It is reached from onPrepared, and from PLAY only when a paused
     * player exists. Each call posts the foreground notification again with the current title.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        // Ignored unless Playing, so a PAUSE sent while Preparing lets the track start once it is
        // prepared. Pausing removes the notification and takes the service out of the foreground.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the wait means a playlist that arrives later is not played. stopSelf ends the
        // service once no screen is bound to it.
        playOnLoad = false;
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Playback ends with an error: Stopped, then the ERROR broadcast with the message. */
    private void fail(String message) {
        // Unlike stop, it leaves the player to the caller, which releases it first, and it does
        // not call stopSelf.
        setState(PlaybackState.Stopped);
        stopForeground(true);
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        // Can be called repeatedly; player is null afterwards.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is broadcast even when it did not change.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent matches only
        // filters that hold all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        if (playlist != null && playlist.ownerClass != null) {
            // a tap opens the screen that owns the playlist
            final Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // extras. SINGLE_TOP hands the intent to an existing top instance of the owner screen
            // instead of creating a new one.
            notification.contentIntent = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return notification;
    }

    // ---- what the screens call on the bound service ----

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes on the current state at once.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Whether a playlist that arrives from a playlist manager starts the PLAY that waits for it. */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared (playing or paused), so it has a duration and a position. */
    public boolean hasTrack() {
        // Preparing is excluded because MediaPlayer has no duration or position to report before
        // it is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The prepared track comes over the network. */
    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        // True only while a track is prepared, and an ASSET track never counts.
        return hasTrack() && item != null && item.isRemote();
    }

    /** The duration of the prepared track in ms, or -1. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the prepared track in ms, or -1. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Seeks in the prepared track; POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int position) {
        if (hasTrack()) {
            // Ignored without a prepared track, so no POSITION_CHANGED follows in that case.
            player.seekTo(position);
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The now-playing title: the track's title (else its uri), or the title of a PLAY still waiting for its playlist. */
    public String getTitle() {
        if (pendingPlaylistId != null) {
            return pendingTitle != null ? pendingTitle : "";
        }
        final AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL and OFF, and setRepeatMode has no effect.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
