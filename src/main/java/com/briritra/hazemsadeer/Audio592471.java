/*
 * Shows one audio playlist as a list with player controls, and drives playback through
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Audio592471_PlaylistManager service,
 * which reports back through local broadcasts caught by PlaylistManagerReceiver. The `playlist`
 * field and the service's playlist are compared with isSamePlaylist throughout; most controls act
 * on the service only when the two match, and otherwise move the local cursor or do nothing.
 * Context menu choices become intents for AudioService, AudioCacheService or SetRingtoneService,
 * with ringtone types first passing through the write-settings and storage permission flows.
 * Shuffle and repeat modes persist in shared preferences and are copied onto the playlist whenever
 * it is rebuilt.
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
 * The activity is its own click listener for the player buttons and the adapter's listener for row
 * taps and row context menus, so all user input arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio592471 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it receives a theme other than -1, and then painted as
     * the music controls' background.
     */
    private int toolbarColor;
    /**
     * Dialog ids handed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; the two values must stay distinct.
     */
    final static int DIALOG_TRACK_INFO = 2;

    final static int DIALOG_STREAMING = 3;

    protected RecyclerView recyclerView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;
    /**
     * serviceBinding is raised before bindService and serviceBound once onServiceConnected runs;
     * onStart binds only when both are false, and onStop unbinds when either is true and clears
     * both, so a bind is never issued twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Raised and cleared by cacheServiceConnection; audioCacheService is the instance handed over
     * on connection, and every use of it below checks it for null and otherwise falls back to
     * sending an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * One Toast is kept and its text replaced, so quick repeated shuffle or repeat taps update a
     * single message instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Placeholder colors; applyThemeColors replaces them from the toolbar theme when that theme
     * resolves, and the indicators choose between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra, with -1 meaning none;
     * whichever of onServiceConnected or refreshAdapter first finds both the playlist and the
     * service consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand; it
     * decides between loading and building in onCreate, saving in onStop and reloading in
     * onRestart, and survives recreation through instance state.
     */
    private boolean playlistIsExpandable;

    /**
     * Current visibility phase of the blinking elapsed time; each run of the ticker shows or hides
     * timeCurrentView by this flag and then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused; it is started on the Paused state and
     * stopped by hideSeekTicker, which also makes the time visible again.
     */
    private BlinkController seekTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView!= null) {
                timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // toggle
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time label and reposts itself only if the service still reports playing, so the loop
     * ends by itself on pause or stop and refreshPlayerUi restarts it.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // The service reports -1 when it has no position, in which case the label shows
                // "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the bound AudioService, then reconciles the activity's playlist with the service's
     * and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // the service runs in our own process, so its IBinder can be cast to a concrete class
            ServiceBinder binder = (ServiceBinder) service;
            // The later null checks on audioService cover the case where the reference yields
            // null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // initialize the UI
            refreshPlayerUi();

            // A service that is already paused on this playlist gets the blinking time straight
            // away, matching what the Paused broadcast would have done.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (seekTicker != null) {
                    seekTicker.start();
                }
            }

            // Three cases: a service with no playlist (or an empty one) receives ours without
            // starting playback; a service already holding the same playlist keeps its instance,
            // which the activity and adapter adopt so current index and state agree; a service on
            // another playlist is left alone.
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

                // A specific autoplay track wins over a pending "play the first track" request;
                // both flags are cleared afterwards so reconnecting does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }

            }

            // The indicators are redrawn from the saved preferences once the service is available
            // as a fallback source.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService and points it at its cache files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // the service runs in our own process, so its IBinder can be cast to a concrete class
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // set the cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio592471_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceHolder is dropped along with the flag when the cache service goes away.
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * The activity's playlist; after onServiceConnected or a broadcast it may be the very object
     * the service holds, so changes to its index or modes can reach the service directly.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ServiceHolder serviceHolder;

    /**
     * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu to offer or hide the ringtone, notification, alarm and share actions.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Raised when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to tell a real title
     * from the placeholder, and saved in instance state so the title survives recreation.
     */
    private String statusText;

    /**
     * Track Info dialog
     */
    View trackInfoView;
    /**
     * True while the track info dialog should be shown; cleared by both of that dialog's listeners
     * and saved so a recreated activity can show it again.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description, read from the dialog's scroll view on save and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
     * across recreation; an empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null means a lookup is under way, and it is
     * saved as a parcelable so onCreate can tell a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's URI by isNewTrackInfo; when they are equal the live-stream lookup
     * is skipped and empty info is shown. It is saved and restored with instance state.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    /**
     * startProgressWhenReady remembers that the refresh animation was asked for before the options
     * menu existed; needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Cancelled and dropped in onStop so no cache check outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Ringtone request parked while a permission is asked for: type 1, 2 or 3 (ringtone,
     * notification, alarm) and the list position, with -1 meaning none pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resource id of the app name used as a share fallback; resolved once in onCreate while still
     * -1.
     */
    int listeningToStringId = -1;
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for one item: the title, then a parenthesised list of whichever of artist,
     * album and year are non-empty, then the URI for remote items. For title "Intro", artist
     * "Band", album "Live" and a remote URI U the text is "Intro (Band, Live) U". With no title
     * only the URI is used; the result is always passed through the listening_to format, even when
     * empty.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.isRemote()) { // streams also share their URL
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else { // no title, use the URL instead
                String streamName = item.uri;
                if (streamName != null && streamName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then takes one of three paths: storage permission missing with a
     * rationale due shows an explanation dialog; missing without one asks the system directly;
     * already granted sets the tone at once. The ringtone type doubles as the permission request
     * code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to a tone type.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // need to show a UI with an explanation of why the permission is needed.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is used as the request code here,
                                        // matching the direct request below.
                                        ActivityCompat.requestPermissions(Audio592471.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Declining or dismissing the explanation forgets the parked
                                    // request so a later grant cannot act on a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // we already have permission to write externally
            int ringtoneTypeToSet;
            // Maps the internal codes to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other code sets nothing.
            switch (ringtoneType) {
                case 1:
                    ringtoneTypeToSet = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(trackIndex, ringtoneTypeToSet);
                    break;
                case 2:
                    ringtoneTypeToSet = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(trackIndex, ringtoneTypeToSet);
                    break;
                case 3:
                    ringtoneTypeToSet = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(trackIndex, ringtoneTypeToSet);
                    break;
                default:
                    break;
            }
            // The request has been handled synchronously, so the parked values are cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
        }
    }

    /**
     * Used when the app may not modify system settings: after an explanation, opens the system
     * page for this package with request code 50, and onActivityResult resumes the parked request
     * once the permission is granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings page open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.briritra.hazemsadeer"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, the item
     * not a live stream, and a telephony-capable device when the type is a ringtone; the first
     * failure shows a toast and returns. When all pass, SetRingtoneService receives the item, the
     * playlist's folder and the type. The type must be one of the three RingtoneManager constants,
     * since getTypeName throws for anything else.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file, passing an age limit in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.LOAD", null,
                this, Audio592471_PlaylistManager.class);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME",
                "Audio592471_playlist.json");
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    // getting track info may take some time, show progress bar until info is retrieved
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first marks the lookup as finished. The stream dialog's cancel listener
        // then does nothing.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_STREAMING);

                    String divider = System.getProperty("line.separator");
                    // Identity comparison: the shared empty info object means no stream data, and
                    // only a real info object fills the listener statistics.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getName().length() > 0) {
                            // With a stream name the title becomes the track title, a blank line,
                            // then the name; for title "Intro" and name "Radio" that is "Intro",
                            // an empty line, "Radio".
                            trackInfoTitle = item.title + divider + divider + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String msg = "";
                        // A non-zero online value selects the online status text.
                        msg += getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        msg += divider;
                        msg += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        msg += divider;
                        msg += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        msg += divider;
                        msg += getString(R.string.metadata_max_listeners, info.maxListeners);
                        msg += divider;
                        msg += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = msg;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Only title, stream statistics and description are filled here; artist, album
                    // and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh lookup starts the description at the top instead of any saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog uses a false result to
     * skip the network lookup for a live stream.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves a cache id to a path through the cache service and checks the file exists; false
     * when the service is not connected or the id is null or empty.
     */
    private boolean cacheFileExists(String cacheId) {
        return audioCacheService != null && cacheId != null && cacheId.length() > 0
                && new File(audioCacheService.getItemPath(cacheId)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds another playlist (by isSamePlaylist) the method returns without touching it.
     * When the service's instance differs from `playlist`, its current index is kept if it still
     * points at the service's current item; otherwise that item is looked up in the new list by
     * object and then by URI. For example, a service with index -1 whose current item has URI U,
     * where U is third in the new list, sets index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds the activity's own playlist object, no index has
                // to be carried over.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 from the lookups is not valid, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state so the list rows show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Resource array of the class names treated as parents of this activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission; if the
     * permission is now held and a request is parked, the storage check resumes through
     * requestRingtonePermission, otherwise the parked request is dropped. Every code is still
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // permission granted
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // permission denied
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons; the view id selects the action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service, replacing whatever it held, and
            // starts the play action at the playlist's current index, or 0 when there is no
            // playlist.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        Audio592471.this, audioService.getClass());
                intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the service moves tracks; otherwise only
            // the local cursor moves and the list is redrawn to show the new current row.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, saving the choice and showing a toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Context menu items carry the list position as their item id and the action code as their
     * group id, as set up by onCreateItemContextMenu; an item id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Parks the item and opens the progress dialog; onPrepareDialog then starts the
            // metadata lookup for it.
            case 6:     // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.mediaType.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_STREAMING);
                    }
                }
                return true;
            // Download and then play: only cacheable, non-live items qualify. The play request is
            // wrapped in a PendingIntent that the cache service can fire when the download
            // completes, and a second PendingIntent lets AudioService reload the playlist from its
            // file if it needs to.
            case 11:    // Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // live streams can't be played from the cache
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator so it does
                        // not match and replace an earlier one.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist workingPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.briritra.hazemsadeer.audio.action.PLAY", null,
                                Audio592471.this, AudioService.class);
                        autoPlayIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);

                        // send a reference to the playlist to AudioService
                        if (workingPlaylist != null) {
                            autoPlayIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_ID", workingPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio592471_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.briritra.hazemsadeer.extra.TITLE", title);
                        }
                        // send an intent that AudioService can use to retrieve the playlist if needed
                        Intent reloadPlaylistIntent =
                                Audio592471_PlaylistManager.createLoadIntent(Audio592471.this,
                                        "Audio592471_playlist.json");
                        PendingIntent playlistLoadIntent =
                                PendingIntent.getService(Audio592471.this, IdGenerator.nextId(),
                                        reloadPlaylistIntent, 0);
                        autoPlayIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                Audio592471.this, pendingIntentId, autoPlayIntent, 0);

                        // Without a PendingIntent there is nothing for the cache service to fire,
                        // so the request stops with an error toast.
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download is requested directly;
                        // otherwise the same request goes out as a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri,
                                    false, true, autoPlayPendingIntent);
                        } else {
                            // send a message to AudioCacheService
                            Intent intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", true);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without autoplay; live and non-cacheable items are ignored.
            case 12:    // Prefetch ahead of time - for offline use
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // live streams can't be downloaded
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // send a message to AudioCacheService
                            Intent intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:    // Cancel
                // Cancelling needs the connected cache service; without it the choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both choices play the row through playTrackAt.
            case 14:    // Stream from site
            case 15:    // Download and play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current item, so another row's menu cannot pause the track that is
                // playing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:    // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio592471.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Reset rewinds the current track of an active playlist to 0 and clears its saved
            // progress; for any other row it only clears the saved progress, and only when the
            // cache service is connected. The list is redrawn only when something changed.
            case 18:    // Reset
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        needRefresh = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the item's cached file, directly or through a DELETE intent when the cache
            // service is not connected.
            case 19:    // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // send a message to AudioCacheService
                            Intent intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Ringtone, notification and alarm share one flow with codes 1, 2 and 3: with
            // write-settings permission the storage check comes next, otherwise the settings page
            // is opened first and the request parked.
            case 1:    // Make Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:    // Make Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:    // Make Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares the row's listening-to text, falling back to the app name when the text is
            // empty.
            case 4:     // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        listeningToStringId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the control layout is inflated before buttons are looked up, saved state is
     * restored before deciding how to load the playlist, and the autoplay extra is read before any
     * playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get the instance of the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592471_activity_title);

        // The control bar layout is inflated into the stub, then the buttons inside it are wired
        // below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps the id it declares.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate()==null) {
                stub.setVisibility(View.GONE);   // hide stub when inflate() failed
            }
        }

        // The fields are checked first so views already found are not looked up again.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's own size, which lets the view skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToStringId == -1) {
            listeningToStringId = AppInfo.getAppNameResId(this);
        }

        // restore Activity state if we are recreating it
        boolean restoreTrackInfo = false;
        // Restores the track info dialog, the pending lookup, the title and the refresh flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // get the "display refresh action" flags
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative value asks for that track to start once both playlist and service are
            // available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // don't load the playlist here while the PlaylistManager is already loading it
        if (!Audio592471_PlaylistManager.isLoading(this)) {
            // load basic playlist info from resource file, to check if we use a playlist
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio592471_track_types, R.array.Audio592471_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 24 hours old (24 × 60 × 60 × 1000 = 86,400,000 ms) is
                // accepted normally; when track info is shown or a lookup is being restored the
                // age limit passed is 0.
                long maxAgeMillisecs =
                        !showingTrackInfo && !restoreTrackInfo ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // the playlist is built directly from the resource arrays
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist.
                builder.id = "Audio592471/playlist_1032004_845013_592471";
                builder = builder.addTracks(this, R.array.Audio592471_track_files,
                    R.array.Audio592471_track_titles, R.array.Audio592471_track_descriptions,
                    R.array.Audio592471_track_types);
                // The saved shuffle and repeat modes are applied at build time so the first list
                // shown already matches the indicators.
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // the PlaylistManager is currently loading the playlist
            if (savedInstanceState == null) {
                // this is the first time the activity is being created
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio592471_track_types, R.array.Audio592471_track_files);
                // Only a first launch recomputes this; a recreated activity keeps the restored
                // value.
                needRefreshAction = playlistIsExpandable;
            }

            // show the "refresh" indicator while the playlist is still being expanded
            if (Audio592471_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // volume rockers control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get current screen orientation
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no base color is given, so the colors are taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Called once per dialog id until removeDialog discards it; onPrepareDialog fills the content
     * each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read fields from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                // clickListener and the cancel listener both clear showingTrackInfo, so the dialog
                // is not reopened after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this).a().
                        setView(trackInfoView).
                        a(clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_STREAMING:
                ProgressDialog streamDialog = new ProgressDialog(this);
                streamDialog.setMessage(getString(R.string.getting_track_info));
                streamDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task and removes the dialog so the next
                // showDialog builds a fresh one; once showTrackInfo has cleared the task this
                // listener does nothing.
                streamDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_STREAMING);
                        }
                    }
                });
                return streamDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed by showShareAction, and the refresh item
     * is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // check if we need to display the "refresh" icon
        if (needRefreshAction) {
            // get a reference to the refresh menu item so we can animate it later as necessary
            refreshMenuItem = menu.findItem(R.id.refresh);
            // start refresh progress if it was requested before the menu existed
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else { // no need to show the "refresh" icon for this menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata lookup and nulls the pending item. A cancelled task calls no listener,
        // so no dialog is shown on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * `stop` records whether the item was fully handled; shuffle choices and repeat choices
     * without a playlist set it false so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        boolean stop = true;
        switch (item.getItemId()) {
            case R.id.share: {
                // get share message
                String text = "";
                // The service's now-playing title is preferred, ignoring the no_track placeholder,
                // with a remote stream's URI appended; without a track the playlist's current item
                // is used, and the app name is the last fallback.
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += streamItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningToText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this,
                            listeningToStringId));
                }

                // share it
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                stop = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                stop = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    stop = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    stop = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    stop = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding so it can be restored when the
                // refreshed list arrives.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                stop = false;
                break;
        }

        if (stop) {
            // the item was handled here
            return true;
        }

        // otherwise continue the menu processing in the default handler
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    // setup the dialog before showing it, every time it is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View view;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog should be showing and its view has been
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    break;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // setup the artist heading and value
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // setup the album heading and value
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // setup the year heading and value
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // setup the Shoutcast heading and value
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // setup the description heading and value
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; before that the description has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_STREAMING:
                // With no pending item there is nothing to look up, so the dialog is removed; the
                // removal is posted instead of run inside prepare.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_STREAMING);
                            }
                        });
                    }
                    break;
                }

                final AudioItem audioItem = pendingTrackItem;
                // Live streams query stream metadata over the network; other items read tags from
                // an asset or a file.
                if (audioItem.mediaType.isLive() == true) {
                    // A URI equal to lastBadHtml skips the lookup and shows empty stream info; the
                    // return leaves the dialog for showTrackInfo to remove.
                    if (isNewTrackInfo(audioItem.uri) == false) {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;

                    // this object will receive all notifications from StreamInfoTask
                    StreamInfoTask.TrackCallback listener =
                            new TrackResultListener(this, audioItem);

                    // download the shoutcast metadata
                    StreamInfoTask liveStreamMetadataTask =
                            new StreamInfoTask(listener);
                    trackInfoTask = liveStreamMetadataTask;
                    liveStreamMetadataTask.execute(new String[]{audioItem.uri});
                } else {
                    pendingTrackItem = audioItem;

                    // and this object will receive all notifications from FileInfoTask
                    TrackInfoCallback listener =
                            new TrackInfoResultCallback(this, audioItem);

                    // extract metadata from file
                    if (audioItem.isAsset()) { // if this is an asset file
                        // this task will parse the metadata from an asset file
                        AssetInfoTask assetFileMetadata =
                                new AssetInfoTask(listener);
                        trackInfoTask = assetFileMetadata;
                        try {
                            String filePart1 = audioItem.uri;
                            String filePart2 = playlist.folder;
                            String fileName;
                            if (filePart2 != null && !"".equals(filePart2)) {
                                // add a directory path to the beginning of the filename
                                fileName = filePart2 + "/" + filePart1;
                            } else {
                                fileName = filePart1;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetFileMetadata.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // progress dialog removed with a toast, so the screen is not left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                            break;
                        }
                    } else {
                        // this task will parse the metadata from a file
                        FileInfoTask fileMetadata =
                                new FileInfoTask(listener);
                        trackInfoTask = fileMetadata;
                        fileMetadata.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus that match the saved modes, each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone types used as request codes; an empty result array means
     * the request was cancelled, and the parked request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist: an EXPANDED status triggers another expansion, a SAVED status
     * reloads the saved file with a 24-hour age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio592471_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume(); // always call the superclass method first
    }

    /**
     * Marks that the activity is being recreated for a configuration change before the superclass
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // the activity is being recreated for a configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the current "getting shoutcast info" status
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // save the current "showing track info" status
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save the "display refresh action" flags
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // save the status text field
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService, registers the three local broadcast receivers and redraws the
     * controls for the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to AudioService so we can then start and play songs in the service
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent streamIntent = new Intent("com.briritra.hazemsadeer.audio.action.START", null,
                    this, AudioService.class);
            streamIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
            bindService(streamIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // register with the local broadcast manager to be notified of the audio service state
            IntentFilter filter =
                    new IntentFilter("com.briritra.hazemsadeer.broadcast.STATE_CHANGED");
            filter.addAction("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED");
            filter.addAction("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED");
            filter.addAction("com.briritra.hazemsadeer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register with the local broadcast manager to be notified when audio has been set as
        // ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briritra.hazemsadeer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register with the local broadcast manager to be notified of playlist changes
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // receive messages from the Audio592471_PlaylistManager service about the playlist
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache check, unbinds, unregisters receivers and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable &&
                !Audio592471_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister broadcast receivers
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

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    /**
     * With -1 the active color is the toolbar theme's primary color, otherwise the given base
     * color; the inactive color is the theme's secondary color for that active color. If the
     * toolbar theme does not resolve, the earlier colors stay. Transport buttons, title and times
     * take the active color; shuffle and repeat start with the inactive color until their
     * indicators are updated.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            // if base color is not specified, take it from the toolbar theme
            int toolbarThemeAttrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId));
                activeColor = baseColor;
            }
        } else {
            activeColor = baseColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeAttrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * A theme of -1 leaves the control bar background unchanged, but the colors are still
     * reapplied from the base color.
     */
    @Override
    protected void onToolbarSwatchReady(int theme, int baseColor) {
        if (theme != -1) {
            toolbarColor = theme;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(baseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE request
     * starts, so the service has it when it writes the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.SAVE", null,
                this, Audio592471_PlaylistManager.class);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME",
                "Audio592471_playlist.json");
        Audio592471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * list position saved by savePlaybackState, and then handles autoplay.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() != null) {
            // update the content of the playlist in the adapter
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        } else {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592471));
        }

        // scroll to the saved list position, if applicable
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // autoplay requested?
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) { // autoplay requested for a specific track
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Evaluated as stopped, or paused on another playlist; a service paused on this
                // playlist keeps its place and no autoplay starts.
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Nothing was requested, so the pending flag stays as it is and nothing plays.
                if (!autoPlayPending) {
                    return;
                }
                // autoplay requested for the first track
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes live in this named preference file, while list position and player
     * state go to the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.briritra.hazemsadeer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode name, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously.
     */
    private void savePlaybackState() {
        // save the user's place in the list
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }

    /**
     * Before Android 6.0 apps do not need to request this permission, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as capable; only a reported phone type of NONE blocks
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager =
                (TelephonyManager) this.getSystemService(
                        Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu starts the
     * animation once the item is available.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a service on this playlist the controls show an idle state; otherwise the seek bar
     * range, position, times and title come from the service, the one-second updater starts while
     * playing, and the seek listener is installed again.
     */
    private void refreshPlayerUi() {
        // get a reference to the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if(audioService == null || !isPlaylistActive())	{
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControlButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideSeekTicker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if(audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the displayed one only when no title view is cached or
            // the status is empty or the placeholder, so a title set by a broadcast is not
            // overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }
            String currentTime;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);
            String totalTime;
            int totalMillisecs = audioService.getDuration();
            if (totalMillisecs != -1) {
                totalTime = TimeFormat.format(totalMillisecs);
            } else {
                totalTime = "0:00";
            }
            setTotalTime(totalTime);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek, and only the service's active playlist is moved; the label
                // follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Reconciles cache records with the files on disk and, when the service is present, with what
     * it is playing; it reports whether any record changed so the list can be redrawn. `activity`
     * must be assigned before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio592471 activity;

        @Override
        protected final Object doInBackground(final Object[] items) {
            boolean syncUiNeeded = false;

            // With no playlist or no cache service there is nothing to reconcile and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // make sure the cache status of each playlist item matches the cached files
                final boolean isCachingAllowed = CachePreferences.isCacheEnabled();

                final boolean isQueueMode = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    final boolean isPlaylistActive =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem audioItem =
                            isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        final boolean isCurrentItem = item.matches(audioItem);

                        if (activity.audioCacheService.isDownloaded(url)) {
                            // this file is in cache database, check its status
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(url);
                            // A record marked cached is unmarked when caching is off or its file
                            // is gone; a DOWNLOADED record not yet marked becomes cached if its
                            // file exists, otherwise its status returns to NONE.
                            if (cacheItem.cached) {
                                if (!(isCachingAllowed && activity.cacheFileExists(cacheItem.path))) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    syncUiNeeded = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (isCachingAllowed && activity.cacheFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                syncUiNeeded = true;
                            }
                            CacheItem.Status cacheStatus = cacheItem.status;
                            // In queue mode QUEUED items are queued again; otherwise a PLAYING or
                            // STREAMING record that is not the service's current item on this
                            // playlist is reset to STOPPED.
                            if (isQueueMode && cacheStatus == CacheItem.Status.QUEUED) {
                                // queue mode is enabled, add the item to the download queue
                                if (item.isCacheable() && !item.mediaType.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                    cacheStatus == CacheItem.Status.STREAMING) &&
                                    (!isPlaylistActive || !isCurrentItem)) {
                                // if this isn't the current track, reset the state to "stopped"
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.Status.STOPPED);
                                syncUiNeeded = true;
                            }
                        }

                        // if this item is the one now playing, update its status
                        if (isPlaylistActive && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.PLAYING);
                                }
                                syncUiNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.Status.PAUSED);
                                syncUiNeeded = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (isCachingAllowed && activity.cacheFileExists(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (isCachingAllowed && activity.cacheFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            syncUiNeeded = true;
                        }
                    }
                }
            }

            return new Boolean(syncUiNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and some record changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean syncUiNeeded = (Boolean) result;
            if (!isCancelled() && syncUiNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored; others replace the text of the single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, shuffling the local one
     * when shuffle is turned on. The service's playlist is shuffled as well unless hasSameItems
     * reports it holds the same items as the local one; with no local playlist it is always
     * shuffled. The mode is then saved and the toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? servicePlaylist.hasSameItems(playlist) == false : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so the active color is
                    // what shows.
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, then saves it under REPEAT_MODE and shows the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Turning shuffle on only tints the current drawable with the active color; the other cases
     * reset the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves the playlist cursor, then asks the adapter for the row's item; only when it exists and
     * the service is available does the service get this playlist and the play action for that
     * index. The play intent is also used to bind when not bound; otherwise the controls are
     * refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // get service started up
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio592471.this, audioService.getClass());
            intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view lets refreshPlayerUi replace the title with the new
            // track's.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // set the correct button states to match the current player state
                refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Records the text as statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes an empty playlist shell with this activity's id and modes, then asks the
     * PlaylistManager to expand it from the resource arrays and save it afterwards; the refreshed
     * list arrives as a PLAYLIST_EXPANDED broadcast, which stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592471_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio592471/playlist_1032004_845013_592471";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio592471_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio592471_track_files);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio592471_track_titles);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592471_track_descriptions);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio592471_track_types);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME",
                "Audio592471_playlist.json");
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The pause button shows only when playback is running on this playlist; in every other case
     * the play button shows.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isPlaylistActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking only when the time view has been found, leaving it visible.
     */
    private void hideSeekTicker() {
        if (seekTicker != null && timeCurrentView != null) {
            seekTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Group ids are the action codes onContextItemSelected switches on, and item ids are the row
     * position; the track info entry needs a non-null item and the ringtone entry a
     * telephony-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.STATE_CHANGED".equals(action)) { // the player state changed
                String stateString = intent.getStringExtra("com.briritra.hazemsadeer.extra.STATE");
                intent.getIntExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title with the pause button and resets position;
                    // Stopped resets position and buttons and blanks a real title; Playing
                    // refreshes the whole player and stops blinking; Paused shows the play button
                    // and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // update the UI to match the service state
                        updateControlButtons(true);
                        hideSeekTicker();
                        // initialize views
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // initialize views
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updateControlButtons(false);

                        hideSeekTicker();

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        refreshPlayerUi();

                        // update the UI to match the service state
                        updateControlButtons(true);
                        hideSeekTicker();
                        break;
                    case Paused:
                        // update the UI to match the service state
                        updateControlButtons(false);
                        if (seekTicker != null) {
                            seekTicker.start();
                        }
                        break;
                }

                // Rows show the playback state, so the list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED"
                    .equals(action)) { // this broadcast tells us the position of the audio
                if (seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.briritra.hazemsadeer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) { // the "now playing" text changed
                String text = intent.getStringExtra("com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a real text arriving while the service is
                // stopped and a real title is shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE");
                if (errorStatus != null) {
                    setTrackTitle(errorStatus);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.briritra.hazemsadeer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist results from the PlaylistManager service to the list, the service and the
     * indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: false without a service, true
                // when the service holds no playlist, otherwise whether it holds the same
                // playlist.
                boolean isCurrentPlaylistActive = audioService == null ? false :
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist) == true;

                // The user's saved modes are read before the swap and copied onto the new playlist
                // so loading never changes shuffle or repeat.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // get a reference to the new playlist and update it with any previously saved
                // values
                Playlist newPlaylist = Audio592471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                } else {
                    return;
                }

                // let the audio service track the new playlist
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());

                // save the fresh playlist to the file used by Audio592471_PlaylistManager
                savePlaylist();

                if (isCurrentPlaylistActive) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                refreshPlayerUi();

                // A service paused on this playlist gets the blinking time as on first connection.
                if (audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (seekTicker != null) {
                        seekTicker.start();
                    }
                }
                return;
            }
            // No usable saved playlist, so it is rebuilt by expansion.
            if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
                return;
            }
            // Handled like a load, except that the playlist is not saved here, since the expand
            // request asked the manager to save after expanding, and the refresh animation is
            // stopped.
            if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylistActive = audioService == null ? false :
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist) == true;

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // get a reference to the refreshed playlist and update it with any previously
                // saved values
                Playlist newPlaylist = Audio592471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // let the audio service track the refreshed playlist
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }
            if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            }
            // Only an expansion error needs handling here, to stop the refresh animation.
            if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
