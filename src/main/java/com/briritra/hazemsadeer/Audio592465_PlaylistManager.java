package com.briritra.hazemsadeer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for load and save playlists asynchronously.
 */
public class Audio592465_PlaylistManager extends IntentService {

    /**
     * Status is kept in this private preferences file, not only in the field, so the static
     * isLoading(), isSaving() and isExpanding() helpers can read it from any component without a
     * service instance.
     */
    private static final String PREFS_NAME =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.briritra.hazemsadeer.Audio592465.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.briritra.hazemsadeer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty. Callers read it through getPlaylist().
     */
    private static Playlist          loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus         status             = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save. onStartCommand() and onDestroy() cancel whichever
     * handler is current.
     */
    private volatile Playlist.PlaylistFile  fileHandler;
    private volatile Playlist.PlaylistBuilder expansionBuilder;
    /**
     * Written on the main thread by onStartCommand() and read on the worker thread in
     * onHandleIntent(), hence volatile. Once set, it stays true for the life of this service
     * instance.
     */
    private volatile boolean                cancelled;

    /**
     * Creates an intent that loads the given playlist file without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio592465_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist(), so the file is used
        // however old it is. Without this extra the default would be one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            // Without a stored status the result stays UNKNOWN.
            if(sharedPrefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant.
                retStatus = PlaylistStatus.valueOf(
                        sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retStatus;
    }

    /**
     * Determines if an expanded playlist is currently being loaded.
     *
     * This returns true only if the last action was {@code PlaylistStatus.EXPANDING}. If during
     * expanding, a load is issued, this will return false.
     *
     * @param context   A context that will be used to fetch the status.
     * @return          {@code true} if an expanded playlist is currently being loaded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is currently being loaded.
     *
     * Note that this returns true during loading of local or expanded playlist.
     *
     * @param context   A context that will be used to fetch the status.
     * @return          {@code true} if a playlist is currently being loaded.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if a playlist is being saved.
     *
     * Note that this also returns true while a playlist is being expanded, as it may be saved
     * afterwards.
     *
     * @param context   A context that will be used to read the status.
     * @return          {@code true} if a playlist is being saved.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Matches the start of PREFS_NAME and of the action and broadcast names. It does not match the
     * EXTRA_ keys, which lack the Audio592465 segment.
     */
    static public String getPrefix() {
        return "com.briritra.hazemsadeer.Audio592465.PlaylistManager.";
    }

