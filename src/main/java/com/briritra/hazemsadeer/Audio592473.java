package com.briritra.hazemsadeer;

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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this three times when it
 * constructs the AudioListAdapter.
 */
public class Audio592473 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Assigned first in onCreate because onStart and onStop register and unregister every receiver
     * through it, so these receivers see only intents broadcast through the same
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown on screen; it is replaced wholesale when the manager delivers a loaded or
     * expanded list, and isSamePlaylist against the service's playlist decides whether this screen
     * currently owns playback.
     */
    private Playlist playlist;
    /**
     * The three receiver fields are non-null exactly while registered: onStart creates and
     * registers one only when its field is null, and onStop unregisters it and sets the field back
     * to null, so null doubles as a not-registered flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds the share text for one item; it is called from the context menu's share entry and
     * from the toolbar share action when no service track is available. The result is always
     * passed through the listening_to format string, so even a null item yields that template with
     * an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String text, year;
        String desc = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;

                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Optional fields are appended in the fixed order artist, album, year, comma
                // separated inside one pair of parentheses; for title "Song", no artist, album "B"
                // and year "2001" the text becomes "Song (B, 2001)", and with none of the three it
                // is just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    desc = text + " (";

                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                } else {
                    desc = text;
                }

                // Remote items get their URI appended after a space, so a titled stream "Song"
                // with artist "A" becomes "Song (A) " followed by the URI.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Stores the request type and track index in fields before checking anything, because when the
     * permission has to be requested the answer arrives later in onRequestPermissionsResult, which
     * reads pendingTrackIndex. The type doubles as the permission request code and should be one
     * of the REQUEST_SET_* constants; any other value falls through the switch below without
     * action but still resets both fields.
     */
    private void saveWithPermission(int type, int index) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees a confirm
            // dialog: the positive button requests the permission using the stored code, while any
            // other button or a cancel clears both pending fields so a stale index cannot be used
            // by a later callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio592473.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio592473.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio592473.this.permissionRequestCode = -1;
                                        Audio592473.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio592473.this.permissionRequestCode = -1;
                                Audio592473.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The work is not done here in the request path; onRequestPermissionsResult finishes
            // it once the user answers.
            return;
        }

        // Permission already granted: each request type maps to the matching RingtoneManager type
        // and setRingtone runs at once.
        switch (type) {
            case REQUEST_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clearing both fields after the direct path keeps onActivityResult from replaying the
        // same request later.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
     * passes 0 when a track-info dialog was showing or being fetched and 86400000 ms, that is 24
     * hours, otherwise; onRestart always passes 86400000.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.briritra.hazemsadeer.Audio592473.PlaylistManager.action.LOAD",
                null, this, Audio592473_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the download path's load
        // intent, so all of them read and write one stored playlist.
        playlistIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592473_playlist.json");
        playlistIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Runs when bindService from onStart or playTrackAt completes. It takes the service from the
     * binder, refreshes the controls, restarts the blinking time display for a paused track, and
     * then reconciles playlists so the screen and the service agree before any pending auto-play
     * starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Later code tests audioService for null, which covers the case where the binder's
            // reference yields nothing.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist makes the current-time label blink, matching what
            // the Paused broadcast does while the screen is already running.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service holds no playlist or an empty one, this screen's list is handed over
            // without starting playback; if it holds the same playlist, the service's copy is
            // adopted instead, so its current index and player state drive the list.
            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(remotePlaylist)) {
                    playlist = remotePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(remotePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is
                // consumed exactly once here or in refreshPlaylistView; refreshPending is cleared
                // at the same time so the two cannot both start a track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are updated even when there is no playlist, since both modes come
            // from preferences and not from the list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When connected, the cache service is told to use the audio_cache.dat file and the records in
     * Audio592473_cache.dat are merged into it, in that order, so the merge targets the file just
     * selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // setCurrentFile must run before mergeCacheFile for the merge to land in
            // audio_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio592473_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingServiceHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set by onServiceConnected and cleared in onDestroy; most methods test it for null because
     * the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the callback
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * one binding is held at a time.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private int displayRotation = -1;
    /**
     * Index from the launching intent, or -1 when none is requested or after it has been consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist must be built by the manager's expand step rather than straight from
     * resource arrays; it decides whether onStop saves the list and whether onRestart reloads it,
     * and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * All menu switches start true; the first four gate context-menu entries and are checked again
     * in onContextItemSelected, and the last one decides whether the toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Handles results from Audio592473_PlaylistManager. Loaded and expanded playlists are fetched
     * with takePlaylist, given the user's current modes, reconciled with the service and redrawn;
     * a missing saved list triggers expansion from resources; an error status only stops the
     * refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list; it is true when the service holds no
                // playlist or one that matches what the screen was showing.
                boolean isSame = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences and overwrite those in the loaded list, so the
                // user's current choice wins over whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // takePlaylist hands over the list the manager produced; null means there is
                // nothing to adopt and the screen keeps its current list.
                Playlist loadedPlaylist = Audio592473_PlaylistManager.takePlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile playlist
                    reconcilePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The reconciled list is written back through the manager right away, so the
                    // stored copy carries the current index and modes.
                    savePlaylist();

                    // When the service was showing this screen's list or none, it is switched to
                    // the newly loaded object so both refer to the same instance.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: expansion from the resource arrays follows, and that path ends in
                // a PLAYLIST_EXPANDED broadcast handled below.
                expandPlaylist();
            } else if ("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean isSame = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio592473_PlaylistManager.takePlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile playlist
                    reconcilePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when takePlaylist returned null, so the refresh spinner stops in every
                // outcome of an expansion.
                stopRefreshAnimation();
            } else if ("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No extra method needed
            } else if ("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for any other string; a missing extra is skipped.
                final String status = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Brings a newly loaded playlist in line with the one held by the player service
    private void reconcilePlaylist(Playlist newPlaylist) {
        // Only acts when both the service and the new list exist. When the service has a list that
        // is not the very object in the playlist field (at both call sites that field already
        // holds newPlaylist), the service's current track is carried over to the new list by
        // index, then by item, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist remotePlaylist = audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.validate();
                // If the service already holds this exact object there is nothing to synchronize,
                // and only the player state is copied below.
                if (!remotePlaylist.isSameObject(playlist)) {
                    // A different playlist is playing elsewhere: returning here leaves the service
                    // untouched and skips the setPlaylist call at the end.
                    if (!remotePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Synchronize state
                    int index = remotePlaylist.getCurrentIndex();
                    // The remote index is trusted only while it still points at the track the
                    // service is playing; for example, if the remote index is 3 but the playing
                    // track now sits at index 5 of the new list, indexOf yields 5, and when
                    // neither the item nor its URI is found the index becomes -1.
                    if (index == -1 || !AudioItem.isSameTrack(remotePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem remoteItem = audioService.getCurrentItem();
                        if (remoteItem != null) {
                            index = newPlaylist.indexOf(remoteItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(remoteItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so the new list keeps its
                    // own current index when no match is found.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the adapter mark the playing or paused row of the
                // new list.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, so a fresh load is always handed to a
            // connected service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.briritra.hazemsadeer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Marks the row as current first, so the list reflects the choice even without a service, then
     * takes the item from the adapter, which must already be attached to recyclerView. With a
     * service present, the list is handed over and a play intent for the index is started; a start
     * without a bound connection also binds, so the connection callback refreshes the UI.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set on the playlist before the service receives it, so the
            // service starts from the chosen row.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // No adapter or no item at this position means nothing is played.
        AudioItem item = (adapter == null) ? null : adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // show the service's title for the new track.
            titleView = null;
            // playIntent is reused for binding because it targets the same service class.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist, so events
     * from a list started elsewhere do not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Checked before the action is read so every event type, including errors, is ignored
            // for other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and match a PlaybackState name, because valueOf
                // throws for null or unknown names.
                final String state =
                    intent.getStringExtra("com.briritra.hazemsadeer.extra.STATE");
                intent.getIntExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track being prepared shows its title, the pause button and a zeroed seek
                    // bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen but starts the blinker so the current
                    // time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar is looked up again because onStop clears the cached field; the
                    // title is blanked only when it does not already read no_track, which keeps
                    // that placeholder visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn after each state change so the row indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra goes straight into the seek bar, whose maximum
                    // refreshPlaybackUi set from the service's duration, and the same value is
                    // formatted by TimeFormat for the time label.
                    int pos = intent.getIntExtra("com.briritra.hazemsadeer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(getTimeText(pos));
                }
            } else if ("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; with a non-empty text while the service
                // is stopped and a real title is on screen, the title is blanked instead, matching
                // the Stopped branch above.
                String text = intent.getStringExtra("com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.briritra.hazemsadeer.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title; a missing message leaves the
                // title as it was.
                String errorMsg = intent.getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex", plus the player state name and current
     * track, to the activity's own preferences; refreshPlaylistView scrolls back to listIndex.
     * RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before an expansion replaces the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used across the screen for whether controls act on the service: both objects must
     * exist and the service's playlist must match this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M (API 23) this returns true without any check; from M on it defers to
     * Settings.System.canWrite, and a false result sends ringtone requests through
     * requestWriteSettingsPermission first.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.System.canWrite(this)) {
            canWrite = false;
        }

        return canWrite;
    }

    /**
     * Defaults to true, including when no TelephonyManager is available; only a phone type of
     * PHONE_TYPE_NONE makes it false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;

        final TelephonyManager telephonyService =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null &&
            telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * The toolbar refresh item, kept only while needRefresh is true; it is null before the menu
     * exists or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the spinner that arrived before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefresh;

    /**
     * Expanding the refresh item's action view shows the progress indicator; without a menu item
     * yet, the request is deferred through progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for work
     * that has already finished.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * When set, the next refresh of the list or service connection starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The playlist
     * shell cannot travel in the intent, so it is parked with setPendingPlaylist before the
     * service starts, the array resource IDs go in as extras, and the manager replies with
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.briritra.hazemsadeer.Audio592473.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio592473_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the resource-built playlist in onCreate, so both construction paths
        // describe the same list.
        builder.id = "Audio592473/playlist_1032004_845013_592473";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio592473_PlaylistManager.setPendingPlaylist(builder.build());

        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592473_track_files);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592473_track_titles);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592473_track_descriptions);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592473_track_types);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592473_playlist.json");
        // Asks the manager to save the expanded list to the shared JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call and otherwise swaps the playlist into the existing
     * one, scrolls to the saved listIndex, and then starts any pending auto-play. A missing
     * recyclerView makes the call a no-op.
     */
    void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The row layout and the three listener roles are fixed when the adapter is created; later
        // calls only change the playlist.
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio592473);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // listIndex defaults to 0, so a first launch starts at the top.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only starts when the service is stopped or paused on another list; for
        // example, with the service paused on this same playlist nothing starts, but autoPlayTrack
        // is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service playing any track, or paused on this playlist, is left alone.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // With neither auto-play nor a pending refresh there is nothing left to do, and
                // refreshPending stays as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Opens a preferences file under a fixed name rather than the activity's own preferences used
     * for scroll state, so shuffle and repeat choices are kept apart from list position.
     */
    private SharedPreferences getPrefs() {
        final String name = "com.briritra.hazemsadeer.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * With preferences available the stored name defaults to SEQUENTIAL, so the fallback chain
     * below only runs if getSharedPreferences returned null. A stored string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeStr = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Mirrors getShuffleMode: the preference default is OFF, so the fallback to the playlist, then
     * the service, then OFF only applies when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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

    /**
     * Parks the current playlist with the manager and then starts the SAVE action; the order
     * matters because the service picks the list up from the pending slot, and it replies with
     * PLAYLIST_SAVED or an ERROR broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.briritra.hazemsadeer.Audio592473.PlaylistManager.action.SAVE",
            null, this, Audio592473_PlaylistManager.class);
        pmIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592473_playlist.json");
        Audio592473_PlaylistManager.setPendingPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears the cached field. With this
     * playlist active it enables seeking, sets range, title, position and times and installs the
     * seek listener; otherwise it resets everything to an idle state, and if the layout has no
     * seek bar nothing changes at all.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Both branches leave the play/pause buttons consistent: the active branch shows them
            // according to isPlaying, the idle branch always shows play.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current text only when no title view is
                    // cached or the text is empty or no_track, so text already on screen is kept.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    String positionText;
                    // A position of -1 from the service is shown as progress 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        positionText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater loop only while playing; the loop
                    // reposts itself and ends when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when this playlist is playing, and
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: seeking disabled, both times "0:00", title no_track, blinking stopped
            // and the list redrawn so no row looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The running cache synchronization task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when a service exists, with what it is playing. The activity field has no constructor
     * and must be assigned before execute. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Read from the worker thread, so the playlist and services it reaches through this
         * reference are used off the UI thread.
         */
        Audio592473 activity;

        @Override
        protected Object doInBackground(Object... params) {
            int count;
            boolean refreshFound = false;

            // Without both a playlist and a cache service the task changes nothing and returns
            // false.
            if (activity.playlist != null && (activity.audioCacheService != null)) {
                boolean cacheOffline = CachePreferences.isCacheEnabled();
                boolean cacheQueued = CachePreferences.isQueueEnabled();
                AudioItem item;
                String uri;

                // Each iteration checks isCancelled first, so cancel in onStop ends the loop at
                // the next item.
                if (activity.audioService != null) {
                    // Playlist is currently being played via AudioService

                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so matches()
                    // marks no row of this list as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentItem;

                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        isCurrentItem = item.matches(currentItem);

                        // Only items with a download record are examined; others are skipped.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            CacheItem.Status status;

                            // A record marked cached whose file is gone, or whose offline caching
                            // is off, loses the cached mark; a DOWNLOADED record not yet marked
                            // cached is marked when its file exists and caching is on, and is
                            // reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheOffline && activity.cachedFileExists(cacheItem.path))) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    refreshFound = true;
                                }
                            } else {
                                status = cacheItem.status;
                                if (status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheOffline && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refreshFound = true;
                                }
                            }

                            // A QUEUED record is queued again only when queueing is enabled and
                            // the item is cacheable and not a live stream.
                            status = cacheItem.status;
                            if (status == CacheItem.Status.QUEUED) {
                                if (cacheQueued && item.isCacheable() && !item.mediaType.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING) {
                                if (!isSamePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    refreshFound = true;
                                }
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays, or
                        // PAUSED; a stopped service leaves its status as it is.
                        if (isSamePlaylist && isCurrentItem) {
                            CacheItem.Status cacheStatus;
                            if (activity.audioService.isPlaying()) {
                                cacheStatus = activity.audioService.isStreaming() ?
                                    CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                activity.audioCacheService.setItemStatus(uri, cacheStatus);
                                refreshFound = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                refreshFound = true;
                            }
                        }
                    }
                } else {
                    // AudioService is inactive, so only the local cache records are updated

                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                boolean keepCache = cacheOffline &&
                                    activity.cachedFileExists(cacheItem.path);
                                if (!keepCache) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    refreshFound = true;
                                }
                            } else {
                                CacheItem.Status status = cacheItem.status;
                                if (status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheOffline && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refreshFound = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox the Object result.
            return new Boolean(refreshFound);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean refreshFound = ((Boolean) result).booleanValue();
            // A cancelled task or one with no changes leaves the list alone.
            if (!isCancelled() && refreshFound && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * False when there is no cache service or the path is null or empty; otherwise the stored path
     * is resolved through the cache service before checking the file.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    private ServiceHolder pendingServiceHolder;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to that
     * thread's looper, which is how background callbacks get back to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Needs both the blinker and the time view; the label is forced visible so blinking never
     * stops in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Flipped on each blink tick; since it starts false, the first tick hides the time label and
     * the next one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * The runnable only toggles visibility; timing and repetition belong to BlinkController,
     * started on pause and stopped through stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position, updates the seek bar and time label, and reposts itself
     * after 1000 ms while the service reports playing, so the loop ends by itself once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos == -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(getTimeText(pos));
                }
                // This check is what ends the loop; each refreshPlaybackUi call while playing
                // posts one more runnable.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static String getTimeText(int pos) {
        return TimeFormat.format(pos);
    }

    /**
     * Exactly one of play or pause is visible: pause shows only when playing is true and the
     * service is playing this playlist, so a track from another list leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText records what the title should show even when the view cannot be found; other code
     * compares it with no_track to decide whether to overwrite the title.
     */
    private void setTrackTitle(String text) {
        // Saved in onSaveInstanceState and restored in onCreate, so the title survives recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * One Toast is kept and reused, so repeated taps replace the visible message instead of
     * queueing new ones.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then persists it
     * under "REPEAT_MODE" so later getRepeatMode calls return it. Menu selections pass null and
     * show no toast; the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode toRepeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(toRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = toRepeat;
        }
        // The indicator is updated before saving, so the icon changes even if preferences are
        // unavailable.
        updateRepeatIndicator(toRepeat);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", toRepeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Draws the repeat icon for a mode: OFF and unknown values use the plain icon with the accent
     * tint, ALL_TRACKS uses the plain icon with the toolbar tint, and ONE_TRACK uses the
     * repeat-one icon with the toolbar tint. The tints come from applyThemeColors.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = accentTint;
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    image.setColorFilter(color);
                    color = toolbarTint;
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarTint;
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it for SHUFFLE, then applies the same mode to
     * the service's list, persists it under "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode toShuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = toShuffle;
            if (toShuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is handled separately because it may be a different object from the
        // local one.
        Playlist remotePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (remotePlaylist != null) {
            remotePlaylist.shuffleMode = toShuffle;
            if (toShuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when there is no local list or
                // hasSameItems reports different items.
                if (playlist == null ? true : !remotePlaylist.hasSameItems(playlist)) {
                    remotePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(toShuffle);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", toShuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown values restore the plain icon with the accent tint; SHUFFLE keeps the
     * current drawable and only retints it with the toolbar tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = toolbarTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Text shown in the track-info dialog, filled by onTrackInfoLoaded or the track-info
     * callbacks, read by onPrepareDialog and saved across recreation; empty or null fields hide
     * their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Used by both permission flows; callers pass a click listener that switches on the which
     * argument and a cancel listener that clears permissionRequestCode and pendingTrackIndex.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);

        builder.setMessage(message).
            a(listener).
            b(listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    // Fields
    boolean showingTrackInfo;
    /**
     * Mirror of the title text; see setTrackTitle.
     */
    private String statusText;
    private int toolbarColor;

    // Views
    private View trackInfoView;
    /**
     * The view fields are filled lazily by findViewById; onStop clears titleView and seekBar so
     * the next start looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Both tints are replaced by applyThemeColors, which onCreate calls and onToolbarSwatchReady
     * calls again.
     */
    private int toolbarTint = -536870913;
    private int accentTint = -536870913;

    // ======================= Start external stream info-related fields ===========================

    AudioItem pendingItem;
    /**
     * infoTask is the running track-info fetch, cancelled when the progress dialog is cancelled or
     * the activity is destroyed; pendingItem is the item being fetched and is saved as a
     * parcelable so a fetch in progress restarts after recreation.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream URI by hasNewHtml to decide whether a live-stream fetch is
     * started; saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value different from lastBadHtml.
     */
    private boolean hasNewHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }


    /**
     * Update track information loaded.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first means a later cancel of the progress dialog finds no task and does
        // nothing.
        infoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread

                    removeDialog(DIALOG_PROGRESS);

                    // ShoutcastInfo.empty() is compared by reference; with a station name
                    // "Station" the title becomes the item title, two line separators and
                    // "Station", and the stats text stacks status, listeners, peak, max and
                    // bitrate on separate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getName().length() > 0) ?
                            item.title + lineSeparator + lineSeparator + info.getName() :
                            item.title;
                        trackInfoShoutcast =
                            getString((info.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                lineSeparator +
                                getString((R.string.metadata_current_listeners),
                                    info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString((R.string.metadata_peak_listeners), info.peakListeners) +
                                lineSeparator +
                                getString((R.string.metadata_max_listeners), info.maxListeners) +
                                lineSeparator +
                                getString((R.string.metadata_bitrate), info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // ======================== End external stream info-related fields ============================

    // ========================= Context menu ===============================

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group ID names the action and its item ID carries the row position, which
     * onContextItemSelected reads back. An invalid position yields an empty menu, and a null item
     * still gets the action entries under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, because the handler needs it.
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony hardware, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE_ID, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND_ID, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND_ID, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group ID set in onCreateItemContextMenu, with the item ID as the playlist
     * position; the CONTEXT_MENU_* values must stay distinct because they are the only dispatch
     * key.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item ID of -1 is not one of this screen's row entries, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent;

        // Handled groups return true; unknown groups fall to the superclass.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.mediaType.isLive();
                        // Storing the item and showing the progress dialog is all that happens
                        // here; onPrepareDialog for DIALOG_PROGRESS starts the actual fetch from
                        // pendingItem.
                        pendingItem = audioItem;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case CONTEXT_MENU_SET_RINGTONE_ID:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Setting a sound takes two permissions in order: system-settings write access
                // first, through a settings screen and onActivityResult, then storage write access
                // inside saveWithPermission.
                if (canWriteSettings()) {
                    saveWithPermission(REQUEST_SET_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND_ID:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND_ID:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                }
                break;
            case CONTEXT_MENU_SHARE_ID:
                if (!shareMenuEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String desc = buildListeningText(audioItem);
                        // Falls back to the listening_to text with the app name when the built
                        // description is empty.
                        if (desc.length() == 0) {
                            desc = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appNameResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent
                            .putExtra(Intent.EXTRA_TEXT, desc);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            // Play and resume both restart the chosen row through playTrackAt.
            case CONTEXT_MENU_PLAY_ID:
            case CONTEXT_MENU_RESUME_ID:
                playTrackAt(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Only cacheable, non-live items can be downloaded. A play intent for the row is
            // wrapped in a PendingIntent and handed to the cache service, or to a newly started
            // one as its auto-play intent, so playback can start from that intent after the
            // download.
            case CONTEXT_MENU_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {

                        // Separate IdGenerator values as request codes keep the play and load
                        // PendingIntents from matching each other or earlier ones, since
                        // PendingIntents with equal request codes and matching intents are shared.
                        int intentId = IdGenerator.nextId();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, optional title, and a PendingIntent that loads
                        // the shared playlist JSON.
                        Intent playIntent = new Intent("com.briritra.hazemsadeer.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio592473_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.briritra.hazemsadeer.extra.TITLE", title);
                        }
                        Intent intent = Audio592473_PlaylistManager.createLoadIntent(this,
                            "Audio592473_playlist.json");
                        // This PendingIntent wraps the manager's load intent for the same JSON
                        // file used by loadPlaylist.
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));
                        PendingIntent originator =
                            PendingIntent.getService(this, intentId, playIntent, 0);
                        // A null PendingIntent stops the download with an error toast before any
                        // download is started.
                        if (originator == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // starts the service with the URI and the auto-play intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri, false, true, originator);
                        } else {
                            // AudioCacheService isn't currently active - start it
                            Intent downloadIntent = new Intent(
                                "com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", true);
                            downloadIntent
                                .putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY_INTENT", originator);
                            startService(downloadIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_QUEUE_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Queueing follows the same bound-or-start pattern, but the intent asks
                        // for no auto-play.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deleting uses the bound service when present, otherwise starts the cache service
            // with a DELETE action for the URI.
            case CONTEXT_MENU_DELETE_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.briritra.hazemsadeer.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI",
                                audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PAUSE_ID:
                // Pause and stop reach the service only when the row is the current item of the
                // playlist the service is playing, so another list's playback cannot be controlled
                // from here.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = isSamePlaylist && playlist.isCurrentItem(itemId);

                    if (isSamePlaylist && isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_ID:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = isSamePlaylist && playlist.isCurrentItem(itemId);

                    if (isSamePlaylist && isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_ERASE_PROGRESS_ID:
                if (audioService != null && playlist != null) {
                    boolean progressErased = false;

                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = isSamePlaylist && playlist.isCurrentItem(itemId);

                    // For the playing row the player seeks to 0 and the stored progress is reset;
                    // for any other row only the stored progress is reset, which needs the cache
                    // service.
                    if (isSamePlaylist && isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        progressErased = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        progressErased = true;
                    }
                    if (progressErased) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request and asks for confirmation; the positive button opens the system
     * write-settings screen for this package, and onActivityResult continues the request once the
     * user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the settings page for this app; the result
                            // comes back under REQUEST_PERMISSION_WRITE_SETTINGS.
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The REQUEST_SET_* constants double as permission request codes, so each maps back to a
     * ringtone type. An empty result array, which the system returns for an interrupted request,
     * counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // Only the first result is checked because a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending fields are reset after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen closes, canWriteSettings is checked again; on success a
     * stored request continues into the storage permission step, and on refusal the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set; a dialog that was cancelled has already reset
                // them.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    saveWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A menuColor of -1 means the toolbar tint is taken from the theme named by the toolbar_theme
     * attribute; any other value is used as is. The accent tint starts as the toolbar tint and is
     * replaced by the theme's secondary color when a theme resolves, with the toolbar tint given
     * as its fallback.
     */
    private void applyThemeColors(int menuColor) {
        // Toolbar color
        if (menuColor == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            toolbarTint = menuColor;
        }
        // Set before the theme lookup so the accent still has a value when no toolbar theme
        // resolves.
        accentTint = toolbarTint;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), toolbarTint);
        }

        ImageView image;
        TextView text;
        int menuTint;

        // Transport buttons and time texts take the toolbar tint; the shuffle and repeat
        // indicators below take the accent tint, matching updateShuffleIndicator and
        // updateRepeatIndicator.
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            menuTint = toolbarTint;
            image.setColorFilter(menuTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            menuTint = toolbarTint;
            image.setColorFilter(menuTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            menuTint = toolbarTint;
            image.setColorFilter(menuTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            menuTint = toolbarTint;
            image.setColorFilter(menuTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            menuTint = accentTint;
            image.setColorFilter(menuTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            menuTint = accentTint;
            image.setColorFilter(menuTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the icon and text tints are
     * applied again either way.
     */
    @Override
    protected void onToolbarSwatchReady(int showingPrimaryColor, int showingColor) {
        if ((showingPrimaryColor != -1)) {
            toolbarColor = showingPrimaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(showingColor);
    }

    private static final String LISTING_TITLE = "Audio";

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return (LISTING_TITLE.toLowerCase() + "_event");
    }

    /**
     * Dialog IDs passed to showDialog and removeDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu

    private static final int CONTEXT_MENU_SET_RINGTONE_ID = 1;
    /**
     * These values are context-menu group IDs; the item ID of each entry carries the row position
     * instead.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_RESUME_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_ERASE_PROGRESS_ID = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_ID = 19;

    /**
     * Used both as the request type in saveWithPermission and as the permission request code, so
     * onRequestPermissionsResult can map them back.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Kept distinct from the ringtone request codes so onActivityResult can tell the
     * write-settings result apart.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return LISTING_TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592473_activity_title);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
     * modes currently stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current view mode
        MenuItem shuffleMenuItem = menu
            .findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu
                    .findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu
            .findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // The off entry is the default, so an unknown mode leaves it checked.
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu
                    .findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs only for expandable playlists: an EXPANDED status re-expands from resources, a SAVED
     * status reloads the stored list with a 24-hour maximum age, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // The manager keeps its status between visits, so the screen rebuilds its list from
            // the last step that completed.
            PlaylistStatus status = Audio592473_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // This is the top level Activity
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
            .getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
            "material");
    }

    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int appNameResId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the player service with a START action if no binding is active or pending, registers
     * the three receivers, and draws the controls. The binding completes later, so the first
     * refreshPlaybackUi sees no service and shows the idle state until onServiceConnected
     * refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(Audio592473.this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.briritra.hazemsadeer.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.briritra.hazemsadeer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.briritra.hazemsadeer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the current state now rather than waiting for the service connection.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, drops the service binding and all receivers, and clears cached views so the next
     * start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps this save from interleaving with the
        // manager's own write of the same file.
        if (playlistExpandable && !Audio592473_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a binding still in progress, and both flags are reset so onStart
        // can bind again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // These two views are looked up again later, so clearing them ensures a recreated layout
        // is not updated through stale references.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Sets up the broadcast manager, toolbar, transport controls and list, restores dialog and
     * title state, and then decides how the playlist is built: directly from resource arrays,
     * through the manager's load, or by waiting for a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592473_activity_title);

        // The controls come from a ViewStub; if inflation returns nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout instead of taking the
            // stub's ID.
            stub.setInflatedId(View.NO_ID);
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // appNameResId starts at -1 and is resolved only once per instance.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoOnTop;
        // Restoring before the playlist logic matters: showingTrackInfo and pendingItem decide the
        // maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoOnTop = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            showingTrackInfo = trackInfoOnTop;

            lastBadHtml = savedInstanceState.getString(
                "LastBad7Html");
            pendingItem =
                (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted, so the dialog is
            // treated as on top.
            if (pendingItem != null) {
                trackInfoOnTop = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        } else {
            trackInfoOnTop = false;
        }

        // The launching intent may request a track to start once the playlist and service are
        // ready; -1 means none.
        Intent proposedIntent = getIntent();
        if (proposedIntent != null) {
            autoPlayTrack = proposedIntent.getIntExtra("AutoPlayTrack", -1);
            proposedIntent.getBooleanExtra(
                "fromNotification", false);
        }

        // No start-from-top is pending on creation; only an explicit auto-play track starts
        // playback.
        refreshPending = false;

        // When the manager is idle, the list is either loaded through the manager for expandable
        // playlists or built immediately from the four resource arrays.
        if (!Audio592473_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio592473_track_types,
                R.array.Audio592473_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A 24-hour maximum age normally, 0 while a track-info dialog is showing or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoOnTop ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously with the user's modes and shown
                // at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio592473/playlist_1032004_845013_592473";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio592473_track_files,
                    R.array.Audio592473_track_titles,
                    R.array.Audio592473_track_descriptions,
                    R.array.Audio592473_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already working: expandability is recomputed only on a fresh start,
            // because a restored instance already has it from the saved state, and the spinner is
            // shown if the running job is an expansion.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio592473_track_types,
                    R.array.Audio592473_track_files);
            }
            // The result of the running job arrives later as a manager broadcast.
            if (Audio592473_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check the rotation of the screen
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 requests theme-derived tints; onToolbarSwatchReady may apply a measured color later.
        this.applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the share action as an always-shown icon when enabled and keeps the refresh item only
     * when needRefresh is set, replaying any spinner request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When disabled, the share item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu
                .findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without refresh support the field is cleared, so startRefreshAnimation defers instead of
        // touching a removed item.
        if (needRefresh) {
            refreshMenuItem = menu
                .findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track-info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Scroll position and player state are saved on every pause, so refreshPlaylistView can scroll
     * back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onCreate; the dialog's scroll offset is read
     * from the live view only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // With the dialog closed, trackInfoScrollY is not written, so onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items handled here leave supported true and return true; unknown items and both shuffle
     * entries fall through to the superclass, the shuffle entries after their mode has already
     * been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean supported = true;

        // The repeat entries require a playlist; without one they are passed on as unsupported.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    supported = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    supported = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    supported = false;
                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Prefers the service's current title, formatted with listening_to, plus the URI for a
            // remote item; with no service track it describes the playlist's current item, and an
            // empty result falls back to the app name.
            case R.id.share:
                String txt = "";
                // A title equal to no_track is treated as no title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String description = audioService.getTitle();
                    if (description != null && description.length() > 0 &&
                        !description.equals(getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to,
                            description);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }
                        txt += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    // Only reached when the playlist has a current index other than -1.
                    txt = buildListeningText(playlist.getCurrentItem());
                }
                // This fallback keeps the shared text from being empty.
                if (txt.length() == 0) {
                    txt =
                        getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent
                    .putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(shareIntent);
                break;
            // supported is cleared after each shuffle change, so the superclass also sees the
            // item.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                supported = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                supported = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                supported = false;
                break;
        }

        // The superclass gets any item not handled here, and its answer is returned.
        if (supported) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the two dialogs this screen owns; the superclass builds any other ID.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio592473.this)
                    .inflate(R.layout.audio_track_info, null);
                // Both closing the dialog through its button and cancelling it clear
                // showingTrackInfo, so a later recreation does not reopen it.
                dialog = new AlertDialog.Builder(Audio592473.this)
                    .a()
                    .setView(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            // The progress dialog is indeterminate because the fetch reports no progress.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and forgets the pending item; with no task
                // running, the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the track-info dialog, fills each optional section and shows its heading, divider and
     * text only when that text is non-empty. For the progress dialog, starts the fetch for
     * pendingItem: live streams use a stream task, assets an asset task, and other items a file
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the dialog is not meant to be shown or its view is missing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView detail;
                    detail = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (detail != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        detail.setText(title);
                    }

                    // Artist, album, year, stats and description sections use the same pattern:
                    // all three views visible with text, or all three gone.
                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, because
                            // scrolling before layout completes would have no effect.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Runs each time the progress dialog is shown, so reopening it after recreation
            // restarts the fetch for the restored pendingItem.
            case DIALOG_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried only when their URI differs from lastBadHtml;
                    // otherwise the dialog is filled at once with empty stream info.
                    if (item.mediaType.isLive()) {
                        // hasNewHtml is false for a null URI or one equal to lastBadHtml.
                        if (hasNewHtml(item.uri)) {
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio592473StreamInfoCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // The callback clears the task fields immediately and posts the result to
                        // the UI thread before the track-info callback handles it.
                        TrackInfoCallback fileListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                infoTask = null;
                                pendingItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On the UI thread
                                        new Audio592473TrackInfoCallback(Audio592473.this, item).onTrackInfo(result);
                                    }
                                });
                            }
                        };
                        // Asset paths are resolved against the playlist's folder when one is set,
                        // for example folder "music" and URI "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                // playlist must not be null here, since folder is read without a
                                // check.
                                String basePath = playlist.folder;
                                if (basePath != null && !"".equals(basePath)) {
                                    path = basePath + "/" + item.uri;
                                }
                                AssetFileDescriptor fd = getAssets()
                                    .openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On the UI thread

                                            removeDialog(DIALOG_PROGRESS);

                                            Toast.makeText(Audio592473.this,
                                                getString(R.string.error_could_not_process_audio_file, item.title),
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(fileListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means nothing to fetch, so an error toast is posted instead.
                    if (this.handler != null) {
                        handler.post(new Audio592473TrackInfoErrorToast(this));
                    }

                }
                break;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony; each
     * failed check shows its own toast. On success SetRingtoneService gets the item, folder and
     * type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int index, int ringtoneType) {
        String storageState;

        storageState = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state allows setting a sound; any other storage state shows the
        // no-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item;
            if (playlist != null) {
                item = (playlist.isValidIndex(index)) ?
                    playlist.getItem(index) : null;
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The folder is passed separately because an item's URI may be
                            // relative to it.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            setIntent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used on this screen to their display names.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            // Any other type is a programming error and throws, including from toast-building code
            // in setRingtone.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
     * current index; prev and next go through the service when it plays this playlist and
     * otherwise move the local cursor and redraw; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play works only with a service; the track index falls back to 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // getCurrentIndex is sent as is, so the service receives whatever index the
                    // list currently marks.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another list plays or no service exists, prev and next only move this
                // list's cursor, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeat;
                String text;

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // describing the new mode.
                switch (repeatMode) {
                    case OFF:
                        newRepeat = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeat, text);
                        break;
                    case ONE_TRACK:
                        newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeat, text);
                        break;
                    case ALL_TRACKS:
                        newRepeat = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeat, text);
                        break;
                }
            }
        }
    }

}
