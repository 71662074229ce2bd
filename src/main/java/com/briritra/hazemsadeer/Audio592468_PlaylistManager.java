/*
 * Serves load, expand and save commands, each queued as an intent and handled one at a time on the
 * IntentService worker thread. Cancel acts at once from onStartCommand. Each step records a
 * PlaylistStatus in a field and in shared preferences, and each outcome goes out as a local
 * broadcast carrying that status. The static currentPlaylist links the commands: a successful load
 * or expand sets it just before broadcasting, expand reads it as its source, and save writes it
 * out. AudioService is told of each loaded or expanded playlist before the matching broadcast.
 */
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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Progress is kept as a persisted status and reported by local broadcasts.
 */
public class Audio592468_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and the preference name all derive from getActionPrefix. Changing it
	 * renames all of them at once, and any status stored under the old name is no longer read.
	 */
	private static final String ACTION_PREFIX = getActionPrefix() + "action.";
	private static final String ACTION_LOAD
			= ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND
			= ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE
			= ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL
			= ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix, unlike actions and broadcasts, so senders and receivers must
	 * use exactly these keys.
	 */
	private static final String EXTRA_PREFIX = "com.briritra.hazemsadeer.PlaylistManager.extra.";
	private static final String EXTRA_STATUS
			= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * The action prefix without its trailing dot, so the status store is named
	 * "com.briritra.hazemsadeer.Audio592468.PlaylistManager".
	 */
	private static final String PREFERENCES_NAME = getActionPrefix().substring(
			0, getActionPrefix().length() - 1);
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so callers and later service instances share it. broadcastLoaded and
	 * broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Obtained in onCreate. Every broadcast goes through it, so only receivers in this process
	 * hear them.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	// status is saved to persistent storage
	// so that new instances of this service can read it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset. A new service instance starts with false.
	 */
	private volatile boolean cancelled;

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio592468_PlaylistManager() {
		super("Audio592468_PlaylistManager");
	}

	/**
	 * A max age of 0 accepts a file of any age. An intent without this extra defaults to 24 * 60 *
	 * 60 * 1000 = 86,400,000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio592468_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Stored as a long so getLongExtra reads it back. An int 0 would not match the long
		// lookup, and the one-day default would apply instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The contains check keeps UNKNOWN when no status has ever been written, for example
		// before the first command has run.
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		// Built anew on each call, while the static fields above capture it once when the class
		// loads.
		return "com.briritra.hazemsadeer.Audio592468.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus of any instance,
	 * even one already destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel acts here on the main thread, since queued intents only run after the current one
		// finishes. Once set, cancelled stays true for this instance. The intent is still passed
		// to super; onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Besides setting the flag, cancel any file operation
			// or build that is already in progress.

			cancelled = true;
			// playlistStore and playlistBuilder belong to the intent running now on the worker
			// thread, so marking them reaches that work rather than a queued one.
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			// stopSelf without a start id asks for the service to stop even while other start
			// requests are pending. onDestroy then cancels any read or build still in progress.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Cancel a pending or running file operation unless saving,
		// and a pending or running build.

		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isReading() || playlistStore.isWriting()))
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;

		if (playlistBuilder != null &&
				(playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent does nothing, and the stored status stays as it was.
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is stored before validation, so isLoadingOrExpanding reports true at once.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeInMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

			// A null filename also leaves the filename extra out of the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// cancelled never resets, so every later LOAD handled by this instance is reported as
			// CANCELLED_LOADING. loadPlaylist also sets playlistStore, which the check below
			// reads.
			final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

			// Any cancel source wins, even if a playlist was read. This overwrites the FRESH or
			// STALE status that loadPlaylist set.
			if (cancelled
					|| playlistStore != null
					&& playlistStore.isCancelled()
					|| playlistBuilder != null
					&& playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result is reported with the status loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist != null)
				broadcastLoaded(filename, playlist);
			else
				broadcastNotLoaded(filename);

		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is stored before the source check, so isExpanding is true for the whole
			// attempt, failures included.
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so a concurrent setCurrentPlaylist cannot swap the source midway.
			Playlist source_playlist = currentPlaylist;

			if (source_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Kept so the error broadcasts below can name the source playlist.
			String source_id = source_playlist.id;

			// All four array ids are needed by expandPlaylist; the default 0 is not a valid
			// resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			// The same FILENAME extra names the save target when saving after expanding.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only "" is excluded here. A null filename still reaches savePlaylist, which reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist destination_playlist;

			// cancelled never resets, so this instance skips the build for every later EXPAND as
			// well and reports the source id.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source_playlist.id);
				destination_playlist = null;
				return;
			} else
				destination_playlist = expandPlaylist(source_playlist,
						filesResId, titlesResId,
						descriptionsResId, trackTypesResId);

			// Checked before the null result, so a cancelled build is reported as
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source_id);
				return;
			}

			if (destination_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source_id);
				return;
			}

			// AudioService is given the destination first. The broadcast then makes it the current
			// playlist, and only then is it saved.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(destination_playlist);
			broadcastExpanded(destination_playlist);
			if (saveAfterExpanding) {
				// savePlaylist replaces playlistStore and sets its own SAVING, SAVED or
				// ERROR_SAVING status, so its broadcast follows the EXPANDED one.
				savePlaylist(destination_playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds when this intent runs.
			setStatus(PlaylistStatus.SAVING);
			// There is no guard here: a null current playlist or filename becomes ERROR_SAVING
			// inside savePlaylist.
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Returns null when cancelled, stopped, stale, missing or unreadable, and sets the matching
	 * status. Example: max age 24 h and a file stamped 25 h ago gives STALE. A timestamp in the
	 * future is also stale unless max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		// Each load gets a new store, so a cancel from onStartCommand targets only this read.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore == null)
			return playlist;

		try {
			// The time is read before loading, so load time does not count toward the age.
			final long currentTimeInMillis = System.currentTimeMillis();
			playlistStore.load(this, filename);

			// A read that was suspended but not cancelled sets no status here. The status stays
			// LOADING, and the caller broadcasts NOT_LOADED with LOADING as its status.
			if (playlistStore.isCancelled() || playlistStore.isSuspended())
				return playlist;

			// Example: now 100,000,000 and timestamp 20,000,000 give an age of 80,000,000 ms. That
			// is within 86,400,000, so the file is FRESH, while an age of 90,000,000 would be
			// STALE.
			long playlistAgeInMillis = currentTimeInMillis
					- playlistStore.timestamp;

			if (maxAgeInMillis <= 0L
					|| playlistAgeInMillis >= 0L
					&& playlistAgeInMillis <= maxAgeInMillis)

			{
				// AudioService hears of the playlist here, before the caller's cancel check and
				// before the LOADED broadcast.
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else
				setStatus(PlaylistStatus.STALE);
		} catch (FileNotFoundException ignore) {
			// A missing file is an expected outcome and is not logged, unlike other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Copies id, title, description, category, author and language from the source, then adds
	 * tracks from four parallel string arrays.
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist,
	                                int filesResId,
	                                int titlesResId,
	                                int descriptionsResId,
	                                int trackTypesResId) {
		Playlist destinationPlaylist = null;

		Resources resources = getResources();
		if (resources == null)
			return destinationPlaylist;

		playlistBuilder = new Playlist.PlaylistBuilder(
				sourcePlaylist.id,
				sourcePlaylist.title);

		if (playlistBuilder == null)
			return destinationPlaylist;

		// Each id must name a string array resource. getStringArray throws
		// Resources.NotFoundException otherwise, and nothing in this method catches it.
		final String[] files = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(
				descriptionsResId);
		final String[] trackTypes = resources.getStringArray(trackTypesResId);

		playlistBuilder.description = sourcePlaylist.description;

		playlistBuilder.category = sourcePlaylist.category;
		playlistBuilder.author = sourcePlaylist.author;
		playlistBuilder.language = sourcePlaylist.language;
		// ownerClass is copied from the source as well.
		playlistBuilder.ownerClass = sourcePlaylist.ownerClass;

		// The build runs on this worker thread. A cancel reaches it through
		// playlistBuilder.cancel, and the caller checks isCancelled after this returns.
		destinationPlaylist = playlistBuilder.addTracks(
				files,
				titles,
				descriptions,
				trackTypes
		).build();

		return destinationPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching a file. The
	 * new store replaces playlistStore, so cancel acts on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is stored before the store is created. onDestroy leaves a store alone while
			// the status is SAVING, so a save already under way keeps running when the service
			// stops; only a cancel intent marks it cancelled.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistFile(playlist);

			if (playlistStore == null)
				return;

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first. commit() writes synchronously, so readStatus in another component
	 * sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current playlist is set before sending, so receivers calling getCurrentPlaylist see the
	 * new one.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(Audio592468_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);
		intent.putExtra(Audio592468_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(
				Audio592468_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID",
				playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(
				Audio592468_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status at send time: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
		// suspended read.
		intent.putExtra(Audio592468_PlaylistManager.EXTRA_STATUS,
				status.name());
		intent.putExtra(Audio592468_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status extra is whatever status holds now, so callers must call setStatus first. Null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio592468_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio592468_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null)
			intent.putExtra(Audio592468_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			intent.putExtra(
					Audio592468_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(
				Audio592468_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Same order as broadcastLoaded: the current playlist is replaced first, so receivers that
		// call getCurrentPlaylist see the expanded one.
		setCurrentPlaylist(playlist);
		intent.putExtra(
				Audio592468_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID",
				playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio592468_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio592468_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

}
