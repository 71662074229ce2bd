/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through AudioService. The activity binds to the service in onStart
 * and unbinds in onStop; in between, local broadcasts from the service move the seek bar, title
 * and buttons, but only while the service holds the same playlist as the `playlist` field. That
 * list is either built directly from resource arrays or, when it is expandable, loaded or expanded
 * by the playlist manager service, whose broadcasts replace the field and pass it to the service
 * through syncServicePlaylist. Shuffle and repeat modes persist in a named preferences file, and
 * row context menus lead to sound-setting, sharing, caching and track-info flows.
 */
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
 * Gets its own control clicks through onClick, and row clicks and row context menus through
 * AudioListAdapter, which refreshPlaylistAdapter builds with this activity passed as both
 * listeners.
 */
public class Audio592468 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * already shown.
     */
    private String statusText;

    /**
     * Set when the binder connects and cleared in onDestroy; most callers check it for null, and
     * isPlayingThisPlaylist is false while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by audioCacheServiceConnection. While audioCacheService is null, the download and delete
     * menu actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation; onStop cancels it so it does not run against a stopped
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents: filled by showTrackInfo, written to the saved state and read
     * back in onCreate so a recreated activity can refill dialog 2.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the track-info context action, used by
     * onPrepareDialog for dialog 3, parcelled on save, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task for the track-info dialog; cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask currentTask;

    /**
     * Live stream URI compared in isNewHtml; a stream whose URI equals it skips the stream-info
     * fetch. The volatile modifier makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between a playlist from the manager service and one built in place; it also drives
     * the save in onStop and the reload in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both ready; the service
     * connection and refreshPlaylistAdapter consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null when the menu has not been built or
     * the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh action should expand once the menu item exists; onCreateOptionsMenu
     * acts on it and it survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is shown; both dialog listeners clear it, and onCreate uses
     * it to pick the load age and restore the dialog fields.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist, shown by the adapter. It can be replaced by the service's
     * instance on connect or by a list from the manager service.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder audioCacheConnection;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The current-time text view; progressBlinker toggles its visibility while playback is paused.
     */
    private TextView blinkingTextView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id passed to AppInfo.getAppName for the share fallback text; -1 means not yet
     * resolved, and onCreate resolves it once.
     */
    int listenerColumn = -1;

    /**
     * Pending sound request: type 1 is ringtone, 2 notification, 3 alarm, -1 none. The track is
     * the row position. Both fields are reset to -1 after every outcome of a permission flow.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick mode toggles replace the message instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * ARGB starting values, replaced by applyThemeColors; normalColor tints the main controls and
     * accentColor the shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService and serviceBound on connect; checking both keeps
     * onStart and playTrack from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility of the time text on the next blink tick; flipped on every tick.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed, so posted work runs on the main thread after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Starting it is
     * deferred until the service and playlist exist.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, bound in onStart or playTrack. On connect it adopts or hands
     * over the playlist and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; get() can yield null, and the checks
            // below handle that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Brings the seek bar, times and title in line with the service at once, before any
            // broadcast arrives.
            refreshPlaybackUi();

            // A service that is already paused on this playlist sends no new Paused broadcast, so
            // blinking has to be started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // An empty service receives this playlist without starting playback. When the service
            // already holds the same logical playlist, its instance replaces ours so the current
            // index and state match what is playing, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track from the launching intent takes priority over a generic pending
                // autoplay; both requests are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators follow the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its shared cache file and merges this activity's
     * own cache file into it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio592468_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing audioCacheConnection leaves audioCacheService set; code that uses it checks
            // only for null.
            cacheBound = false;
            audioCacheConnection = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. The Paused handling starts it,
     * and stopTitleBlink stops it and leaves the text visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (blinkingTextView != null) {
                blinkingTextView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, reposting itself on the seek bar; once the
     * service is not playing it stops rescheduling, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none; the time text then reads 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles local broadcasts from AudioService. It is registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Some broadcasts are for all running services, not just this playlist.
            if (!isPlayingThisPlaylist()) return;

            // The state extra carries the name of a PlaybackState; valueOf throws for a null or
            // unknown name.
            if ("com.briritra.hazemsadeer.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.briritra.hazemsadeer.extra.STATE");
                intent.getIntExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button (when this playlist is the service's),
                    // stops blinking and rewinds the progress display to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title or error message is blanked on stop, while text that already
                        // reads no_track is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw so their play or pause markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when missing, so the bar and time fall back to the
                    // start.
                    int position = intent.getIntExtra("com.briritra.hazemsadeer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, while the service is stopped and a real
                // title is showing, the title is blanked instead of showing new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.briritra.hazemsadeer.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.briritra.hazemsadeer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager service. It is registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;

            if ("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: true when the service has no playlist or
                // holds the same logical list as the old one, so the new list should go to the
                // service too.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted modes are read first and reapplied, because the loaded list can
                // carry different shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio592468_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back so the file holds the modes applied above.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            } else if ("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without a save here; the expand request already
                // asks the manager to save afterwards.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio592468_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion has finished, so the refresh action stops whether or not a list
                // arrived.
                hideRefreshAction();
            } else if ("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus name; valueOf throws for an unknown
                    // one. Of the errors, only an expansion failure changes the UI, by stopping
                    // the refresh action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached for the "material" key.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio592468_activity_title); }

    @Override
    protected void setContentView() {
        // Inflates the layout with the recycler, the music-controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first, because it calls setContentView and the view lookups
        // below depend on it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio592468.this);

        setToolbarTitle(R.string.Audio592468_activity_title);

        // The controls are inflated from their stub before the buttons are looked up, because the
        // buttons live in that layout. With NO_ID the inflated view keeps the id from its own
        // layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button, when present, sends its clicks to onClick, which switches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // Set up the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio592468.this);
        recyclerView.setLayoutManager(layoutManager);
        if (listenerColumn == -1) listenerColumn = AppInfo.getAppNameResId(Audio592468.this);

        // True when a track-info dialog or fetch was active before recreation; the saved-list load
        // then passes a max age of 0 instead of one day.
        boolean cancelledTrackTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            cancelledTrackTask = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A track index the launching intent asks to start; -1 when absent.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Create playlist.
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list later.
        if (!Audio592468_PlaylistManager.isLoadingOrExpanding(Audio592468.this)) {
            // Check if list is expandable.
            playlistExpandable = Playlist.isExpandable(Audio592468.this, R.array.Audio592468_track_types, R.array.Audio592468_track_files);

            // Expandable lists are loaded from the saved file and keep the refresh action in the
            // menu.
            if (playlistExpandable) {
                // Load any saved playlist.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !cancelledTrackTask ? 86400000L : 0L); // one day in ms
            } else {
                // Create new playlist and refresh the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio592468.this);
                builder.id = "Audio592468/playlist_1032004_845013_592468";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio592468_track_files,
                        R.array.Audio592468_track_titles,
                        R.array.Audio592468_track_descriptions,
                        R.array.Audio592468_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start works out expandability again; after recreation the saved value is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio592468.this, R.array.Audio592468_track_types, R.array.Audio592468_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Refresh refresh button if needed.
            if (Audio592468_PlaylistManager.isExpanding(Audio592468.this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Audio592468.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so it does not deliver into a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // The binding itself is released in onStop; this drops the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(Audio592468.this);

        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.briritra.hazemsadeer.audio.action.START", null, Audio592468.this, AudioService.class);
            startIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so each start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.briritra.hazemsadeer.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.briritra.hazemsadeer.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.briritra.hazemsadeer.Audio592468.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }

        // The UI is refreshed now, even before the binding connects, so stale values from before
        // the stop are replaced.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would race with this write.
        if (playlistExpandable && !Audio592468_PlaylistManager.isSavingOrExpanding(Audio592468.this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or still connecting, so a pending bind is also released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing cached views makes setTrackTitle and the broadcast handlers look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // The refresh action is collapsed; onCreateOptionsMenu shows it again if a restart finds
        // the work still running.
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expandable list is refreshed from the manager's last status: EXPANDED
        // requests a new expansion, SAVED reloads the file with a one-day max age, and other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio592468_PlaylistManager.readStatus(Audio592468.this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L); // one day in ms
            }
        }
    }

    @Override
    protected  void onPause() {
        super.onPause();

        // Stores the list scroll position, player state and current track, to be restored in
        // refreshPlaylistAdapter.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being retained across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Everything written here is read back in onCreate under the same keys.
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog only while it is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 means no background colour was found, and the bar keeps its colour; the accent is
        // passed on, where -1 means take the colours from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again once the base class signals its delayed ad load.
        AdManager.loadBanner(Audio592468.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        // Clicks on play, pause and stop do nothing until the service is connected.
        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                Intent intent;
                // The service gets our list before starting, so the play request indexes into this
                // playlist. The index is the current one, or 0 when there is no playlist.
                audioService.setPlaylist(playlist); // Forces refresh.
                audioService.startPosition = 0; // Start at beginning.
                intent = new Intent(audioService.getPlayAction(), null, Audio592468.this, audioService.getClass());
                intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio592468.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio592468.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            Intent intent;
            // When the service plays this list, the request goes to the service; otherwise only
            // the local cursor moves and rows redraw, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Audio592468.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio592468.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            Intent intent;
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio592468.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio592468.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL turns on SHUFFLE; any other mode returns to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves to the next mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            switch (mode) {
                case OFF:       setRepeatMode(Playlist.RepeatMode.ONE_TRACK,   getString(R.string.repeating_current_song));     break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));         break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,            getString(R.string.repeat_is_off));          break;
                default: break;
            }
        }
    }

    @Override // AudioListAdapter.ItemClickListener
    public final void onItemClick(final int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override // AudioListAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Each entry stores its action in the group id and the row in the item id, which
        // onContextItemSelected decodes. For example, the ringtone entry on row 5 is group 1, item
        // 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; notification and alarm sounds
            // need no phone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // This always reports that there is no current track.
        if (id == R.id.goto_current_track) {
            // No current track.
            Toast.makeText(Audio592468.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.share) {
            String listeningTo = "";
            // The share text is the service's title plus the URI of a remote item; otherwise the
            // local current item's text; and if both are empty, a line naming the app.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildTrackTitle(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppInfo.getAppName(Audio592468.this, listenerColumn));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio592468.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
            // after the mode is changed.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries apply and count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an action button; when sharing is hidden the item is removed entirely.
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; if an expansion started before the
        // menu existed, it is expanded now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // The submenu check marks follow the persisted modes each time the menu opens.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();

                id = R.id.repeat_mode_off;

                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the "off" entry.
                switch (mode) {
                    case ALL_TRACKS: id = R.id.repeat_mode_all;     break;
                    case ONE_TRACK:  id = R.id.repeat_mode_single;  break;
                    default: break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override // AndromoActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the return from the system write-settings screen opened by
            // showWriteSettingsPermission. If the permission is now granted and a request is
            // pending, the storage check continues; otherwise the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        checkRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // AndromoActivity
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pending sound types, passed as codes by
        // checkRingtonePermission; each maps to its RingtoneManager type when the first result is
        // granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every outcome, including denial and codes handled
        // by the base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        // Entries without a row id (item id -1) belong to the base class.
        if (position == -1) return super.onContextItemSelected(item);

        final int type = item.getGroupId();

        Intent intent = null;
        String shareText = "";

        switch (type) {
            // Sound actions first need WRITE_SETTINGS (Android 6.0 and later);
            // checkRingtonePermission then handles storage permission and the service call.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    } else {
                        showWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    } else {
                        showWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    } else {
                        showWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's track text. Example: a remote track titled "Song" with artist
                // "X" shares "Song (X) <uri>" inside the listening_to format.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = buildTrackTitle(audioItem);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio592468.this, listenerColumn));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio592468.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio592468.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                // The item is stored and the progress dialog shown; onPrepareDialog for dialog 3
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.mediaType.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Fresh request codes keep each PendingIntent distinct; with flags 0, an
                        // equal intent under the same code would return the existing PendingIntent
                        // with its old extras.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        // After the download, the cache service fires this PLAY intent for the
                        // row. It carries the playlist id, the manager prefix and a load intent
                        // for the saved file, so the service can restore the list even if this
                        // activity is gone.
                        Intent pendingServiceIntent = new Intent("com.briritra.hazemsadeer.audio.action.PLAY", null, Audio592468.this, AudioService.class);
                        pendingServiceIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);
                        pendingServiceIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                        if (playlist != null) pendingServiceIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_ID", playlist.id);
                        pendingServiceIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_MANAGER_PREFIX", Audio592468_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) pendingServiceIntent.putExtra("com.briritra.hazemsadeer.extra.TITLE", title);
                        Intent loadIntent = Audio592468_PlaylistManager.createLoadIntent(Audio592468.this, "Audio592468_playlist.json");
                        pendingServiceIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio592468.this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio592468.this, requestCode, pendingServiceIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(Audio592468.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download with the autoplay intent;
                        // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", true);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download
                // Queues the download directly, or sends a DOWNLOAD intent without autoplay when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play from internet
            case 15: // Play from storage
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service holds this list and the row is its
                // current item, and they also stop a pending play-on-load.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position))
                {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio592468.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position))
                {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio592468.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Reset
                // For the playing row, this seeks to 0 and clears its saved progress; for any
                // other row, only the saved progress is cleared, which needs the cache service.
                // Rows redraw only if something was reset.
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                // Deletes through the bound cache service, or sends a DELETE intent when it is not
                // bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched action is reported as handled, even when a check stopped it from doing
        // anything.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(Audio592468.this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio592468.this)
                    .a()
                    .setView(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog either way clears showingTrackInfo, so a later
                            // recreation does not reopen it.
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
            case 3:
                // Indeterminate progress shown while dialog 3's fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(Audio592468.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and discards the dialog, so the next
                        // track-info request builds it from scratch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            String titleText;

            // Each section's heading, divider and text are shown only when its field is non-empty;
            // empty sections collapse with GONE.
            if (showingTrackInfo && trackInfoView != null) {
                final ScrollView scroll;
                TextView textView;
                View view0, view1;

                // A missing title falls back to the track_has_no_title text.
                titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) textView.setText(titleText);

                view0 = trackInfoView.findViewById(R.id.artist_heading);
                view1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view0 != null) view0.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view0 != null) view0.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view0 = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view0 != null) view0.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view0 != null) view0.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view0 = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view0 != null) view0.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view0 != null) view0.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view0 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view0 != null) view0.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view0 != null) view0.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view0 = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view0 != null) view0.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until after layout; scrolling at once would be
                        // clamped against a view that has not been measured yet.
                        if (scroll != null) {
                            // Restore the saved scroll position once the layout is done.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view0 != null) view0.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts one of three fetches for pendingTrackItem, chosen by media type and
            // location, each reporting through a callback that ends in showTrackInfo.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem.mediaType.isLive()) {
                    // A live stream whose URI equals lastBadHtml skips the stream-info fetch and
                    // shows its title and description with no statistics.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio592468StreamInfoCallback(Audio592468.this, audioItem));
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback fileInfoReceiver = new Audio592468TrackInfoCallback(Audio592468.this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfo = new AssetInfoTask(fileInfoReceiver);
                        currentTask = assetInfo;
                        try {
                            String filename = audioItem.uri;
                            // Assets are looked up relative to the playlist folder. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder uses the URI alone.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                            // openFd throws IOException for a missing or compressed asset; the
                            // dialog then shows the item's title and description only.
                            assetInfo.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted so it runs after onPrepareDialog returns.
                                handler.post(new Audio592468BlankTrackInfo(Audio592468.this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset files are read from their URI by FileInfoTask.
                        FileInfoTask fileInfo = new FileInfoTask(fileInfoReceiver);
                        currentTask = fileInfo;
                        fileInfo.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error toast is posted instead.
                handler.post(new Audio592468TrackInfoErrorToast(Audio592468.this));
            }
        }
    }

    private void checkRingtonePermission(int type, int track) {
        // The request is stored first, because the permission callbacks only receive the request
        // code.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Without storage permission, the request either follows an explanation dialog or is made
        // at once, with the type as the request code; once granted, the sound is set straight away
        // and the request cleared.
        if (ContextCompat.checkSelfPermission(Audio592468.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio592468.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code, so
                                        // onRequestPermissionsResult maps it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio592468.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio592468.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);         break;
                case 2: setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);     break;
                case 3: setAsRingtone(track, RingtoneManager.TYPE_ALARM);            break;
                default: break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void loadPlaylist(long expiration) {
        // Asks the manager to load the saved file, passing the max age in milliseconds; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592468.PlaylistManager.action.LOAD", null, Audio592468.this, Audio592468_PlaylistManager.class);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592468_playlist.json");
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int id;

        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        switch (type) {
            default: throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:        id = R.string.alarm_sound;          break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound;   break;
            case RingtoneManager.TYPE_RINGTONE:     id = R.string.ringtone;             break;
        }

        return getString(id);
    }

    private void setAsRingtone(final int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present with a valid row, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    Audio592468.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(Audio592468.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Audio592468.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.mediaType.isLive()) {
            Toast.makeText(
                    Audio592468.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                        Audio592468.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;

        // SetRingtoneService receives the item, the playlist folder and the sound type.
        intent = new Intent(Audio592468.this, SetRingtoneService.class);
        intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The listener receives the button id; callers switch on it, with BUTTON_POSITIVE going
        // ahead and any other button clearing the pending request.
        new android.support.v7.app.AlertDialog.Builder(Audio592468.this)
                .setMessage(message)
                .a(onClickListener)
                .b(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0, WRITE_SETTINGS is granted at install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showWriteSettingsPermission(final int type, final int track) {
        // The request is stored so onActivityResult can resume it after the system settings
        // screen.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this package with request code 50,
                        // which onActivityResult handles.
                        intent.setData(Uri.parse("package:com.briritra.hazemsadeer"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean isNewHtml(String currentUri) {
        // A null URI returns false, so no stream-info fetch starts for it.
        return currentUri != null && !currentUri.equals(lastBadHtml);
    }

    // True when the cache service resolves the path to a file that exists.
    private boolean cachedFileExists(String path) {
        // The cache service turns the stored path into a full file path; a null or empty path, or
        // no bound service, returns false.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared at once; the dialog work is posted to the main
        // thread, because the callbacks that call this may run elsewhere.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    String title;
                    // Statistics appear only when the info is not the shared empty instance. The
                    // stream name is added to the title after a blank line, and online status,
                    // listeners, peak, maximum and bitrate each get a line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        title = item.title;
                        if (shoutcastInfo.getName().length() > 0) title += newLine + newLine + shoutcastInfo.getName();
                        trackInfoTitle = title;
                        shoutcastText =
                                getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        title = item.title;
                        trackInfoTitle = title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream and file info fill only the title and statistics; artist, album and
                    // year stay empty, so those sections collapse.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored; otherwise the single shared toast is reused.
        if (text == null || text.length() == 0) return;
        if (toast == null) toast = Toast.makeText(Audio592468.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Known parts go in parentheses in album, artist, year order. Example: title
                // "Song", album "A", year "1999" gives "Song (A, 1999)". A remote item adds its
                // URI after a space, and with no title the URI is used alone.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // The result is always wrapped in the listening_to format, even when the item is null and
        // the text is empty.
        return getString(R.string.listening_to, text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text survives to the saved
        // state.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void requestPlaylistExpand() {
        // The manager's current list is set to an empty builder list carrying the id and modes;
        // the EXPAND request then fills it from the resource arrays and saves it, and the result
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592468.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592468_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio592468.this);
        builder.id = "Audio592468/playlist_1032004_845013_592468";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio592468_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592468_track_files);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592468_track_titles);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592468_track_descriptions);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592468_track_types);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592468_playlist.json");
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already set `playlist` to the new list. If the service holds another object
        // that is not the same logical list, the service is left alone. If it is the same list,
        // the current track is carried over by index when the item there still matches, or else
        // found by item and then by URI. Example: the service is playing the item at index 3, the
        // new list has it at 5, so index 5 becomes current. With no service list, the new list is
        // simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Don't switch current playlist.
                        return;
                    }
                    // Get index of service playlist's current track.
                    int position = servicePlaylist.getCurrentIndex();

                    // Check that the service's current item is at that index.
                    if (position == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Check loaded list for service's item.
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                // Item not found, search by uri.
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // The service has no current item.
                            position = -1;
                        }
                    }

                    // Update current position if it could be determined.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Make sure current state is synced.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void refreshPlaylistAdapter() {
        // Without a recycler, the adapter, scroll and autoplay steps are all skipped.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio592468.this, this, this, playlist, R.layout.audio_list_row_audio592468));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row stored by savePlaybackState, or row 0 when
            // none is stored.
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(trackIndex);
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only while the service is stopped, or paused on another playlist.
            // The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or paused on a different
                // list. Example: paused on this same list, the request is dropped, so a paused
                // track is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            // SEQUENTIAL draws the icon in accentColor and SHUFFLE in normalColor; any other mode
            // uses the accent.
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes; the scroll position and
        // player state go to getPreferences.
        return getSharedPreferences("com.briritra.hazemsadeer.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        // The stored name defaults to SEQUENTIAL; valueOf throws for an unknown name. The playlist
        // and service fallbacks below are used only if the prefs object is null.
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            // Our list takes the mode and is shuffled when shuffle turns on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled too, unless hasSameItems reports it matches ours,
                // or is skipped entirely when we have no list.
                if (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        // Same lookup as getShuffleMode, defaulting to OFF.
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            // OFF draws the repeat icon in accentColor; ONE_TRACK uses the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in normalColor.
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and our list, the indicator is redrawn and the mode
        // persisted, so all four agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void updatePlayPauseButtons(boolean buffering) {
        boolean playing = false;

        // The pause button shows only when the caller reports playing or buffering and the service
        // holds this list. Example: a Preparing broadcast for another activity's list leaves the
        // play button visible.
        if (buffering && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares lists only, not playback state, so it is also true while the service is paused
        // or stopped on this list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void applyThemeColors(int accentColor) {
        int resId;

        // With -1, normalColor is the primary colour of the toolbar theme, or keeps its old value
        // when the theme does not resolve. Otherwise the given accent becomes normalColor. The
        // indicator accent is the theme's secondary colour, falling back to normalColor.
        if (accentColor == -1) {
            // Derive the control color from the toolbar theme.
            resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor  = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            normalColor = accentColor;
        }

        this.accentColor = normalColor;
        resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), normalColor);

        // Play, pause, previous, next and the time and title texts use normalColor; shuffle and
        // repeat use the accent.
        ImageView buttonParentImage = (ImageView)findViewById(R.id.play);
        if (buttonParentImage != null) {
            buttonParentImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonParentImage = (ImageView)findViewById(R.id.pause);
        if (buttonParentImage != null) {
            buttonParentImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(normalColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(normalColor);

        buttonParentImage = (ImageView)findViewById(R.id.prev);
        if (buttonParentImage != null) {
            buttonParentImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonParentImage = (ImageView)findViewById(R.id.next);
        if (buttonParentImage != null) {
            buttonParentImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        buttonParentImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonParentImage != null) {
            buttonParentImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonParentImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonParentImage != null) {
            buttonParentImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(normalColor);
    }

    /**
     * Runs in the background to compare each playlist item's cache record with the files on disk
     * and the service's playback state. The `activity` field must be set before execute, and rows
     * redraw when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio592468 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean enableCacheRead = CachePreferences.isCacheEnabled();
                boolean enableAutoDownload = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared against, so
                    // no row counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrackItem = item.matches(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // If the item is marked as cached, make sure the file is still there.
                                if (cacheItem.cached) {
                                    // A cached item loses that flag if cache reading is off or its
                                    // file is gone.
                                    if (!(enableCacheRead && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }

                                // If the item is marked as downloaded, make sure the file is still there.
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded item becomes cached when its file is present
                                    // and reading is on; otherwise its status resets to NONE so it
                                    // can be fetched again.
                                    if (enableCacheRead && activity.cachedFileExists(cacheItem.path)) {
                                        // The file was found, update the status as cached.
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        // Not found, reset the status so it can be retried.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status itemState = cacheItem.status;

                                // If auto download is turned on, queue any items marked for download.
                                if (enableAutoDownload && itemState == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.mediaType.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                // Reset the playback status of items that are no longer playing.
                                else if ((itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING) &&
                                        (!playingThis || !isCurrentTrackItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Check if this item is the current track.
                            if (playingThis && isCurrentTrackItem) {
                                // Yes, make sure playback status is updated correctly.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                // Service not active, so make sure file cache is synced.
                else {
                    // Without a service, only file presence is checked, and playback marks are
                    // left alone.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // If the item is marked as cached, make sure it is still there.
                                if (cacheItem.cached) {
                                    // A cached item whose file is still readable needs no change;
                                    // only items that were not marked are checked for a status of
                                    // DOWNLOADED.
                                    if (enableCacheRead && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                }

                                // If the item is marked as downloaded, make sure it is still there.
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCacheRead && activity.cachedFileExists(cacheItem.path)) {
                                        // The file was found, update the status as cached.
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        // Not found, reset the status so it can be retried.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows redraw only if the task finished without cancellation and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Update list after status changes have been saved.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void setCurrentTime(String text) {
        // The view is looked up on first use; the lookup returns null until the controls exist.
        if (blinkingTextView == null) blinkingTextView = (TextView)findViewById(R.id.time_current);
        if (blinkingTextView != null) blinkingTextView.setText(text);
    }

    private void setTotalTime(String text) {
        // Looked up lazily, like the current-time view.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist cursor moves even when there is no service; the item itself comes from
            // the adapter.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service gets our list and starts at this row from its beginning, through a PLAY
            // intent carrying the index.
            audioService.setPlaylist(playlist); // Forces refresh.
            audioService.startPosition = 0; // Start at beginning.
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio592468.this, audioService.getClass());
            intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When the service is not bound, the same intent is used to bind; otherwise the UI
            // refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void stopTitleBlink() {
        // Stops blinking and leaves the time text visible, so it does not stay hidden mid-blink.
        if (progressBlinker != null && blinkingTextView != null) {
            progressBlinker.stop();
            blinkingTextView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service does not hold this list, everything is reset to zero, the controls
            // are disabled and the title shows no_track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration and its progress the position; either
                // value of -1 shows 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is written only when no title view is cached or no real
                    // title is shown, so error messages are not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String text;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        text = TimeFormat.format(progress);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    // Starts the once-a-second poller while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Set seekbar listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                // The play or pause button follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592468.PlaylistManager.action.SAVE", null, Audio592468.this, Audio592468_PlaylistManager.class);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592468_playlist.json");
        // The list is handed over through a static field before the SAVE request; the result comes
        // back as PLAYLIST_SAVED or ERROR.
        Audio592468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the first visible item in the SharedPreferences.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, meaning no row is fully visible, is stored as row 0.
            int firstItemVisible = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemVisible);
                    if (playlist != null) {
                        // The playlist's playerState must be non-null here.
                        editor.putString("playerState", playlist.playerState.name());
                        // The current index is saved with the player state; refreshPlaylistAdapter
                        // reads back only listIndex.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // Expands the refresh action if the menu item exists; otherwise it sets refreshAnimating
        // so onCreateOptionsMenu expands it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item is available.
            refreshAnimating = true;
        }
    }

    void hideRefreshAction() {
        // Collapses the action and clears the deferred flag, so a later menu creation does not
        // restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }
}
