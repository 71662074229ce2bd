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
 * Loads, expands and saves playlists in the background.
 */
public class Audio592473_PlaylistManager extends IntentService {

	final static String EXTRA_FILES_RES_ID = "com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_FILENAME = "com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.briritra.hazemsadeer.PlaylistManager.extra.STATUS";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String ACTION_PREFIX = "com.briritra.hazemsadeer.Audio592473.PlaylistManager.";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private final static String PREF_NAME = "com.briritra.hazemsadeer.Audio592473.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * The currently active or last-used playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads and writes this PlaylistManager's playlist file.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * The builder of this PlaylistManager's expanded playlist.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * A manager for sending local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current loading, expanding, or saving status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Flag to cancel the first or subsequent actions.
	 */
	private volatile boolean cancelled;

	public Audio592473_PlaylistManager() {
		// The name is used for debug purposes.
		super(Audio592473_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Start this service to load the given playlist and send a broadcast to update the UI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio592473_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Use a max age of 0 to obtain a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// Use the current date and time in the comparison.
				long nowMilliseconds = System.currentTimeMillis();
				// Use any exceptions to set the status and return null.
				playlistFile.load(this, filename);

				// If the read was cancelled or flagged an error without throwing, the status stays
				// LOADING and null is returned.
				if(!playlistFile.isCancelled() && !playlistFile.isSuspended()) {
					long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;
					// An age of 0 disables the check for playlist age.
					if(maxAgeMillisecs <= 0L ||
									((ageMilliseconds >= 0L) && (ageMilliseconds <= maxAgeMillisecs))) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Go through the SharedPreferences file because status likely originated in service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name; valueOf throws
			// IllegalArgumentException for anything else.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setPendingPlaylist(Playlist playlist) {
		Audio592473_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * their absence. The status sent is the current field, so setStatus must be called first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send the error status and relevant data to the UI.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist takePlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Go through the SharedPreferences file because status likely originated in service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Go through the SharedPreferences file because status likely originated in service.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Go through the SharedPreferences file because status likely originated in service.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the file is not marked cancelled here.
		if(status != PlaylistStatus.SAVING && playlistFile != null &&
						(playlistFile.isReading() || playlistFile.isWriting())) {
			// Cancel any file operation still in progress.
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Playlists older than the max age (one day by default) are not loaded.
				final long maxAgeMillisecs =
								intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Broadcast the result unless loading was cancelled.
					if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
								(playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so that receivers calling
								// takePlaylist see the loaded playlist.
								currentPlaylist = loadedPlaylist;
								// Send just the filename and playlistId to the UI.
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify the UI that no playlist was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING, as left by loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio592473_PlaylistManager.currentPlaylist;

				if(playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// All four extras must name string array resources. Each array is read with
					// getStringArray below, which throws Resources.NotFoundException for an id
					// that does not exist, including the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist rejects null or empty
					// filenames itself and reports ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.author = playlist.author;
								playlistBuilder.category = playlist.category;
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.ownerClass = playlist.ownerClass;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expanding was cancelled, do not use or save the incomplete playlist.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replace the shared playlist before broadcasting so that receivers
							// see the expanded one.
							currentPlaylist = expandedPlaylist;
							// Send just the playlistId to the UI.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		// Cancelling is handled here rather than in onHandleIntent because onStartCommand runs on
		// the main thread as soon as the intent arrives, while onHandleIntent runs queued intents
		// one at a time on the worker thread. Handling it there would let the running action
		// finish first.
		if(intent != null && ACTION_CANCEL.equals(action)) {
			// The flag is never reset, so once set, every action still queued for this service
			// instance is treated as cancelled.
			cancelled = true;
			if(playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if(playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				// Prepare an intent to reload the list of saved playlists.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status goes to SharedPreferences as well as the field so that getStatus and the isXxx
	 * helpers can read it from outside this service. commit() writes synchronously, so the new
	 * value is readable as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
