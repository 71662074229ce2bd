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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.widget.AdapterView;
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
 * Audio playlist activity.
 */
public class Audio592464 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set to -1 as a not-yet-resolved marker. onCreate replaces it once with
     * AppInfo.getAppNameResId. Both share actions pass it to AppInfo.getAppName for the fallback
     * text used when no track title can be built.
     */
    int appNameResId = -1;
    /**
     * Holds the last palette color from onToolbarSwatchReady. Only values other than -1 are
     * stored, and each stored value also becomes the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one ParentChecker; isParentReachable asks
     * it with the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    /**
     * Reference taken from the binder in audioServiceConnection. It stays null until the first
     * connection, is not cleared by onStop or onServiceDisconnected, and is set to null only in
     * onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an intent instead, and the
     * cancel-download action does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding marks that bindService has already been called, so onStart never binds a
     * second time while a connection is still on its way. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * True when the track arrays describe a playlist that Audio592464_PlaylistManager must load or
     * expand. It chooses between the manager path and the direct build in onCreate, and decides
     * whether onStop saves and onRestart reloads. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0. onCreate clears
     * it, and each place that acts on it clears it again, so it fires at most once.
     */
    private boolean pendingResume;
    /**
     * Records a spinner request made while refreshMenuItem does not exist yet. onCreateOptionsMenu
     * starts the spinner when it sees this flag, and startRefreshSpinner clears it once the action
     * view is expanded.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept. When this is false, onCreateOptionsMenu removes the
     * item, which leaves the spinner nothing to show on.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; its button and its cancel listener both clear it.
     * If it was true when the state was saved, onCreate loads the playlist with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private ServiceHolder cacheHelper;
    /**
     * Background cache reconciliation. onStop cancels it with interruption and drops the
     * reference, so onPostExecute is not delivered to a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Managed dialog ids for showDialog. TRACK_INFO_TASK is the progress dialog whose
     * onPrepareDialog starts the info fetch, and TRACK_INFO_DIALOG shows the fetched fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_TASK = 3;

    /**
     * Context menu group ids: the group says which action was picked, and the item id carries the
     * track position. The first three also serve as request codes for
     * ActivityCompat.requestPermissions and are matched again in onRequestPermissionsResult.
     * Groups 6 and 11 to 19 are handled by literal numbers in onContextItemSelected.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;

    /** Sound types passed to SetRingtoneService. */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * The sound types do not match the context ids. CONTEXT_ALARM is 3 but SOUND_TYPE_ALARM is 4,
     * so a context id must go through the switch in onRequestPermissionsResult or
     * requestSaveWithPermission before it reaches setAsSound, whose getSoundTypeLabel throws for
     * any value other than 1, 2 or 4.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the write-settings screen opened with startActivityForResult;
     * onActivityResult reacts to this value alone.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /** Tracks permission type being requested. */
    private int pendingPermissionType = -1;

    /** Track index pending for permission-gated save. */
    private int pendingTrackIndex = -1;

    /**
     * The running track info fetch, which is a StreamInfoTask, AssetInfoTask or FileInfoTask
     * started in onPrepareDialog. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog and reused from then on. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text that TRACK_INFO_DIALOG shows. showTrackInfo writes them,
     * the instance state saves and restores them, and a null or empty value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(TRACK_INFO_TASK) and read by
     * onPrepareDialog. It is cleared when the result arrives, when the asset cannot be opened, or
     * when the progress dialog is cancelled. A non-null value in the saved state marks a fetch
     * that was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /** Last URL whose 7.html could not be parsed. */
    volatile String lastBadUrl;

    /**
     * Read again from PodcastPreferences in every onStart; the STREAM default applies only until
     * the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the title may be replaced. It is also
     * saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Cached lookup. onStop and playTrack set it to null, and refreshPlaybackUi treats null here
     * as a reason to reload the title from the service.
     */
    private TextView titleView;

    /**
     * Playlist shown in the list. The manager's result replaces it after a load or expansion, and
     * onServiceConnected replaces it with the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Play and pause occupy the same spot; updatePlayPauseButtons shows one and hides the other.
     * All of these views are looked up lazily because they live in the music controls layout
     * inflated from a ViewStub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Starting colors that stay in effect until applyThemeColors resolves new ones. They remain
     * unchanged if no toolbar theme resolves.
     */
    private int themeColor = -536870913;
    private int iconTint = -536870913;

    /** Whether context-menu ringtone option is enabled. */
    private boolean ringtoneEnabled = true;

    /** Whether context-menu notification option is enabled. */
    private boolean notificationEnabled = true;

    /** Whether context-menu alarm option is enabled. */
    private boolean alarmEnabled = true;

    /** Whether context-menu share option is enabled. */
    private boolean shareEnabled = true;

    /** Whether share action-bar button is enabled. */
    private boolean shareActionEnabled = true;

    /**
     * Next visibility to apply to the current time view; each blinkTimer tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper.
     * The track info code posts through it so that task callbacks can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /** Last display rotation. */
    private int lastRotation = -1;

    /** Track index set by AutoPlay, consumed when service connects. */
    private int autoPlayTrack = -1;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down, then this
     * Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the toolbar title from this activity's title string.
        setToolbarTitle(com.briritra.hazemsadeer.R.string.Audio592464_activity_title);

        // inflate music bar stub into actual layout
        final ViewStub stub = (ViewStub) findViewById(com.briritra.hazemsadeer.R.id.music_controls);
        // The controls bar is a ViewStub that is replaced by the music_controls layout. Passing
        // NO_ID as the inflated id leaves the inflated root's own id in place, so later lookups,
        // including R.id.music_controls in onToolbarSwatchReady, use the ids defined in that
        // layout.
        if (stub != null) {
            stub.setLayoutResource(com.briritra.hazemsadeer.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport buttons are looked up after the stub is inflated, because they exist only
        // in the inflated layout. Any button the layout lacks is skipped and gets no click
        // handler.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // create and configure playlist view
        this.playlistView = (RecyclerView) findViewById(com.briritra.hazemsadeer.R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes never alter its own size, so
        // item updates do not force the parent to lay out again.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // get the app name string resource id
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // check for state
        boolean pendingTrackItemChecked = false;

        // Restores what onSaveInstanceState wrote under the same keys. On a first start the bundle
        // is null and all of these fields keep their defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                pendingTrackItemChecked = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on screen at once, before the service connects and
            // refreshPlaybackUi may replace it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlay extras
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // notification intent extras
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingResume = false;

        // While the manager is already loading, no new load is sent and the playlist stays unset
        // here. Only the expandable flags and the spinner are restored.
        if (!Audio592464_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    com.briritra.hazemsadeer.R.array.Audio592464_track_types, com.briritra.hazemsadeer.R.array.Audio592464_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 0 when the info dialog was open or a fetch was pending, and one day
                // otherwise: 24 * 60 * 60 * 1000 = 86,400,000 ms. The value reaches the manager as
                // MAX_AGE_MILLISECS.
                long maxAgeMillis = this.showingTrackInfo || pendingTrackItemChecked ? 0 : (long) (24 * 60 * 60 * 1000); // ms in a day
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks are built at once from the file, title, description and
                // type arrays. The id string is the same one that expandPlaylist uses, and shuffle
                // and repeat come from the saved preferences.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio592464/playlist_1032004_845013_592464";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, com.briritra.hazemsadeer.R.array.Audio592464_track_files,
                        com.briritra.hazemsadeer.R.array.Audio592464_track_titles, com.briritra.hazemsadeer.R.array.Audio592464_track_descriptions,
                        com.briritra.hazemsadeer.R.array.Audio592464_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                this.playlist = tracksBuilder.build();
                // Attaches the adapter for the new playlist and scrolls back to the saved row.
                refreshPlaylistView();
            }
        } else {
            // only set this true if not resuming
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same isExpandable result. It runs
                // only on a fresh start, because a recreated activity keeps the values it
                // restored.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        com.briritra.hazemsadeer.R.array.Audio592464_track_types, com.briritra.hazemsadeer.R.array.Audio592464_track_files);
            }

            // An expansion already under way gets its spinner back. Since refreshMenuItem is still
            // null on a new instance, startRefreshSpinner only records the request, and
            // onCreateOptionsMenu acts on it later.
            if (Audio592464_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // set the media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ads
        final LinearLayout adLayout = (LinearLayout) findViewById(com.briritra.hazemsadeer.R.id.contentAdLayout);
        // Loads a banner into the content ad layout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);

        // detect rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means there is no swatch text color, so the colors come from the toolbar theme.
        // onToolbarSwatchReady calls this again with the palette text color.
        applyThemeColors(-1);
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart that comes before the
        // connection does not bind again. BIND_AUTO_CREATE creates the service if it is not
        // running, and the player type extra is fixed at 0.
        if (!this.serviceBound && !this.serviceBinding) {
            // start the service
            this.serviceBinding = true;
            final Intent startIntent = new Intent("com.briritra.hazemsadeer.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so each start registers one receiver of each kind
        // and each stop removes it.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.briritra.hazemsadeer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.briritra.hazemsadeer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.briritra.hazemsadeer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the results of the manager's load, expand and save requests. The action
        // names are specific to this activity's manager.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // refresh the UI
        refreshPlaybackUi();
    }

    /**
     * Called just before the activity becomes invisible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist
        if (this.playlistExpandable && !Audio592464_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbind the service
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // clean up receivers
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // dispose views
        this.titleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears refreshSpinning, so a menu that is created later does
        // not restart it.
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, the player state and the current track on every pause, so that
        // refreshPlaylistView can scroll back to the same row.
        savePlaylistState();

        // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Set when a non-configuration instance is retained. */
    private boolean retainingInstance;

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, only manager-backed playlists are refreshed. An EXPANDED status starts
        // another expansion, a SAVED status loads the saved file with a one-day (86,400,000 ms)
        // max age, and any other status leaves the current playlist alone.
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio592464_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // ms in a day
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so that it does not report into a destroyed activity, and
        // the pending item is dropped along with it.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the context group that requestSaveWithPermission passed, and each
        // case maps it to the matching sound type. An empty grantResults array, which the platform
        // delivers when the request is interrupted, counts as not granted.
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared whatever the outcome, including for request codes handled
        // by the superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not used. The permission is checked directly with canWriteSettings to
        // learn what the user chose on the settings screen.
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // user granted permission; proceed with the pending save
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    // Continues with the stored group and index. requestSaveWithPermission may
                    // still stop to ask for storage access before it calls setAsSound.
                    requestSaveWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                // user did not grant permission
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // save currently loading item, if any
        if (this.pendingTrackItem != null) {
            // Written only while a fetch is pending; onCreate treats its presence as an
            // interrupted fetch.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // save last URL whose 7.html could not be parsed
        outState.putString("LastBad7Html", this.lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Each key here must match the call in onCreate that reads it back, because a mismatch
        // silently restores null, false or 0.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // inflate menu resources
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.briritra.hazemsadeer.R.menu.audio_list_options_menu, menu);

        // configure share menu item
        if (this.shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(com.briritra.hazemsadeer.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.briritra.hazemsadeer.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove it
            menu.removeItem(com.briritra.hazemsadeer.R.id.share);
        }

        // configure refresh menu item
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(com.briritra.hazemsadeer.R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.briritra.hazemsadeer.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.briritra.hazemsadeer.R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int paletteColor, final int textColor) {
        // -1 means the palette gave no color, and in that case the controls bar keeps its
        // background.
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;

            final LinearLayout mediaControlsLayout = (LinearLayout) findViewById(com.briritra.hazemsadeer.R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text color is passed on even when it is -1, and applyThemeColors then falls back to
        // the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.briritra.hazemsadeer.R.string.Audio592464_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.briritra.hazemsadeer.R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Plays an item selected from the RecyclerView.
     *
     * @param position Position of item.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // analytics values are computed but not reported
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry uses its group id as the action and the track position as its item id, and
        // onContextItemSelected reads both back. A missing playlist or an invalid position leaves
        // the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info uses the literal group 6 and is offered only when the item exists.
                contextMenu.add(6, position, Menu.NONE, com.briritra.hazemsadeer.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.briritra.hazemsadeer.R.string.audio_context_menu_title);
            }

            // add "set as ringtone" option only on devices with telephony
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_RINGTONE, position, Menu.NONE, com.briritra.hazemsadeer.R.string.audio_context_menu_ringtone);
            }

            // add "set as notification sound" option
            if (this.notificationEnabled) {
                contextMenu.add(CONTEXT_NOTIFICATION, position, Menu.NONE, com.briritra.hazemsadeer.R.string.audio_context_menu_notification_sound);
            }

            // add "set as alarm sound" option
            if (this.alarmEnabled) {
                contextMenu.add(CONTEXT_ALARM, position, Menu.NONE, com.briritra.hazemsadeer.R.string.audio_context_menu_alarm_sound);
            }

            // add "share" option
            if (this.shareEnabled) {
                contextMenu.add(CONTEXT_SHARE, position, Menu.NONE, com.briritra.hazemsadeer.R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.briritra.hazemsadeer.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Moves the playlist's current index to position. If both the adapter item and the service
     * exist, it then hands this playlist to the service and sends the service's play action with
     * the track index. If either is missing, only the index changes and nothing plays.
     */
    private void playTrack(final int position) {
        // update indexes
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            // configure playlist source and always start ASAP
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayOnLoad(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);

            // start the service with the proper action to play the item
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi load the new track's title
            // from the service instead of keeping the old text.
            this.titleView = null;

            // Without a binding, the same intent is used to bind, and the UI refresh then happens
            // in onServiceConnected. With a binding, the refresh happens now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // refresh the UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to read the playlist file. The answer comes back as PLAYLIST_LOADED,
     * handled by adopting the manager's loaded playlist, or as PLAYLIST_NOT_LOADED, handled by
     * expanding the playlist from the resource arrays.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // start the service to load the playlist
        final Intent loadIntent = new Intent("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.LOAD", null, this, Audio592464_PlaylistManager.class);
        loadIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592464_playlist.json");
        loadIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds share text for one item: the title, then any album, artist and year in parentheses,
     * then the URI for remote items, all placed into the listening_to string. For title "Song",
     * album "Live", no artist and year "1999", the inner text is "Song (Live, 1999)". With no
     * title the URI alone is used, and with neither the format argument is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parts are joined with ", " in album, artist, year order, and empty ones are
                // skipped. The parentheses appear only when at least one part exists.
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                // if it's a remote item, also append the URL
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                title = itemTitle;
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        title = getString(com.briritra.hazemsadeer.R.string.listening_to, title);
        return title;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has
     * telephony; each failure shows a toast and returns. On success it starts SetRingtoneService
     * with the item, the playlist folder and the sound type; SetRingtoneReceiver listens for that
     * service's broadcasts.
     */
    private void setAsSound(final int selectedItem, final int type) {
        // show a toast if external storage is not mounted
        final String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED blocks the save, including a read-only mount.
        if ((state == null) || !state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getString(com.briritra.hazemsadeer.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.isValidIndex(selectedItem) ? this.playlist.getItem(selectedItem) : null;
            if (audioItem != null) {
                // live streams can't be used as sounds
                if ((audioItem.mediaType).isLive()) {
                    Toast.makeText(this, getString(com.briritra.hazemsadeer.R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // disallow if ringtone is selected but device does not support telephony
                if (!this.hasTelephony() && (type == SOUND_TYPE_RINGTONE)) {
                    Toast.makeText(this, com.briritra.hazemsadeer.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // start a service that sets the track as sound
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps SOUND_TYPE_RINGTONE (1), SOUND_TYPE_NOTIFICATION (2) and SOUND_TYPE_ALARM (4) to their
     * labels. Any other value, including the context id 3, throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        int stringId;

        switch (type) {
            case SOUND_TYPE_RINGTONE: {
                stringId = com.briritra.hazemsadeer.R.string.ringtone;
                break;
            }
            case SOUND_TYPE_NOTIFICATION: {
                stringId = com.briritra.hazemsadeer.R.string.notification_sound;
                break;
            }
            case SOUND_TYPE_ALARM: {
                stringId = com.briritra.hazemsadeer.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(stringId);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result.
     * The builder here never calls addTracks, so it carries only the id, load mode, modes and
     * owner. It reaches the manager through the static setLoadedPlaylist, because the intent
     * carries only resource ids and the file name. The spinner started at the end stops on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // start the service to expand the playlist
        final Intent expandIntent = new Intent("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592464_PlaylistManager.class);

        // configure playlist
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio592464/playlist_1032004_845013_592464";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio592464_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID", com.briritra.hazemsadeer.R.array.Audio592464_track_files);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID", com.briritra.hazemsadeer.R.array.Audio592464_track_titles);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.briritra.hazemsadeer.R.array.Audio592464_track_descriptions);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.briritra.hazemsadeer.R.array.Audio592464_track_types);
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592464_playlist.json");
        // The PLAYLIST_EXPANDED branch of the receiver has no savePlaylist call; saving after
        // expansion is requested here instead.
        expandIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // show the refresh icon spinner
        startRefreshSpinner();
    }

    /**
     * A fixed named file holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE.
     * The list index and player state go to getPreferences, which is the activity's own file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.briritra.hazemsadeer.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Returns the saved shuffle mode from the preferences, or from the loaded playlist, as a fall-back. */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Stored as the enum name. A missing key reads as SEQUENTIAL, and a stored string that
            // is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist, then the service, then SEQUENTIAL are consulted only when no mode came
        // from preferences.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Returns the saved repeat mode from the preferences, or from the loaded playlist, as a fall-back. */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Stored as the enum name. A missing key reads as OFF, and an unknown name makes
            // valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Puts this.playlist into the list and scrolls to the saved row. When both the playlist and
     * the service exist, it also plays a track requested by AutoPlay or by pendingResume.
     */
    void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }

        // The adapter is created on the first call, with this activity as its context and
        // listeners. Later calls only swap the adapter's playlist.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.briritra.hazemsadeer.R.layout.audio_list_row_audio592464));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // check for the last index used
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int idx = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(idx);
            }
        }

        // start auto-play or pending playback, if any
        if ((this.playlist != null) && (this.audioService != null)) {
            // A requested track plays only if the service is stopped, or is paused on another
            // playlist, so playback that is running, or paused on this list, is not replaced.
            // Example: AutoPlayTrack 3 with the service paused on this playlist plays nothing, yet
            // the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingResume = false;
            } else if (this.pendingResume) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingResume = false;
            }
        }
    }

    /**
     * Records the first fully visible row; NO_POSITION (-1), which occurs when no row is fully
     * visible, is stored as 0. When a playlist exists it also stores the name of the player state
     * and the current index. commit writes synchronously before it returns.
     */
    private void savePlaylistState() {
        // write the current list index position
        if (this.layoutManager != null) {
            int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them. The
     * receivers, the seek bar and the transport buttons use this to ignore playback of another
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) ?
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    }

    /**
     * From Android M on, the user grants WRITE_SETTINGS on a system settings screen, and
     * Settings.System.canWrite checks it. Earlier versions grant it at install time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE,
        // as on devices without a phone radio, returns false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Starts the refresh button spinner, or remembers to start it once the menu item exists. */
    private void startRefreshSpinner() {
        // The spinner is the refresh item's expanded action view. When the item does not exist
        // yet, the request waits in refreshSpinning for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /** Stops the refresh button spinner. */
    void stopRefreshSpinner() {
        // Clears refreshSpinning even when there is no menu item, so a pending spin request is
        // dropped as well.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * themeColor tints play, pause, previous and next and colors the title and time texts.
     * iconTint tints shuffle and repeat, which updateShuffleIcon and updateRepeatIcon switch to
     * themeColor when their mode is active.
     */
    private void applyThemeColors(final int colorSwatchTextColor) {
        // resolve the text color from the toolbar theme when no swatch color is given
        if (colorSwatchTextColor == -1) {
            final int layoutThemeId = ThemeUtils.resolveThemeRes(this, com.briritra.hazemsadeer.R.attr.toolbar_theme);
            if (layoutThemeId != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, layoutThemeId));
            }
        } else {
            this.themeColor = colorSwatchTextColor;
        }

        // set icon tint color
        this.iconTint = this.themeColor;
        final int layoutThemeId2 = ThemeUtils.resolveThemeRes(this, com.briritra.hazemsadeer.R.attr.toolbar_theme);
        if (layoutThemeId2 != 0) {
            this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, layoutThemeId2), this.themeColor);
        }

        final ImageView playButton = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(com.briritra.hazemsadeer.R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.themeColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(com.briritra.hazemsadeer.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.themeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(com.briritra.hazemsadeer.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.themeColor);
        }
    }

    /**
     * Looks the view up once and caches it. If the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(final String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.briritra.hazemsadeer.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.briritra.hazemsadeer.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String titleText) {
        // statusText is updated before the view check, so the text survives in the saved state
        // even when the view is missing.
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(com.briritra.hazemsadeer.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to write is handed over through
     * the manager's static setLoadedPlaylist just before the service starts. The PLAYLIST_SAVED
     * reply needs no action here.
     */
    private void savePlaylist() {
        // start the service to save the playlist
        final Intent saveIntent = new Intent("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.SAVE", null, this,
                Audio592464_PlaylistManager.class);
        saveIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592464_playlist.json");
        Audio592464_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current track and player state.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Installs newPlaylist in the service. When the service holds a different instance of the
        // same playlist, the current track is carried over: the service's index is kept if it
        // still points at the service's current item, and otherwise the item is looked up in
        // newPlaylist by item and then by URI. A service holding a different playlist is left
        // untouched.
        if ((this.audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service already holds this activity's playlist object, no index is
                // carried over and only the player state is copied.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: a service index of 4 that still points at the playing item stays 4.
                    // An index of -1 or a mismatch triggers the lookup instead. The index found is
                    // applied only if isValidIndex accepts it; otherwise newPlaylist keeps its own
                    // index.
                    if ((currentIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // propagate player state to new playlist instance
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist; in that case newPlaylist is installed
            // without any state being copied.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Receiver for playlist manager messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED: isPlaying is computed before this.playlist is replaced, because it
            // compares the service's list with the old playlist; a service with no playlist counts
            // as playing. The loaded playlist then takes the saved modes, is synced into the
            // service, shown, saved back and, if isPlaying was true, installed in the service
            // again.
            if ("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded
                final boolean isPlaying = (Audio592464.this.audioService != null) && ((Audio592464.this.audioService.getPlaylist() == null) ||
                        Audio592464.this.audioService.getPlaylist().isSamePlaylist(Audio592464.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio592464.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio592464.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio592464_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio592464.this.playlist = loadedPlaylist;
                    Audio592464.this.playlist.repeatMode = repeatMode;
                    Audio592464.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio592464.this.playlist);

                    // refresh view with the loaded playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after loading writes the loaded playlist back to the same file.
                    savePlaylist();
                    if (isPlaying) {
                        Audio592464.this.audioService.setPlaylist(Audio592464.this.playlist);
                        Audio592464.this.audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes the blinking time display when the service is paused on this
                    // playlist.
                    if (Audio592464.this.audioService != null && Audio592464.this.isPlayingThisPlaylist() && Audio592464.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist could not be loaded, so expand the playlist
                expandPlaylist();
            } else if ("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded
                final boolean isPlaying = (Audio592464.this.audioService != null) && ((Audio592464.this.audioService.getPlaylist() == null) ||
                        Audio592464.this.audioService.getPlaylist().isSamePlaylist(Audio592464.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio592464.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio592464.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio592464_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio592464.this.playlist = loadedPlaylist;
                    Audio592464.this.playlist.repeatMode = repeatMode;
                    Audio592464.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio592464.this.playlist);

                    // refresh view with the expanded playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        Audio592464.this.audioService.setPlaylist(Audio592464.this.playlist);
                        Audio592464.this.audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved
            } else if ("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the specified error
                final String errorString = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        // save/load error
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            // currently ignored
                            break;
                        }
                        // Expand error
                        case ERROR_EXPANDING: {
                            // An expansion error is the only one that needs UI work: the spinner
                            // started by expandPlaylist is stopped.
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioService messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is this activity's
            // playlist, so playback started from another list never changes this screen.
            if (!Audio592464.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries an AudioService.PlaybackState name; valueOf throws if it is
                // missing or unknown, so every STATE_CHANGED broadcast must include it.
                final String state = intent.getStringExtra("com.briritra.hazemsadeer.extra.STATE");
                intent.getIntExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped: rewinds the seek bar and the time, shows play, stops blinking, and
                    // blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (Audio592464.this.seekBar == null) {
                            Audio592464.this.seekBar = (SeekBar) findViewById(com.briritra.hazemsadeer.R.id.seekbar);
                        }
                        if (Audio592464.this.seekBar != null) {
                            Audio592464.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear title text if needed
                        if ((Audio592464.this.statusText != null) && !Audio592464.this.statusText.equals(getString(com.briritra.hazemsadeer.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing: refreshPlaybackUi reloads the duration, position and title and
                    // schedules progressUpdater.
                    case Playing: {
                        // refresh UI with new playlist info
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: shows play and starts the blinking time display.
                    case Paused: {
                        // indicate paused state
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    // Preparing: takes the title from the service and shows pause while the track
                    // loads. The seek bar is reset only if it has already been looked up.
                    case Preparing: {
                        if (Audio592464.this.audioService != null) {
                            setTrackTitle(Audio592464.this.audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio592464.this.seekBar != null) {
                            Audio592464.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // After any state change every row is redrawn, so rows that depend on the player
                // state stay current.
                final RecyclerView.Adapter adapter = Audio592464.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED".equals(action)) {
                // get new position and show it
                if (Audio592464.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.briritra.hazemsadeer.extra.SEEK_POSITION", 0);
                    Audio592464.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT");

                String status;
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the title already differs from no_track. Example: while stopped with
                // the title "Song" the result is ""; while playing it is the broadcast text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    status = getString(com.briritra.hazemsadeer.R.string.no_track);
                } else {
                    status = nowPlayingText;
                    if ((Audio592464.this.audioService != null) && (Audio592464.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (Audio592464.this.statusText != null) && !Audio592464.this.statusText.equals(getString(com.briritra.hazemsadeer.R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing for now
            } else if ("com.briritra.hazemsadeer.broadcast.ERROR".equals(action)) {
                // show the error message
                final String errorMessage = intent.getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver for SetRingtoneService messages.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone set; nothing to do
            } else if ("com.briritra.hazemsadeer.SetRingtoneService.ERROR".equals(action)) {
                // errors are ignored
            }
        }
    }

    /**
     * Updates the transport from the service. When the service plays this playlist, the seek bar
     * is enabled with the track's duration and position, the title is refreshed if needed, and
     * progressUpdater is scheduled. Otherwise everything is reset to the no-track state. Nothing
     * happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        // show track name and current/total time
        this.seekBar = (SeekBar) findViewById(com.briritra.hazemsadeer.R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingThisPlaylist()) {
                // enable the seekbar
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // set the track title, if needed
                    if ((this.titleView == null) || (this.statusText == null) || this.statusText.equals(getString(com.briritra.hazemsadeer.R.string.no_track))) {
                        setTrackTitle(this.audioService.getTitle());
                    }

                    // update the seekbar progress
                    final int currentPosition = this.audioService.getPosition();
                    final String position;
                    // -1 means the position is unknown, and the bar and label then show 0 and
                    // "0:00".
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        position = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    // update the total time
                    final int totalDuration = this.audioService.getDuration();
                    final String duration;
                    if (totalDuration != -1) {
                        duration = TimeFormat.format(totalDuration);
                    } else {
                        duration = "0:00";
                    }
                    setTotalTimeText(duration);

                    // start the progress updates if playing
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000 /* ms */);
                    }
                } else {
                    // just set progress to 0
                    this.seekBar.setProgress(0);
                }

                // Every refresh installs a new listener in place of the old one. Only changes with
                // fromUser set seek the player, so progress set by code here and in
                // progressUpdater never feeds back into a seek. The label follows a drag even when
                // the service is not on this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // update the player to the new position if it was set by the user
                        if (fromUser && (Audio592464.this.audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                Audio592464.this.audioService.seekTo(progress);
                            }

                            // update the time label
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // disable the seekbar
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // indicate that no track is selected
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.briritra.hazemsadeer.R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();

        // Play always installs this playlist in the service and plays its current index, or index
        // 0 when there is no playlist, so pressing play after another list was playing switches
        // the service to this one.
        if (id == com.briritra.hazemsadeer.R.id.play) {
            if (this.audioService != null) {
                // resume playback from the current track
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                final Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio592464.this, this.audioService.getClass());
                intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.briritra.hazemsadeer.R.id.pause) {
            // tell the audio service to pause
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio592464.this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == com.briritra.hazemsadeer.R.id.stop) {
            // tell the audio service to stop
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, Audio592464.this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == com.briritra.hazemsadeer.R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the playlist's current index moves and the rows are redrawn, with no playback
            // started.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null, Audio592464.this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.briritra.hazemsadeer.R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null, Audio592464.this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.briritra.hazemsadeer.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, then shows a toast
            // for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.briritra.hazemsadeer.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.briritra.hazemsadeer.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.briritra.hazemsadeer.R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with a
            // toast.
            final Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.briritra.hazemsadeer.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.briritra.hazemsadeer.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.briritra.hazemsadeer.R.string.repeat_is_off));
                    break;
                default: {
                    // ignore
                }
            }
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing; any other text reuses the single toast.
        if ((text == null) || (text.length() <= 0)) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
        // set playlist repeat mode
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // set drawable depending on the state
        updateRepeatIcon(mode);

        // save the repeat preference
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show the toast if it's set
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(com.briritra.hazemsadeer.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF, and any mode not listed, shows the plain repeat icon with iconTint. ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in themeColor, so OFF
            // and ALL_TRACKS differ only by color.
            switch (mode) {
                case OFF:
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.briritra.hazemsadeer.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.briritra.hazemsadeer.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.briritra.hazemsadeer.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, com.briritra.hazemsadeer.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only while the service is playing this playlist, and play shows otherwise.
        // Both buttons are looked up lazily; one is set visible and the other gone.
        final boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Starts blinking the current time while paused. */
    private void startBlinking() {
        // Starts blinkTimer, whose runnable flips the current time view between visible and
        // invisible.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Also forces the time view visible, so it is not left hidden in the middle of a blink.
        // Nothing happens until that view has been looked up.
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
        // set playlist mode
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // set player mode, shuffling if necessary
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist != null) ? !servicePlaylist.hasSameItems(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // set drawable depending on the state
        updateShuffleIcon(mode);

        // save the shuffle preference
        final SharedPreferences prefs = getAppPreferences();
        // Stored under PLAYLIST_MODE in the named preferences, where getShuffleMode reads it back.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show the toast if it's set
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(com.briritra.hazemsadeer.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and only switches to themeColor. SEQUENTIAL, and
            // any other mode, resets the shuffle icon with iconTint.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.briritra.hazemsadeer.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.briritra.hazemsadeer.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        boolean result = false;

        // handle item selection
        if (id == com.briritra.hazemsadeer.R.id.goto_current_track) {
            Toast.makeText(this, com.briritra.hazemsadeer.R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == com.briritra.hazemsadeer.R.id.stop) {
            // tell the audio service to stop
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, Audio592464.this, this.audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == com.briritra.hazemsadeer.R.id.share) {
            // build a share message based on player/playlist audio state
            String title = "";
            // A track loaded in the service comes first: its title is placed in listening_to,
            // followed by its URI for remote items. Otherwise the playlist's current item goes
            // through buildNowPlayingText, and if the text is still empty the app name is used.
            if ((this.audioService != null) && this.audioService.hasTrack()) {
                final String nowPlaying = this.audioService.getTitle();
                if ((nowPlaying != null) && (nowPlaying.length() > 0)
                        && !nowPlaying.equals(getString(com.briritra.hazemsadeer.R.string.no_track))) {
                    title = getString(com.briritra.hazemsadeer.R.string.listening_to, nowPlaying);
                }

                // if this is a remote item, also append the URL
                final AudioItem audioItem = this.audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                // build now-playing title based on the current item
                title = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(com.briritra.hazemsadeer.R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }

            // hand off message to share activities
            final Intent intent = new Intent(Intent.ACTION_SEND);
            // ACTION_SEND with text/plain offers the message to any app that accepts shared text.
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            result = true;
        } else if (id == com.briritra.hazemsadeer.R.id.refresh) {
            // refresh the playlist, remembering the list position
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == com.briritra.hazemsadeer.R.id.shuffle_mode_off) {
            // disable shuffle
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == com.briritra.hazemsadeer.R.id.shuffle_mode_on) {
            // shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == com.briritra.hazemsadeer.R.id.repeat_mode_off) {
            // turn repeat off
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == com.briritra.hazemsadeer.R.id.repeat_mode_all) {
            // repeat all tracks
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == com.briritra.hazemsadeer.R.id.repeat_mode_single) {
            // repeat current track only
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }

        if (!result) {
            // give parent default handling
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // check the shuffle on/off items appropriately
        final MenuItem shuffleMenuItem = menu.findItem(com.briritra.hazemsadeer.R.id.shuffle_mode);
        // Runs before each display of the menu, so the checked shuffle and repeat entries match
        // the stored preferences.
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem setShuffleMenuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMenuItem = shuffleSubMenu.findItem(com.briritra.hazemsadeer.R.id.shuffle_mode_off);
                } else {
                    setShuffleMenuItem = shuffleSubMenu.findItem(com.briritra.hazemsadeer.R.id.shuffle_mode_on);
                }
                if (setShuffleMenuItem != null) {
                    setShuffleMenuItem.setChecked(true);
                }
            }
        }

        // check the repeat on/off/all items appropriately
        final MenuItem repeatMenuItem = menu.findItem(com.briritra.hazemsadeer.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = com.briritra.hazemsadeer.R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                    default:
                        menuItemId = com.briritra.hazemsadeer.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = com.briritra.hazemsadeer.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = com.briritra.hazemsadeer.R.id.repeat_mode_all;
                        break;
                }
                final MenuItem setRepeatMenuItem = repeatSubMenu.findItem(menuItemId);
                if (setRepeatMenuItem != null) {
                    setRepeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track position and the group id is the action, as set in
        // onCreateItemContextMenu. INVALID_POSITION goes to the superclass.
        final int position = menuItem.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            // invalid position; ignore
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        boolean trackEvent = false; // set for actions that compute analytics values

        switch (groupId) {
            // ringtone selected
            case Audio592464.CONTEXT_RINGTONE: {
                if (this.ringtoneEnabled) {
                    // A sound entry goes straight to the storage permission step when system
                    // settings may be written. Otherwise the write-settings step runs first, and
                    // the save resumes from onActivityResult.
                    if (canWriteSettings()) {
                        requestSaveWithPermission(CONTEXT_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, position);
                    }
                }
                break;
            }
            // notification selected
            case Audio592464.CONTEXT_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(CONTEXT_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION, position);
                    }
                }
                break;
            }
            // alarm selected
            case Audio592464.CONTEXT_ALARM: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(CONTEXT_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM, position);
                    }
                }
                break;
            }
            // share menu selected
            case Audio592464.CONTEXT_SHARE: {
                if (this.shareEnabled) {
                    Intent intent = null;

                    // Sharing builds text for the long-pressed item rather than the playing one;
                    // if that text is empty, it falls back to the app name.
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // build now-playing title based on audioItem info
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(com.briritra.hazemsadeer.R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }

                            // hand off message to share activities
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Group 6 stores the item and opens the progress dialog; onPrepareDialog then starts
            // the fetch for pendingTrackItem.
            case 6: {
                // track info
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.mediaType.isLive();
                        this.pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_TASK);
                    }
                }
                break;
            }
            // Group 11 applies to cacheable, non-live items. It builds a play PendingIntent
            // carrying the track index, playlist id, manager prefix, title and a nested reload
            // PendingIntent, and hands it over for when the download is done: to the bound cache
            // service, or through a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                // queue audioItem for download and play when done
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // platform treats intents that differ only in extras as equal, so with
                        // flags 0 a shared code would return an older PendingIntent carrying its
                        // old extras.
                        final int requestCode = IdGenerator.nextId();

                        // create the play intent that is executed when the track is downloaded
                        Intent playIntent = new Intent("com.briritra.hazemsadeer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_MANAGER_PREFIX", Audio592464_PlaylistManager.getActionPrefix());
                        if ((audioItem.title != null) && !audioItem.title.isEmpty()) {
                            playIntent.putExtra("com.briritra.hazemsadeer.extra.TITLE", audioItem.title);
                        }

                        // also pass a PendingIntent that reloads the playlist
                        Intent reloadIntent = Audio592464_PlaylistManager.createLoadIntent(this, "Audio592464_playlist.json");
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), reloadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // start a service that will download the audio
                                Intent downloadIntent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, com.briritra.hazemsadeer.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 only queues the download: through the bound cache service, or through a
            // DOWNLOAD intent with AUTOPLAY false and no play intent.
            case 12: {
                // download only
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // start a service that will download the audio
                            Intent downloadIntent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs both the playlist and the bound cache service; without them nothing
            // happens.
            case 13: {
                // cancel download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play and resume both go through playTrack, which sends the service's play action for
            // this position.
            case 14: // play
            case 15: { // resume
                playTrack(position);
                trackEvent = true;
                break;
            }

            // Pause and stop act only when the service holds this playlist and the row is the
            // playlist's current item; other rows are ignored.
            case 16: { // pause
                if ((this.audioService != null) &&
                        (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentItem(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio592464.this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if ((this.audioService != null) &&
                        (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentItem(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Audio592464.this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Rewind seeks to 0 when the row is the current one, and resets the cached progress to
            // 0 when the cache service is bound. Either case redraws the rows.
            case 18: { // rewind
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean isCurrent;

                    // check if current/playing
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentItem(position)) {
                        isCurrent = true;

                        // make sure it'll start from the beginning next time
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayOnLoad(false);

                        // rewind now
                        this.audioService.seekTo(0);
                    } else {
                        isCurrent = false;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUrl(position), 0);
                        isCurrent = true;
                    }

                    // refresh view if necessary
                    if (isCurrent) {
                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletion goes to the bound cache service, or without one to a DELETE intent for
            // AudioCacheService.
            case 19: { // delete from cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // start a service that will delete the file from the cache
                            Intent downloadIntent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Groups not listed are left to the superclass and skip the event values.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Only download-and-play (11), play (14) and resume (15) set trackEvent.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Request permission to write system settings.
     *
     * @param permissionType context menu group of the requested sound type
     * @param trackIndex index of track in playlist
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        // The choice is stored first because the answer arrives later, in onActivityResult, after
        // the user leaves the settings screen.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        // show a dialog explaining why we need the permission
        showPermissionDialog(getString(com.briritra.hazemsadeer.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Only the positive button opens the settings screen; any other button clears the
                // pending choice.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the Write Settings screen so the user can allow it
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app alone, and
                        // REQUEST_WRITE_SYSTEM_SETTINGS routes the return to onActivityResult.
                        intent.setData(Uri.parse("package:com.briritra.hazemsadeer"));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    default:
                        // user cancelled
                        Audio592464.this.pendingPermissionType = -1;
                        Audio592464.this.pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // user cancelled
                        Audio592464.this.pendingPermissionType = -1;
                        Audio592464.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request permission to save a file, then proceed with the save.
     *
     * @param permissionType context menu group of the requested sound type
     * @param trackIndex index of track in playlist
     */
    private void requestSaveWithPermission(final int permissionType, final int trackIndex) {
        // Stores the pending choice, then checks WRITE_EXTERNAL_STORAGE. Without that permission,
        // the request is made with permissionType as the request code, after a rationale dialog
        // when the platform asks for one, and the method returns; onRequestPermissionsResult
        // finishes the save. With the permission, setAsSound runs now.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.briritra.hazemsadeer.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only the positive button requests the permission, using the pending
                        // group as the request code; any other button clears the pending choice.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // request the permission
                                ActivityCompat.requestPermissions(Audio592464.this, new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                        Audio592464.this.pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // user cancelled
                                Audio592464.this.pendingPermissionType = -1;
                                Audio592464.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // user cancelled
                                Audio592464.this.pendingPermissionType = -1;
                                Audio592464.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // no explanation needed; just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        permissionType);
            }

            // Returning here leaves the pending fields set, because the save continues in
            // onRequestPermissionsResult.
            return;
        }

        // proceed with requested save
        switch (permissionType) {
            case CONTEXT_RINGTONE: {
                setAsSound(this.pendingTrackIndex, SOUND_TYPE_RINGTONE);
                break;
            }

            case CONTEXT_NOTIFICATION: {
                setAsSound(this.pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            }

            case CONTEXT_ALARM: {
                setAsSound(this.pendingTrackIndex, SOUND_TYPE_ALARM);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Show a permission dialog.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // The click listener decides by its which argument, and setOnCancelListener covers a
        // dismissal without a button, so both paths can clear the pending choice.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Track info dialogs.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Managed dialogs: the platform calls this once per id and reuses the dialog after that,
        // calling onPrepareDialog before each showing. removeDialog forgets a dialog, so the next
        // showDialog creates it again.
        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                // dialog showing the track info layout
                this.trackInfoView = LayoutInflater.from(this).inflate(com.briritra.hazemsadeer.R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).a()
                                .setView(this.trackInfoView)
                                .a(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Audio592464.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Audio592464.this.showingTrackInfo = false;
                                    }
                                });
                return builder.create();
            }
            case TRACK_INFO_TASK: {
                // An indeterminate spinner stands for the fetch. Cancelling it cancels the task,
                // drops the pending item and removes the dialog, but only when a task was started.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.briritra.hazemsadeer.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // cancel the track info task if it's running
                        if (Audio592464.this.trackInfoTask != null) {
                            Audio592464.this.trackInfoTask.cancel(true);
                            Audio592464.this.trackInfoTask = null;
                            Audio592464.this.pendingTrackItem = null;
                            removeDialog(TRACK_INFO_TASK);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                // Each of the five sections (artist, album, year, stream status, description)
                // shows its heading, line view and text only when its value is non-empty. Because
                // the same dialog is reused for different tracks, the sections a previous track
                // filled are hidden again here.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title shows the track_has_no_title string.
                        titleTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle :
                                getString(com.briritra.hazemsadeer.R.string.track_has_no_title));
                    }
                    View heading = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.artist_line);
                    TextView content = (TextView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(this.trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.album_heading);
                    line = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.album_line);
                    content = (TextView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(this.trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.year_heading);
                    line = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.year_line);
                    content = (TextView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(this.trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.shoutcast_line);
                    content = (TextView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(this.trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.description_heading);
                    line = this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.description_line);
                    content = (TextView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(this.trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The saved scroll is applied from a posted runnable, because the new
                            // text has not been laid out yet and scrollTo before layout has no
                            // content height to scroll into. The scroll is restored only when a
                            // description exists.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio592464.this.trackInfoScrollY);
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
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the fetch for pendingTrackItem. A live stream is queried with StreamInfoTask
            // unless its URI equals lastBadUrl, in which case the dialog opens at once with empty
            // stream info. An asset is read through an AssetFileDescriptor and any other item
            // through its URI; both report to an AudioInfoCallback.
            case TRACK_INFO_TASK: {
                // load the track info
                final AudioItem ai = this.pendingTrackItem;
                if (ai != null) {
                    if ((ai.mediaType).isLive()) {
                        // query the stream status unless this URL already failed
                        if (isNewUrl(ai.uri)) {
                            this.pendingTrackItem = ai;
                            final AudioLoadListener listener = new AudioLoadListener(this, ai);
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]
                                    {
                                            ai.uri
                                    });
                        } else {
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    this.pendingTrackItem = ai;
                    final AudioInfoCallback listener = new AudioInfoCallback(this, ai);

                    // for assets, read the metadata through an asset file descriptor
                    if (ai.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String url = ai.uri;

                            // asset names are relative to the root assets path
                            final String path = this.playlist.folder;
                            // Asset paths are relative to the assets root: folder "audio" and URI
                            // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            final String assetPath = (path != null) && !"".equals(path) ? path + "/" + url : url;

                            assetInfoTask.execute(new AssetFileDescriptor[]
                                    {
                                            getAssets().openFd(assetPath)
                                    });
                        } catch (final IOException ioe) {
                            // When the asset cannot be opened, the task never runs. The fields are
                            // cleared and the dialog is shown from the item alone through
                            // AudioInfoUpdater.
                            ioe.printStackTrace();

                            // no longer needed and nothing can be run
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            // show the track info without metadata
                            if (this.handler != null) {
                                this.handler.post(new AudioInfoUpdater(this, ai));
                            }
                        }
                    } else {
                        final FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]
                                {
                                        ai.uri
                                });
                    }
                } else if (this.handler != null) {
                    // With no pending item, the progress dialog is removed and a toast says the
                    // track info could not be read.
                    this.handler.post(new AudioInfoErrorTask(this));
                }
                break;
            }
        }
    }

    /**
     * Shows the track info dialog with the given stream status.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        // no longer needed
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        // The dialog work is posted to the handler, so this can be called from task callbacks. The
        // progress dialog is removed before the info dialog is shown.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_TASK);
                    String info;
                    // A null result or ShoutcastInfo.empty() leaves only the item title and an
                    // empty status block.
                    if ((result != null) && (result != ShoutcastInfo.empty())) {
                        // Example: title "Radio" with stream name "Hits" becomes "Radio", two line
                        // separators, then "Hits"; an empty name leaves just "Radio".
                        final String separator = System.getProperty("line.separator");

                        // get fields from the response object
                        Audio592464.this.trackInfoTitle = result.getName().length() > 0 ? audioItem.title + separator + separator + result.getName() : audioItem.title;
                        // Builds five lines: online or offline (any non-zero online value means
                        // online), current and unique listeners, peak, maximum, and bitrate, each
                        // filled from the result's fields.
                        info = getString(result.online != 0 ? com.briritra.hazemsadeer.R.string.metadata_status_online :
                                com.briritra.hazemsadeer.R.string.metadata_status_offline) + separator +
                                getString(com.briritra.hazemsadeer.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(com.briritra.hazemsadeer.R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(com.briritra.hazemsadeer.R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(com.briritra.hazemsadeer.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio592464.this.trackInfoTitle = audioItem.title;
                        info = "";
                    }
                    Audio592464.this.trackInfoShoutcast = info;

                    // Artist, album and year are cleared so that a previous track's values do not
                    // show; only the title, stream status and description remain.
                    Audio592464.this.trackInfoArtist = "";
                    Audio592464.this.trackInfoAlbum = "";
                    Audio592464.this.trackInfoYear = "";
                    Audio592464.this.trackInfoDescription = audioItem.description;
                    Audio592464.this.trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    Audio592464.this.showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewUrl(final String url) {
        // False for a null URL or for one equal to lastBadUrl, and such live items skip the status
        // query.
        return (url != null) && !url.equals(this.lastBadUrl);
    }

    /**
     * Runnable that shows the track info without stream status.
     */
    static class AudioInfoUpdater implements Runnable {
        /** Outer-class activity instance. */
        private Audio592464 activity;

        /** Audio item with info: either a file or network stream. */
        private AudioItem audioItem;

        /**
         * Constructor.
         *
         * @param activityReference Audio592464 instance.
         * @param item AudioItem with info.
         */
        AudioInfoUpdater(final Audio592464 activityReference, final AudioItem item) {
            this.activity = activityReference;
            this.audioItem = item;
        }

        @Override
        public final void run() {
            // Shows the dialog from the item alone, with empty stream info, when no metadata could
            // be read.
            if ((this.activity != null) && (this.audioItem != null)) {
                this.activity.showTrackInfo(this.audioItem, ShoutcastInfo.empty());
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceReference holds the service instance; a
            // different binder type makes the cast throw.
            Audio592464.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            Audio592464.this.serviceBound = true;

            // refresh UI
            refreshPlaybackUi();

            // blink the time indicator when paused
            if (Audio592464.this.audioService != null && Audio592464.this.isPlayingThisPlaylist()
                    && Audio592464.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // sync player to playlist instance, if needed
            if ((Audio592464.this.playlist != null) && (Audio592464.this.audioService != null)) {
                Playlist servicePlaylist = Audio592464.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio592464.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // same playlist: use the service's instance
                        Audio592464.this.playlist = servicePlaylist;
                        Audio592464.this.audioService.startPosition = 0;
                        Audio592464.this.audioService.setPlayOnLoad(false);

                        // update adapter
                        final AudioListAdapter adapter = (AudioListAdapter) Audio592464.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no playlist yet
                    Audio592464.this.audioService.setPlaylist(Audio592464.this.playlist);
                    Audio592464.this.audioService.startPosition = 0;
                    Audio592464.this.audioService.setPlayOnLoad(false);
                }

                // Unlike refreshPlaylistView, this plays the requested track without checking
                // whether the service is already playing.
                if (Audio592464.this.autoPlayTrack >= 0) {
                    // auto-play requested a specific track on startup; play it
                    playTrack(Audio592464.this.autoPlayTrack);
                    Audio592464.this.autoPlayTrack = -1;
                    Audio592464.this.pendingResume = false;
                } else if (Audio592464.this.pendingResume) {
                    playTrack(0);
                    Audio592464.this.pendingResume = false;
                }
            }

            // update the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            Audio592464.this.serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // Stores the cache service, marks it bound, and passes it the shared cache file name
            // and this activity's own cache file name.
            Audio592464.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio592464.this.cacheBound = true;

            // load the files that hold the audio cache contents
            Audio592464.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio592464.this.audioCacheService.mergeCacheFile("Audio592464_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Disconnecting clears the bound flag and cacheHelper but keeps the audioCacheService
            // reference.
            Audio592464.this.cacheBound = false;
            Audio592464.this.cacheHelper = null;
        }
    };

    /**
     * Updates the seek bar and current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position into the bar and label, then reposts itself
            // after 1000 ms while the service plays. Pausing or stopping therefore ends the chain
            // until refreshPlaybackUi starts it again.
            if (Audio592464.this.audioService != null) {
                if (Audio592464.this.seekBar != null) {
                    final int currentPosition = Audio592464.this.audioService.getPosition();
                    String position = "0:00";
                    if (currentPosition != -1) {
                        Audio592464.this.seekBar.setProgress(currentPosition);
                        position = TimeFormat.format(currentPosition);
                    } else {
                        // -1 is passed to setProgress, which clamps it to the bar's minimum, and
                        // the label keeps "0:00".
                        Audio592464.this.seekBar.setProgress(currentPosition);
                    }
                    setCurrentTimeText(position);

                    // update again in 1 second
                    if (Audio592464.this.audioService.isPlaying()) {
                        Audio592464.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the layout does not shift while it blinks. Ticks do nothing until the view has
     * been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (Audio592464.this.currentTimeView != null) {
                        Audio592464.this.currentTimeView.setVisibility(Audio592464.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        Audio592464.this.blinkVisible = !Audio592464.this.blinkVisible;
                    }
                }
            });

    /**
     * Receives AudioService broadcasts and updates the views.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives SetRingtoneService broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives PlaylistManager broadcasts on the status of its operations.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Syncs the playlist items with the cache service state.
     */
    final class CacheSyncTask extends AsyncTask {
        /** Instance of outer-class activity, set before execution. */
        Audio592464 activity;

        /**
         * Runs on a background thread and needs activity set before execute. When the playlist and
         * the cache service both exist, it walks each playlist item, stopping early on cancel, and
         * makes the cache records agree with the files on disk and, when the audio service exists,
         * with the player's state. The result says whether any record changed.
         */
        @Override
        protected final Object doInBackground(final Object... objects) {
            boolean itemsSynced = false;

            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // With caching disabled every file check yields false, so each cached record is
                // marked uncached and each DOWNLOADED record is reset to NONE.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isQueueEnabled();
                if (this.activity.audioService != null) {
                    final boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and the player-state step below is skipped because
                    // isSamePlaylist is false.
                    final AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = this.activity.playlist.size();
                    for (int playlistIndex = 0; (playlistIndex < playlistSize) && !isCancelled(); playlistIndex++) {
                        final AudioItem playlistItem = this.activity.playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            final String url = playlistItem.uri;
                            final boolean isSameItem = playlistItem.matches(currentItem);

                            // get cache item status
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(url);
                                // A cached record whose file is gone becomes uncached. A
                                // DOWNLOADED record becomes cached when its file exists and NONE
                                // when it does not.
                                if (ci.cached) {
                                    // check against filesystem
                                    boolean exists = cacheEnabled && (activity.audioCacheService != null) &&
                                            (ci.path != null) && (ci.path.length() > 0) && new File(
                                            this.activity.audioCacheService.getItemPath(ci.path)).exists();
                                    if (!exists) {
                                        // mark uncached
                                        this.activity.audioCacheService.setItemCached(url, false);
                                        itemsSynced = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    // check against filesystem
                                    boolean exists = cacheEnabled && (activity.audioCacheService != null) &&
                                            (ci.path != null) && (ci.path.length() > 0) && new File(
                                            this.activity.audioCacheService.getItemPath(ci.path)).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    itemsSynced = true;
                                }

                                // also check for stale queued/playing/streaming status
                                CacheItem.Status status = ci.status;
                                // With queueing enabled, a QUEUED item that is cacheable and not
                                // live is queued again. A PLAYING or STREAMING status on any item
                                // other than the one the service plays from this list is reset to
                                // STOPPED.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (playlistItem.isCacheable() && !playlistItem.mediaType.isLive()) {
                                        this.activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    // not the service's playlist or not the current track: mark it stopped
                                    if (!isSamePlaylist || !isSameItem) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        itemsSynced = true;
                                    }
                                }
                            }

                            // set the status of the current item from the player state
                            if (isSamePlaylist && isSameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    itemsSynced = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    itemsSynced = true;
                                }
                            }
                        }
                    }
                } else {
                    // check all cache entries, but not playing/streaming/paused states
                    final int playlistSize = this.activity.playlist.size();
                    for (int playlistIndex = 0; (playlistIndex < playlistSize) && !isCancelled(); playlistIndex++) {
                        final AudioItem playlistItem = this.activity.playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            final String url = playlistItem.uri;

                            // get cache item status
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(url);
                                if (ci.cached) {
                                    // check against filesystem
                                    boolean exists = cacheEnabled && (activity.audioCacheService != null) &&
                                            (ci.path != null) && (ci.path.length() > 0) && new File(
                                            this.activity.audioCacheService.getItemPath(ci.path)).exists();
                                    if (!exists) {
                                        // mark uncached
                                        this.activity.audioCacheService.setItemCached(url, false);
                                        itemsSynced = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    // check against filesystem
                                    boolean exists = cacheEnabled && (activity.audioCacheService != null) &&
                                            (ci.path != null) && (ci.path.length() > 0) && new File(
                                            this.activity.audioCacheService.getItemPath(ci.path)).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    itemsSynced = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            // Boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(itemsSynced);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread, and redraws the rows only when a record changed and the
            // task was not cancelled.
            boolean itemsSynced = ((Boolean) result).booleanValue();

            // update UI
            if (!isCancelled() && itemsSynced && (this.activity.playlistView != null)) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
