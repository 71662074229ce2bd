/*
 * Activity that lists one audio playlist in a RecyclerView and controls playback by binding to
 * AudioService, sending it play, pause, stop, next and previous intents, and mirroring its state
 * through local broadcasts. The `playlist` field is built straight from resource arrays or, when
 * the track list is expandable, is requested from Audio592465_PlaylistManager with LOAD, EXPAND
 * and SAVE intents; the results arrive as broadcasts that replace the field and merge it with the
 * service's current track. Binding and receivers are set up in onStart and removed in onStop, so
 * the screen reacts to the service only while it is started. Context-menu actions show track info
 * through background tasks and managed dialogs, share text, manage cached downloads, and set a
 * track as a system sound after permission checks. Repeat and shuffle modes are kept in a shared
 * preferences file.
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity that shows a playlist of audio tracks and plays them through the {@link AudioService}.
 * The playlist itself is loaded, expanded and saved by {@link Audio592465_PlaylistManager}.
 */
public class Audio592465 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * The three receivers below follow one pattern: onStart creates and registers each one with
     * localBroadcastManager only while its field is null, and onStop unregisters it and sets the
     * field back to null, so a second onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned in onCreate, which the lifecycle runs before the onStart and onStop calls that use
     * it to register and unregister the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a background pass never outlives the
     * started state of the activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Filled from the binder in audioServiceConnection and cleared in onDestroy; almost every
     * caller tests it for null because it stays null until binding completes.
     */
    private AudioService audioService;

    /**
     * Holds whichever background fetch (stream, asset or file) is producing track info, so the
     * status dialog's cancel listener and onDestroy can cancel it; showTrackInfo sets it back to
     * null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    // Uri that was last checked for stream metadata
    volatile String lastErrorPage;
    // True if the playlist is loaded, expanded and saved by the playlist manager
    private boolean playlistExpandable;
    // Set to true when the first track is to be played once the playlist is ready
    private boolean refreshPending;
    // Set while the activity is retaining its instance across a configuration change
    private boolean retainingInstance;
    /**
     * Set true by cacheServiceConnection on connect and false on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects; the context-menu handlers fall back to sending
     * intents to AudioCacheService whenever it is null, and CacheSyncTask skips its work in that
     * case.
     */
    private AudioCacheService audioCacheService;

    /**
     * On connect, takes the service out of the ServiceBinder's serviceReference, marks it bound,
     * then calls setCurrentFile before mergeCacheFile, so the second file is merged into the one
     * just selected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The result of get() is cast and used immediately by the two calls below, which
            // assume it is non-null.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio592465_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and serviceHolder are reset here; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Task that synchronizes the cache status of the playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(): doInBackground dereferences it with no null check.
         */
        Audio592465 activity;

        /**
         * Runs off the UI thread and reconciles each playlist item's cache record with the files
         * on disk and, when the audio service is known, with the service's playback state. It
         * returns a Boolean that is true if any record was changed, which onPostExecute uses to
         * decide whether to redraw the list. Nothing is done when the playlist or the cache
         * service is missing, and the result is then false.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachedFileExists;
                // Both preferences are read once per pass, so a change made while the loop runs
                // takes effect on the next pass.
                boolean saveEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();

                AudioItem item;
                if (activity.audioService != null) {
                    // When the service plays another playlist, every item is compared against
                    // AudioItem.empty() instead of the service's item, and the mirroring block at
                    // the end of the loop is skipped.
                    boolean bIsPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (bIsPlayingThisPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled; records already updated in
                    // earlier iterations keep their new values.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean bIsSameServiceItem = item.matches(serviceItem);
                        // Only items the cache service reports as downloaded have their cache
                        // record checked; the playback mirroring further down still runs for every
                        // item.
                        if (activity.audioCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                // Entry is dropped if its file no longer exists
                                cachedFileExists = saveEnabled && isCachedFile(activity, cacheItem.path);
                                if (!cachedFileExists) {
                                    activity.audioCacheService.setItemCached(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                cachedFileExists = saveEnabled && isCachedFile(activity, cacheItem.path);
                                if (cachedFileExists) {
                                    activity.audioCacheService.setItemCached(key, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // The status comes from the cacheItem fetched at the top of this
                            // iteration.
                            CacheItem.Status status = cacheItem.status;
                            // A QUEUED item is handed to queueDownload only when auto-download is
                            // on and the item is cacheable and not live.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                // Live streams are never downloaded
                                if (item.isCacheable() && !item.mediaType.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!bIsPlayingThisPlaylist || !bIsSameServiceItem)) {
                                // Item is still marked as playing although the service plays something else
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirror the playback state of the service item
                        if (bIsPlayingThisPlaylist && bIsSameServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                            }
                            else {
                                // When the service is neither playing nor paused, the record is
                                // left as it is and changed is not set for this item.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the cache flags are reconciled; playback statuses are
                    // left untouched because there is no state to compare them with.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        // Items that were never downloaded need no reconciliation and are skipped
                        // before any record is fetched.
                        if (!activity.audioCacheService.isDownloaded(key)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                        if (cacheItem.cached) {
                            cachedFileExists = saveEnabled && isCachedFile(activity, cacheItem.path);
                            // A cached record whose file still exists is already consistent, so
                            // nothing is written and changed stays as it was.
                            if (cachedFileExists) {
                                continue;
                            }
                            activity.audioCacheService.setItemCached(key, false);
                        }
                        else {
                            // An uncached record is only touched once its download has finished.
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            cachedFileExists = saveEnabled && isCachedFile(activity, cacheItem.path);
                            if (cachedFileExists) {
                                activity.audioCacheService.setItemCached(key, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed because the raw AsyncTask passes Object results; onPostExecute
            // casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo once, and the share handlers use
     * it to name the app in fallback text.
     */
    int appNameResId = -1;

    /**
     * Intent extra holding a track index to play automatically; onCreate copies it into
     * autoPlayTrack, and -1 means no autoplay.
     */
    private static final String AUTOPLAY_INTENT = "AutoPlayTrack";

    /**
     * Lowercasing "Audio" and appending the suffix gives "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    // Variables for track info dialog
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Both dialog ids go through the managed-dialog calls showDialog, onCreateDialog,
     * onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_STATUS_DIALOG = 3;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by populateTrackInfo or the fetch handlers, saved and
     * restored with the instance state, and read by onPrepareDialog, where a null or empty value
     * hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state so that a recreated
     * activity still knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track info dialog is meant to be shown; cleared by the dialog's button and
     * cancel listeners.
     */
    boolean showingTrackInfo;

    // Variables for permission request
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * These values serve both as pendingPermissionType and as the request code passed to
     * requestPermissions, so onRequestPermissionsResult can switch on the code to learn which
     * sound was being set.
     */
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Both pending fields use -1 for nothing pending; they carry the chosen action and track
     * across permission dialogs and the write-settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Context menu groups
    private static final int ContextMenu_RingtoneGroupId = 1;
    /**
     * In every context menu item the group id selects the action and the item id carries the track
     * position, which onContextItemSelected reads back with getItemId().
     */
    private static final int ContextMenu_NotificationGroupId = 2;
    private static final int ContextMenu_AlarmGroupId = 3;
    private static final int ContextMenu_ShareGroupId = 4;
    private static final int ContextMenu_MetadataGroupId = 6;
    private static final int ContextMenu_DetailsGroupId = 11;
    private static final int ContextMenu_StartRemoteActionGroupId = 12;
    private static final int ContextMenu_StopRemoteActionGroupId = 13;
    private static final int ContextMenu_PlayActionGroupId = 14;
    private static final int ContextMenu_ReloadActionGroupId = 15;
    private static final int ContextMenu_PauseActionGroupId = 16;
    private static final int ContextMenu_StopActionGroupId = 17;
    private static final int ContextMenu_ClearPositionActionGroupId = 18;
    private static final int ContextMenu_DeleteActionGroupId = 19;

    /**
     * Looked up in onCreate and used without null checks by the receivers, playTrackAt and
     * refreshPlaybackUi, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for an expandable
     * playlist and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the text of the previous toast
     * instead of queuing another one.
     */
    private Toast toast = null;
    private Playlist playlist;
    private ServiceHolder serviceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Alpha 0xDF is 223 of 255, about 87% opaque white; applyThemeColors replaces both colors once
     * the theme or swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only after onServiceConnected; bindRequested is true from the
     * bindService call until onStop, so onStart does not bind twice while a connection is pending
     * and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These feature flags start true and decide which entries appear in the item context menu and
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the current-time text alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * track info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, consumed once by the service connection or
     * refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When the service connects, the screen is refreshed and the service and activity agree on one
     * playlist object before any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshing before the playlist reconciliation below means the seek bar reflects
            // whatever the service is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink(Audio592465.this);
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the local object, so
                // both share one current index; a non-empty service playlist that does not match
                // is left alone, and only a null or empty one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                // An autoplay index from the launching intent wins over refreshPending, and both
                // are cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn after the playlist may have changed, since the modes can
            // fall back to the playlist's own values.
            refreshIndicators(Audio592465.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run shows the text when the flag is true and hides it when false, then flips
            // the flag, so consecutive runs alternate.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Periodically updates the current time and seek bar with the playback position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Writes the service position into the seek bar and time text, then reschedules itself
            // 1000 ms later only while the service is playing; once playback pauses or stops the
            // chain ends until refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is shown as 0:00; SeekBar clamps the -1 progress into its
                    // range.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenu_MetadataGroupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag; devices without a phone
            // radio do not offer it.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(ContextMenu_RingtoneGroupId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(ContextMenu_NotificationGroupId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ContextMenu_AlarmGroupId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenu_ShareGroupId, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ContextMenu_MetadataGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.mediaType.isLive();
                        pendingTrackInfoItem = audioItem;
                        // Shows the status dialog while the track info is retrieved
                        showDialog(TRACK_INFO_STATUS_DIALOG);
                    }
                }
                return true;
            case ContextMenu_RingtoneGroupId:
                if (ringtoneEnabled) {
                    // Without permission to change system settings the user is first sent to the
                    // settings screen; the chosen type and position are stored and resumed in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsThenSetSound(PERMISSION_RINGTONE, position);
                    }
                }
                return true;
            case ContextMenu_NotificationGroupId:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsThenSetSound(PERMISSION_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case ContextMenu_AlarmGroupId:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsThenSetSound(PERMISSION_ALARM_SOUND, position);
                    }
                }
                return true;
            case ContextMenu_ShareGroupId:
                if (shareEnabled) {
                    // The share intent is created only when the item exists; otherwise a toast
                    // explains why nothing is shared.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case ContextMenu_DetailsGroupId:
                // Downloads a cacheable, non-live item and plays it when the download finishes, by
                // building a PLAY intent for AudioService and wrapping it in a PendingIntent that
                // the cache service fires.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams are never downloaded
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        // Distinct request codes keep PendingIntents apart:
                        // PendingIntent.getService with an equal intent and the same code returns
                        // the existing PendingIntent with its old extras, so each download gets a
                        // fresh id.
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.briritra.hazemsadeer.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio592465_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.briritra.hazemsadeer.extra.TITLE", title);
                        }
                        // The load intent lets the audio service reload the playlist file itself,
                        // since it is started later without this activity.
                        Intent loadIntent = Audio592465_PlaylistManager.createLoadIntent(this, "Audio592465_playlist.json");
                        playIntent.putExtra("com.briritra.hazemsadeer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Downloads the item and plays it when the download is complete
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri, false, true, pendingPlayIntent);
                        }
                        else {
                            // Without a bound cache service the same download is requested through
                            // a DOWNLOAD intent carrying the uri, the autoplay flag and the
                            // PendingIntent.
                            Intent intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", true);
                            intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        // Breaking here instead of returning sends a successful download request
                        // through the common tail below.
                        break;
                    }
                }
                return true;
            case ContextMenu_StartRemoteActionGroupId:
                // Starts caching a cacheable, non-live item without playing it, through the bound
                // service if there is one, else through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        // Starts caching the item without playing it
                        Intent intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.briritra.hazemsadeer.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case ContextMenu_StopRemoteActionGroupId:
                // Cancelling a download needs the bound cache service; without it the selection is
                // consumed with no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Play and reload both start the selected track from the top through playTrackAt.
            case ContextMenu_PlayActionGroupId:
            case ContextMenu_ReloadActionGroupId:
                playTrackAt(position);
                break;
            case ContextMenu_PauseActionGroupId:
                // Pause and stop apply only when the selected row is the current item of the
                // playlist the service is playing; they send the service's own action strings as
                // intents.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case ContextMenu_StopActionGroupId:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case ContextMenu_ClearPositionActionGroupId:
                // For the track the service is playing, the service is rewound with seekTo(0) and
                // the stored progress reset; for any other track only the stored progress is
                // reset, which needs the bound cache service.
                if (audioService != null && playlist != null) {
                    boolean bCacheItemSet = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        bCacheItemSet = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        bCacheItemSet = true;
                    }
                    if (bCacheItemSet) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case ContextMenu_DeleteActionGroupId:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.briritra.hazemsadeer.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.briritra.hazemsadeer.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Common tail for the branches that break out of the switch.
        getAudioEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen, the decision uses canWriteSettings()
        // rather than resultCode; if the permission is now granted the stored sound action
        // resumes, otherwise the pending values are dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the state, position, text and error broadcasts of the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the service plays another playlist, so they cannot
            // overwrite this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.briritra.hazemsadeer.broadcast.STATE_CHANGED".equals(action)) {
                String type = intent.getStringExtra("com.briritra.hazemsadeer.extra.STATE");
                intent.getIntExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing (NullPointerException) or names no
                // AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(type)) {
                    // A track being prepared shows its title, the pause button and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // After a stop the position is reset and the title cleared, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        resetPlaybackDisplay(Audio592465.this);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads duration and position from the service, which also
                        // restarts the progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink(Audio592465.this);
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state of the
                // current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.briritra.hazemsadeer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                return;
            }
            // An empty or missing text becomes the no_track string; a real text arriving while the
            // service is stopped and a title is already shown is replaced by an empty title.
            if ("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.briritra.hazemsadeer.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
                return;
            }
            // Only ERROR broadcasts get past this test; TRACK_CHANGED and any other action end
            // here with no change.
            if (!"com.briritra.hazemsadeer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.briritra.hazemsadeer.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.briritra.hazemsadeer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A refresh is pushed to the service only when it exists and either holds no
                // playlist or holds this same one; with the precedence of && over ||, a service
                // whose getPlaylist() returns null still gets bNeedRefresh true.
                boolean bNeedRefresh = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    bNeedRefresh = false;
                }
                // The stored modes are read before the loaded playlist replaces the field and are
                // applied to it, so the user's current shuffle and repeat choice survives a
                // reload.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistFromFile = Audio592465_PlaylistManager.getPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Merging before refreshList makes the list open on the track the service is
                    // playing; the playlist is then saved straight back to its file.
                    mergePlaylist(Audio592465.this, playlist);
                    refreshList();
                    refreshIndicators(Audio592465.this);
                    savePlaylist();
                    if (bNeedRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink(Audio592465.this);
                    }
                }
                return;
            }

            // When no usable saved file exists, the playlist is rebuilt from the resource arrays.
            if ("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bNeedRefresh = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    bNeedRefresh = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistFromFile = Audio592465_PlaylistManager.getPlaylist();
                // The expanded playlist gets the same mode and merge treatment as a loaded one,
                // but is not saved here because expandPlaylist asks the manager to save after
                // expanding.
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(Audio592465.this, playlist);
                    refreshList();
                    refreshIndicators(Audio592465.this);
                    if (bNeedRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }

            if (!"com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only ERROR_EXPANDING has a visible effect, stopping the refresh
                        // animation; saving and loading errors are absorbed.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.briritra.hazemsadeer.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts blinking the current-time text while playback is paused.
     */
    private static void startTimeBlink(Audio592465 activity) {
        // Static helper taking the activity explicitly; the null check guards the blinker field.
        if (activity.timeBlinker != null) {
            activity.timeBlinker.start();
        }
    }

    /**
     * Stops the blinking and shows the current-time text again.
     */
    private void stopTimeBlink() {
        // Does nothing until currentTimeView has been looked up by setCurrentTimeText; afterwards
        // the text is left visible so a stop never leaves it hidden mid-blink.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a color to the music controls.
     * @param color Color to apply, or -1 for the color of the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1 the active color comes from the toolbar theme's primary color; if the theme
        // attribute does not resolve, activeColor keeps its previous value, which is 0xDFFFFFFF at
        // first.
        if (color == -1) {
            int attribute = ThemeUtils.resolveThemeRes(this, com.briritra.hazemsadeer.R.attr.toolbar_theme);
            if (attribute != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, attribute));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color when the attribute resolves, so without a toolbar theme both indicator
        // states look the same.
        inactiveColor = activeColor;
        int attribute = ThemeUtils.resolveThemeRes(this, com.briritra.hazemsadeer.R.attr.toolbar_theme);
        if (attribute != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, attribute), activeColor);
        }
        // Transport buttons and time texts use the active color; the shuffle and repeat indicators
        // start in the inactive color until their update methods pick a color by mode.
        ImageView v = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)findViewById(com.briritra.hazemsadeer.R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView)findViewById(com.briritra.hazemsadeer.R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        v = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView i = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(com.briritra.hazemsadeer.R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Shows either the play or the pause button.
     * @param playing true if this playlist is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. The requested state is combined with
        // isPlayingThisPlaylist, so with playing true while the service plays another playlist the
        // play button is shown.
        boolean bIsPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.play);
        if (playButton != null) {
            if (bIsPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.pause);
        if (pauseButton != null) {
            if (bIsPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == com.briritra.hazemsadeer.R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so play always
                // targets the list on screen, starting at its current index or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.briritra.hazemsadeer.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.briritra.hazemsadeer.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.briritra.hazemsadeer.R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.briritra.hazemsadeer.R.id.next) {
            // Same rule as previous: the service advances when it plays this playlist, else the
            // local cursor moves in MANUAL advance mode.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.briritra.hazemsadeer.R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.briritra.hazemsadeer.R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
     * Applies the colors of the toolbar swatch to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackColor, int swatchForeColor) {
        // A background of -1 means no swatch color, leaving the controls' background unchanged;
        // the foreground value is passed on, where -1 again selects the theme color.
        if (swatchBackColor != -1) {
            toolbarSwatchColor = swatchBackColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(com.briritra.hazemsadeer.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(swatchForeColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.briritra.hazemsadeer.R.string.Audio592465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(com.briritra.hazemsadeer.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592465_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.briritra.hazemsadeer.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.briritra.hazemsadeer.R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the ids it declares, and the controls
            // looked up below are found under their own ids.
            stub.setInflatedId(View.NO_ID);
            // The controls are inflated into the stub before any of their buttons are looked up
            // below.
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control that exists in the layout routes taps to onClick; missing views are
        // skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(com.briritra.hazemsadeer.R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore objects that may have been saved.
        boolean bStartTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            bStartTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bStartTrackInfo;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the state was saved also counts as showing track
            // info for the playlist load below.
            if (pendingTrackInfoItem != null) {
                bStartTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_INTENT, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading, no new request is made; the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio592465_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio592465_track_types, R.array.Audio592465_track_files);
            if (playlistExpandable) {
                // The playlist is loaded from its file by the playlist manager
                needRefreshAction = true;

                // The saved playlist is kept for 24 hours; it is reused when track info is shown
                long millisecs = (showingTrackInfo || bStartTrackInfo) ? 0 : (long)24*60*60*1000;
                // A maximum age of 0 is passed while track info is showing; otherwise
                // 24*60*60*1000 = 86,400,000 ms, computed in long because the first factor is
                // cast.
                loadPlaylistFromFile(millisecs);
            }
            else {
                // The playlist is built from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the empty playlist built in expandPlaylist.
                builder.id = "Audio592465/playlist_1032004_845013_592465";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio592465_track_files,
                        R.array.Audio592465_track_titles,
                        R.array.Audio592465_track_descriptions,
                        R.array.Audio592465_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner class name is stored in the playlist alongside its id and modes.
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On recreation the restored flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio592465_track_types, R.array.Audio592465_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion resumes its refresh animation, or queues it until the menu
            // exists.
            if (Audio592465_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.briritra.hazemsadeer.R.id.contentAdLayout));

        // The rotation is recorded when the activity is created.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.briritra.hazemsadeer.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog by button or by cancelling clears the flag,
                                // so it is not reopened after recreation.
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
            case TRACK_INFO_STATUS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the fetch and removes the dialog, so the
                        // next request creates a new one and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_STATUS_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced onto the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; an animation requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.briritra.hazemsadeer.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                res = true;
                break;
            case R.id.refresh:
                // Save the list position before the playlist is expanded again
                savePlaybackState();
                // Rebuilds the playlist through the manager and starts the refresh animation.
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                res = true;
                break;
            case R.id.repeat_mode_all:
                res = false;
                // Repeat choices from the menu need a playlist and show no toast, since null toast
                // text is passed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    res = true;
                }
                break;
            case R.id.repeat_mode_off:
                res = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    res = true;
                }
                break;
            case R.id.repeat_mode_single:
                res = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    res = true;
                }
                break;
            case R.id.share:
                String message = "";
                // With a loaded track the text uses the service's title unless it is the no_track
                // text, and a remote item's uri is appended; for example title T with remote uri U
                // gives the listening_to text for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                res = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items set the mode, then return false so the superclass still sees
                // the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                res = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                res = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                res = true;
                break;
            default:
                res = false;
                break;
        }
        if (res) {
            // Handled items return true; anything else is offered to the superclass.
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved every time the activity loses the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section below follows one rule: a non-empty value shows its heading,
                // divider and text, while a null or empty value hides all three.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                ((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle));
                    }
                    View artistHeading = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier would have no room to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_STATUS_DIALOG: {
                // The item is copied into a final local so the fetch callbacks hold it even after
                // the field is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        // Stream metadata is read from the server
                        if (isNewErrorPage(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.TrackCallback callback = new AudioResultHandler(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                            break;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    pendingTrackInfoItem = item;
                    // For files and assets TrackInfoHandler shows the item's own title and
                    // description with the artist, album and year read from the file's tags.
                    TrackInfoCallback callback = new TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Assets are stored below the folder of the playlist
                            String audioFolder = playlist.folder;
                            String filePath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + item.uri : item.uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorHandler(this));
                            }
                        }
                        break;
                    }
                    // Anything that is neither live nor an asset is read as a file from its uri.
                    FileInfoTask fileInfoTask = new FileInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{ item.uri });
                }
                else if (handler != null) {
                    handler.post(new TrackInfoErrorHandler(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem m = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem m = subMenu.findItem(checkedId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio592465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The saved playlist is kept for 24 hours
                loadPlaylistFromFile((long)24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the list position and the playback state of the playlist
    private void savePlaybackState() {
        // Writes to this activity's private preferences; listIndex is read back by refreshList,
        // and NO_POSITION is stored as 0 so the list reopens at the top. commit() writes
        // synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position of the track info dialog is not kept by the dialog itself
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while the dialog is
            // showing; otherwise the last stored value is saved.
            View scrollViewView = trackInfoView.findViewById(com.briritra.hazemsadeer.R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.briritra.hazemsadeer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.briritra.hazemsadeer.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed; the result arrives in
            // audioServiceConnection.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.briritra.hazemsadeer.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.briritra.hazemsadeer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.briritra.hazemsadeer.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.briritra.hazemsadeer.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.briritra.hazemsadeer.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.briritra.hazemsadeer.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Shows the service state at once, without waiting for the connection, using whatever
        // service reference remains from an earlier binding.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio592465_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but has not connected yet.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Clearing these views makes the setters look them up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the playlist into its file
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static setter rather than the intent, so
        // setPlaylist must run before startService.
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.SAVE", null, this,
                Audio592465_PlaylistManager.class);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592465_playlist.json");
        Audio592465_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the shuffle and repeat indicators
     */
    private static void refreshIndicators(Audio592465 activity) {
        // Static helper that reads both modes through the activity and redraws both indicators.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Keeps the position and state of the track that the service is playing in the given playlist
     */
    private static void mergePlaylist(Audio592465 activity, Playlist playlist) {
        // Makes the given playlist carry the current track and player state of the service's
        // playlist when both describe the same list, then gives it to the service.
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // No index work is needed when the service already holds the activity's own
                // playlist object.
                if (!servicePlaylist.isSameObject(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service playlist's current index is -1 or does not point at the item
                    // being played, the index is looked up in the new playlist by item and then by
                    // uri; a null service item leaves -1, which fails isValidIndex and leaves the
                    // current index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the playlist even when the objects are the
                // same.
                playlist.playerState = activity.audioService.getState();
            }
            // The service is given the playlist whenever a service playlist exists, and also when
            // it is null.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startPosition = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying this screen's id and modes, then asks
        // it to fill it from the resource arrays, save it to the playlist file and report through
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592465_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio592465/playlist_1032004_845013_592465";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio592465_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592465_track_files);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592465_track_titles);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592465_track_descriptions);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592465_track_types);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592465_playlist.json");
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private boolean hasPhoneService() {
        // A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Loads the playlist from its file
     */
    private void loadPlaylistFromFile(long maxCreatedMillisecs) {
        // The manager loads the file only if it is no older than the given age; the outcome is
        // reported as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.LOAD", null, this,
                Audio592465_PlaylistManager.class);
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", "Audio592465_playlist.json");
        intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCreatedMillisecs);
        startService(intent);
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up on first use and cached until onStop clears it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.briritra.hazemsadeer.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.briritra.hazemsadeer.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTitleText(String text) {
        // The text is stored before the view lookup, so statusText stays current even when no
        // title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.briritra.hazemsadeer.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, restores
     * the saved scroll position, then starts any pending autoplay.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592465));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean bIsPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service always starts the track, while a
                // paused one starts it only if it holds a different playlist; for example, paused
                // on this same playlist leaves playback alone.
                if (audioService.isStopped() || audioService.isPaused() && !bIsPlayingThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without autoplay or a pending refresh nothing is played, and refreshPending is
                // left as it is.
                if (!refreshPending) {
                    return;
                }
                boolean bIsPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !bIsPlayingThisPlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getSettingsPreferences() {
        // A named preferences file shared by every activity that uses this name, unlike
        // getPreferences, which is per activity.
        return getSharedPreferences("com.briritra.hazemsadeer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode is stored under REPEAT_MODE by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            // When preferences exist, the default makes repeatMode non-null, so the fallbacks below
            // run only if getSettingsPreferences returns null. valueOf throws
            // IllegalArgumentException for a stored string that names no constant.
            String repeatModeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stored under PLAYLIST_MODE by setShuffleMode, with the same default and fallback rules as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the shuffle indicator to represent the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE only recolors whatever
        // drawable the button already shows.
        ImageButton imageButton = (ImageButton)findViewById(com.briritra.hazemsadeer.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            com.briritra.hazemsadeer.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            com.briritra.hazemsadeer.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator to represent the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Only ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon
        // and differ only in color.
        ImageView imageView = (ImageView)findViewById(com.briritra.hazemsadeer.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.briritra.hazemsadeer.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.briritra.hazemsadeer.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.briritra.hazemsadeer.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, com.briritra.hazemsadeer.R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.briritra.hazemsadeer.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode for this playlist
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Updates the service, the playlist, the indicator and the stored preference in that
        // order; a null or empty toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode for this playlist
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Choosing SHUFFLE reshuffles the local playlist on every call, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is only shuffled when it is not the same as this one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast, created with empty text, so repeated taps replace the message shown.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Shows the track info dialog for the given item
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once, while the dialog work is posted to the handler so it
        // runs on the UI thread whichever thread delivers the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The status dialog is removed before the info dialog opens, so the next info
                    // request creates it anew.
                    removeDialog(TRACK_INFO_STATUS_DIALOG);
                    populateTrackInfo(Audio592465.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Populates the fields of the track info dialog
     */
    private static void populateTrackInfo(Audio592465 activity, AudioItem item, ShoutcastInfo info) {
        // The stream info is compared by identity with ShoutcastInfo.empty(). With a station name
        // N the title becomes the item title, two line breaks, then N; the stream text lists
        // online status, listeners, peaks, maximum and bitrate on separate lines.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newLine = System.getProperty("line.separator");
            activity.trackInfoTitle = info.getName().length() > 0
                    ? item.title + newLine + newLine + info.getName()
                    : item.title;
            activity.trackInfoShoutcast =
                    activity.getString((info.online != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            activity.trackInfoShoutcast += activity.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine;
            activity.trackInfoShoutcast += activity.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)) + newLine;
            activity.trackInfoShoutcast += activity.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)) + newLine;
            activity.trackInfoShoutcast += activity.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));
        }
        else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here, so this path shows only title, stream details
        // and description.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    private boolean isNewErrorPage(String urlString) {
        // A null uri never counts as new.
        return urlString != null && !urlString.equals(lastErrorPage);
    }

    /**
     * Returns the share text describing the given track.
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds the listening_to text from the title plus any artist, album and year in
        // parentheses; for example title S with empty artist, album A and year Y gives S (A, Y).
        // Remote items append their uri, and an item with no title falls back to its uri.
        String songTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean bHasArtist = ((artist != null) && (artist.length() > 0));
                boolean bHasAlbum = ((album != null) && (album.length() > 0));
                boolean bHasYear = ((year != null) && (year.length() > 0));
                if (bHasArtist || bHasAlbum || bHasYear) {
                    String allInfo = title + " (";
                    if (bHasArtist) {
                        allInfo += artist;
                        if (bHasAlbum) {
                            allInfo += ", " + album;
                        }
                        if (bHasYear) {
                            allInfo += ", " + year;
                        }
                    }
                    else if (bHasAlbum) {
                        allInfo += album;
                        if (bHasYear) {
                            allInfo += ", " + year;
                        }
                    }
                    else if (bHasYear) {
                        allInfo += year;
                    }
                    title = allInfo + ")";
                }
                if (audioItem.isRemote()) {
                    songTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    songTitle = title;
                }
            }
            else {
                String audioFile = audioItem.uri;
                if ((audioFile != null) && (audioFile.length() > 0)) {
                    songTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songTitle);
    }

    private static boolean isCachedFile(Audio592465 activity, String filePath) {
        // The stored path is resolved through the cache service before the existence check; a null
        // or empty path counts as not cached.
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.audioCacheService.getItemPath(filePath)).exists();
    }

    private void startRefreshAnimation() {
        // With no refresh item yet the request is remembered in startProgressWhenReady and carried
        // out by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private static void resetPlaybackDisplay(Audio592465 activity) {
        // The seek bar is looked up on demand because onStop clears the field.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(com.briritra.hazemsadeer.R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    void stopRefreshAnimation() {
        // Clearing the pending flag also stops a queued animation from starting when the menu is
        // created later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the playback position and state of the service, if it plays this playlist
     */
    private void refreshPlaybackUi() {
        // Rebinds the seek bar, time texts, title and buttons to the service state when it plays
        // this playlist; otherwise resets every control to the no-track state and redraws the
        // list.
        seekBar = (SeekBar)findViewById(com.briritra.hazemsadeer.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title is only written when none is shown yet or the no_track text is
                    // showing, so an error or now-playing text is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(
                            getString(R.string.no_track))) {
                        setTitleText(audioService.getTitle());
                    }
                    int seekPos = audioService.getPosition();
                    String currentTimeText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTimeText = TimeFormat.format(seekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh; it reacts only to
                // user drags, seeking the service only when it plays this playlist but always
                // updating the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is absent or plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Plays the track at the specified position.
     */
    private void playTrackAt(int trackPosition) {
        // The playlist's current index moves even when no adapter or service exists; playback
        // starts only when the adapter has an item at the position and the service is known.
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackPosition) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.briritra.hazemsadeer.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            titleView = null;
            // If the service is known but not bound, it is bound with the same play intent and the
            // UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Determines whether the service is playing this playlist
     * @return true if so, otherwise false
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Indicates whether this app may change the system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so writing settings is assumed
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks for the permission to change the system settings before setting a sound
     */
    private void requestWriteSettingsThenSetSound(int permissionType, int position) {
        // The choice is stored before the dialog so onActivityResult can resume it; the positive
        // button opens the system screen for this package, and any other choice or a cancel clears
        // it.
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        String title = getString(R.string.write_settings_permission_request);
        showChoiceDialog(title,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choiceButton) {
                switch (choiceButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.briritra.hazemsadeer"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets a ringtone, notification or alarm sound, or asks for the storage permission first
     */
    private void setSoundWithPermission(int type, int position) {
        // Stores the choice, then either asks for storage permission, with an explanation first
        // when Android suggests one, or sets the sound at once and clears the pending values.
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation's positive button sends the request with pendingPermissionType as
            // the request code, so onRequestPermissionsResult can tell which sound to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showChoiceDialog(title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choiceButton) {
                        switch (choiceButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio592465.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // With storage permission already granted, the type maps directly onto the
            // RingtoneManager sound type.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Sets an audio item as a ringtone, notification or alarm sound
     */
    private void setAsRingtoneOrSound(int position, int type) {
        // Needs mounted external storage, a valid position and a non-live item, and for ringtones
        // a phone radio; each failure shows its own toast, and success hands the item, playlist
        // folder and type to SetRingtoneService.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.briritra.hazemsadeer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
}
