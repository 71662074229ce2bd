/*
 * Loads a playlist from a file, expands the current playlist with tracks read from string-array
 * resources, and saves it, handling one LOAD, EXPAND or SAVE intent at a time on the IntentService
 * worker thread. The current playlist lives in a static field: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so those two need a playlist set earlier, for example by a successful
 * LOAD. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which the static isLoading, isExpanding and isSaving helpers read back.
 * Results go out as LocalBroadcastManager broadcasts. A CANCEL intent is caught in onStartCommand
 * on the main thread and flags the loader and builder that the worker is using.
 */
package com.briritra.hazemsadeer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592464_PlaylistManager extends IntentService {

    // actions
    public static String getActionPrefix() {
        // The action strings compared in onHandleIntent and onStartCommand begin with this prefix
        // but are written out in full there, not built from it.
        return "com.briritra.hazemsadeer.Audio592464.PlaylistManager.";
    }

    /**
     * Static, so it outlives any one service instance and is shared with whatever code calls the
     * package-level getter and setter.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return Audio592464_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio592464_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread is using it; it holds the file object of the latest load or save.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Holds the builder of the latest EXPAND, so that a CANCEL or onDestroy can stop a build that
     * is in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only to true, and only in the shown code, so once a CANCEL arrives it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio592464_PlaylistManager.readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an EXPAND can
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio592464_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio592464_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* working with the status */
    private volatile PlaylistStatus status;

    /**
     * Returns UNKNOWN when nothing has been stored under STATUS yet; a stored string that is not a
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.briritra.hazemsadeer.Audio592464.PlaylistManager", MODE_PRIVATE
        );
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                // Because contains was checked first, the default passed to getString is not used.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /* receivers */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio592464_PlaylistManager() {
        // The name passed to super names the worker thread; UNKNOWN is set only in memory, so the
        // preferences keep whatever status an earlier instance wrote.
        super("Audio592464_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // setup the broadcasting mechanism
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    // a CANCEL request is handled here at once instead of waiting in the intent queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the queue, so a
            // CANCEL can reach a LOAD or EXPAND that is already running.
            if("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.CANCEL".equals(action)) {
                // set my local cancellation flag to true
                this.cancelled = true;
                if(this.loader != null) {
                    // loadPlaylist and onHandleIntent check loader.isCancelled() after the load
                    // returns and then report CANCELLED_LOADING instead of a result.
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                // ask that I stop running
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left to finish its write; in any other status a
        // loader that is still reading or writing is marked CANCELLED.
        if(this.status != PlaylistStatus.SAVING) {
            if(
                (this.loader != null)
                &&
                 (
                     this.loader.isReading() ||
                     this.loader.isWriting()
                 )
            ) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if(
            (this.expander != null) &&
            (this.expander.isPending() || this.expander.isRunning())
          ) {
            this.expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.LOAD".equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms; a value
                // of 0 or less turns the staleness check off.
                final long maxAgeMillisecs =
                    intent.getLongExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(60 * 60 * 24 * 1000));
                Playlist newPlaylist = null;

                // A missing or empty filename fails at once; a null filename also leaves the
                // FILENAME extra out of the error broadcast.
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {

                    // try to load the playlist from the specified file
                    newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // if not for cancellation and not suspended
                    if(
                        !this.cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())
                    ) {

                        // loadPlaylist has already set the reason in the status, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and receivers read it from the STATUS extra.
                        if(newPlaylist == null) {

                            // broadcast the error
                            final Intent result = new Intent();
                            result.setAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS", this.status.name());
                            result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(result);

                        } else {

                            // broadcast the newly loaded Playlist
                            if(newPlaylist != null) {
                                final Intent result = new Intent();
                                result.setAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // because only the id travels in the intent and receivers fetch
                                // the playlist itself through getLoadedPlaylist.
                                Audio592464_PlaylistManager.setLoadedPlaylist(newPlaylist);
                                result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
                                result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                this.broadcastManager.sendBroadcast(result);
                            }

                        }

                    } else {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);

                    }

                }

            } else if("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.EXPAND".equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = Audio592464_PlaylistManager.getLoadedPlaylist();
                Playlist newPlaylist = null;
                String playlistId = null;

                // With no loaded playlist there is nothing to expand, and the error broadcast
                // carries neither a filename nor an id.
                if(playlistToExpand == null) {

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                } else {

                    playlistId = playlistToExpand.id;

                    // Each of the four IDs falls back to 0, which is never a valid resource ID, so
                    // getStringArray would throw; callers must supply all four.
                    final int filesResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME");
                    // An empty filename forces the save off; a null filename gets through here,
                    // but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                        "".equals(filename)
                        ? false
                        : intent.getBooleanExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    );

                    // A cancel that arrived before the build starts ends the request here, before
                    // any builder is created.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else {

                        // get the Resources object
                        if(playlistToExpand != null) {
                            Resources resources = this.getResources();
                            // if the resource retrieval succeeded
                            if(resources != null) {

                                // Only the id and title go to the constructor; the other metadata
                                // is copied field by field below before the tracks are added.
                                this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if(this.expander != null) {

                                    // get the arrays of resource strings
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                                    // initialize the expander
                                    final Playlist.PlaylistBuilder builder = this.expander;
                                    builder.description = playlistToExpand.description;
                                    builder.url = playlistToExpand.url;
                                    builder.author = playlistToExpand.author;
                                    builder.imageUrl = playlistToExpand.imageUrl;
                                    builder.ownerClass = playlistToExpand.ownerClass;
                                    newPlaylist = builder.addTracks(files, titles, descriptions, trackTypeNames).build();

                                }

                            }

                        }

                    }

                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                    if(this.expander != null && this.expander.isCancelled()) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);

                    } else {

                        if(newPlaylist == null) {

                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);

                        } else {

                            // Order matters: the status, then AudioService, then the static
                            // playlist and the broadcast, and the save last, which moves the
                            // status on to SAVING and then to SAVED or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which is stored just
                            // below.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // broadcast the newly expanded Playlist
                            if(newPlaylist != null) {
                                final Intent result = new Intent();
                                result.setAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio592464_PlaylistManager.setLoadedPlaylist(newPlaylist);
                                result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                this.broadcastManager.sendBroadcast(result);
                            }

                            if(saveAfterExpanding) {
                                this.savePlaylist(newPlaylist, filename);
                            }

                        }

                    }

                }

            } else if("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE writes whatever the static playlist holds; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                // try to save the specified Playlist
                final Playlist playlistToSave = Audio592464_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlistToSave, filename);

            } else if("com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.CANCEL".equals(action)) {

                // nothing to do here: cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the status saying why; a suspended or cancelled
     * load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist newPlaylist = null;

        this.loader = new Playlist.PlaylistFile();
        if(this.loader == null) {
            return newPlaylist;
        }
        try {
            // The request time is taken before the load, so the time spent reading does not count
            // toward the file's age.
            final long requested = System.currentTimeMillis();
            // try to load the file
            loader.load(this, filename);
            if(loader.isSuspended() || loader.isCancelled()) {
                return newPlaylist;
            }
            // if the file is stale
            long age = requested - loader.timestamp;
            if(
                // and
                maxAgeMillisecs > 0 && (
                // the file is dated in the future
                age < 0
                // or
                ||
                // the playlist has outlived its usefulness
                age > maxAgeMillisecs
                )
               ) {
                this.setStatus(PlaylistStatus.STALE);
                // since we couldn't load it, return null
                return newPlaylist;
            } else {
                // get the newly loaded Playlist
                newPlaylist = loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is given the playlist here, before onHandleIntent stores it in the
                // static field and broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);
                return newPlaylist;
            }
        } catch(FileNotFoundException exPlaylistNotFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException exLoadError) {
            exLoadError.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;

    }

    /**
     * Takes over this.loader with a PlaylistFile built from the playlist, so onDestroy checks the
     * object that is writing and not an earlier loader.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        if(playlistToSave == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // With the status at SAVING, onDestroy leaves this write alone and isSaving reports
            // true.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlistToSave);
            if(this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    // broadcast that the Playlist was saved
                    final Intent result = new Intent();
                    result.setAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(result);
                } catch(IOException exSaveFailed) {
                    exSaveFailed.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * commit writes synchronously, which suits the worker thread, and the status is stored before
     * it is returned, so readStatus elsewhere sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
            "com.briritra.hazemsadeer.Audio592464.PlaylistManager", MODE_PRIVATE
        );
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * The STATUS extra is always present, while the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent result = new Intent();
        result.setAction("com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(result);

    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
            "com.briritra.hazemsadeer.Audio592464.PlaylistManager.action.LOAD",
            null,
            context,
            Audio592464_PlaylistManager.class
        );
        result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns the staleness check in loadPlaylist off, so a file of any age
        // loads.
        result.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;

    }

}