    public Audio592465_PlaylistManager() {
        super("Audio592465_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            // Cancel is acted on here, on the main thread, because IntentService runs queued
            // intents one by one on a worker. Handled in onHandleIntent(), it would only run after
            // the current job finished.
            if(ACTION_CANCEL.equals(intent.getAction())) {

                // Signal the thread to cancel
                cancelled = true;

                // Abort currently running file/builder if any
                if(fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(expansionBuilder != null) {
                    expansionBuilder.cancel();
                }

                // stopSelf() leads to onDestroy(), which again cancels a busy handler or builder.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent(),
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unless a playlist is being saved, cancel the file handler if it is still busy.

        if(status != PlaylistStatus.SAVING && fileHandler != null) {
            // A write during SAVING is left to finish so the stored file is not cut off midway.
            if(fileHandler.isReading() || fileHandler.isWriting()) {
                fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if(expansionBuilder != null) {
            if(expansionBuilder.isPending() || expansionBuilder.isRunning()) {
                expansionBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                // Written before any work so isLoading() reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The maximum age defaults to one day: anything older is considered stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips the read and ends in ERROR_LOADING. After the
                // read, a cancel may show up in the flag, the file handler or the builder, so all
                // three are checked before the result is used.
                if (filename != null && !"".equals(filename)) {

                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If load has not been cancelled
                    if (!cancelled
                            && (fileHandler == null || !fileHandler.isCancelled())
                            && (expansionBuilder == null || !expansionBuilder.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so a receiver calling
                                // getPlaylist() already sees this playlist.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // If load failed...

                            // ...register error for broadcasting
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // status is what loadPlaylist() left, e.g. STALE or NOT_FOUND, so
                            // receivers can tell a stale file from a missing or unreadable one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Load cancelled while loading...

                        // ...register failure for broadcasting
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError() sends the current status, so setStatus() has to come
                        // first.
                        broadcastError(filename, null);
                    }
                }
                else {
                    // If came upon empty filename...

                    //...register failure for broadcasting
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoading() and isSaving() return true, since an expansion
                // may end in a save.
                setStatus(PlaylistStatus.EXPANDING);

                // We're expecting a Playlist object in place...
                Playlist simplePlaylist = loadedPlaylist;
                // Stays null unless the builder finishes, which sends the outcome to
                // ERROR_EXPANDING below.
                Playlist expandedPlaylist = null;

                // If worth expanding
                if(simplePlaylist != null) {
                    String playlistId = simplePlaylist.id;

                    // ...get all expansion resource IDs
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // ...get the filename to save to in case of a successful expansion...
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // ...check if playlist is to be saved after it has been expanded...
                    boolean save = (
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If load has been cancelled...
                    if(cancelled) {
                        // ...register failure for broadcasting
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Checked before expanding, so a cancel that arrived while this intent was
                        // queued skips the resource reads.
                        broadcastError(null, simplePlaylist.id);
                        return;
                    }
                    // If loaded playlist was correctly fetched...
                    else if(simplePlaylist != null) {

                        Resources resources = getResources();
                        if(resources != null) {

                            // ...set up expansion agent
                            expansionBuilder = new Playlist.PlaylistBuilder(
                                    simplePlaylist.id, simplePlaylist.title);

                            if(expansionBuilder != null) {

                                // ...get resources
                                String[] files = resources.getStringArray(filesResId);
                                // Each ID is 0 when its extra is missing, and getStringArray(0)
                                // throws Resources.NotFoundException, which this method does not
                                // catch.
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // ...prepare expansion agent with needed data
                                expansionBuilder.description = simplePlaylist.description;
                                expansionBuilder.author = simplePlaylist.author;
                                expansionBuilder.category = simplePlaylist.category;
                                expansionBuilder.imageUrl = simplePlaylist.imageUrl;
                                expansionBuilder.ownerClass = simplePlaylist.ownerClass;

                                // ...and expand it
                                expandedPlaylist = expansionBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If user cancelled while expanding...
                    if(expansionBuilder != null && expansionBuilder.isCancelled()) {
                        // ...register failure for broadcasting
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // If expanded playlist was correctly built...
                    else if(expandedPlaylist != null) {

                        // ...register the succesfully expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService that a new playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast playlist as expanded
                        if(expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers read the expanded playlist,
                            // not the simple one.
                            loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // ...save to local storage again if needed
                        if(save) {
                            // A null filename still makes save true, because !"".equals(null)
                            // holds. savePlaylist() then reports ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Handle expansion error by notifying UI
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Handle expansion error by notifying UI
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Uses the playlist from the last load or expansion. If none is held,
                // savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio592465_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(final String filename, long maxAge) {

        // In case of an error we'll handle these to store the playlist's state.
        Playlist playlist = null;
        PlaylistStatus retStatus = null;

        // Assigned to the field before reading so a cancel from onStartCommand() can mark this
        // handler while the read runs.
        fileHandler = new Playlist.PlaylistFile();

        if(fileHandler != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age. With a maxAge of 86400000 ms (24 × 60 × 60 × 1000), a file stamped
                // 90000000 ms before now is STALE, and a timestamp after now is STALE too.
                final long  now   = System.currentTimeMillis();

                fileHandler.load(this, filename);

                // If after reading loading fileHandler was not cancelled
                if (!fileHandler.isCancelled() && !fileHandler.isSuspended()) {
                    // Determine how old is the file
                    final long   diff  = now - fileHandler.timestamp;

                    // If a maximum age is given and the file is older than it (or dated in the
                    // future)...
                    if (maxAge > 0
                        && (diff < 0 || diff > maxAge)) {
                        // ...report it as stale
                        retStatus = PlaylistStatus.STALE;
                    }
                    else {
                        // Loading from storage
                        playlist = fileHandler.toPlaylist(this);
                        // FRESH is set only when the file is used. A stale, missing or unreadable
                        // file gets its status after the try instead.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as not found
                retStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

                // Any other I/O failure during the read ends as ERROR_LOADING.
                retStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // If the playlist is stale or could not be loaded, store that status and return a null object.
        if(retStatus != null) {
            // A cancelled or aborted read leaves retStatus null, so status stays LOADING and the
            // caller's cancel check decides what is broadcast.
            setStatus(retStatus);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist != null && filename != null && !"".equals(filename)) {

            // Set again because the expand path arrives here with status EXPANDED, and onDestroy()
            // only spares a handler while status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand() can cancel this write.
            fileHandler = new Playlist.PlaylistFile(playlist);

            if(fileHandler == null) {
                return;
            }

            try {
                fileHandler.save(this, filename);
                // SAVED is recorded before the broadcast so receivers reading the status see the
                // finished save.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Could be reached on the following conditions:
        //  - If playlist or filename arguments are null or empty
        //  - Thrown IOException while calling fileHandler.write().

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the loading status of the playlist.
     *
     * @param status    The new status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError() and onDestroy() see the new status even
        // if the preferences write fails.
        this.status = status;

        // Declare prefs
        SharedPreferences sharedPrefs
                = getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus() elsewhere sees the new value
                // before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before. Callers run setStatus() first so receivers get the
        // reason, not the previous state.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
