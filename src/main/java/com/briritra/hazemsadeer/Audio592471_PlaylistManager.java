/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks how old it is, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is sent as a local
 * broadcast, and each status is kept both in a field and in private shared preferences so the
 * static queries can read it from any context. The loaded or expanded playlist lives in a static
 * field, while a CANCEL intent is handled at once on the calling thread by flagging the active
 * loader and builder.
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

public class Audio592471_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives one service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * One field serves both loading and saving; whichever loader was created last is the one that
	 * cancel and onDestroy act on.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;



	public Audio592471_PlaylistManager() {
		super("Audio592471_PlaylistManager");
	}

	/**
	 * The prefix matches the action and broadcast names, not the extra keys, which lack the
	 * Audio592471 segment.
	 */
	public static String getPrefix() {
		return "com.briritra.hazemsadeer.Audio592471.PlaylistManager.";
	}



	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts go through LocalBroadcastManager, so they are delivered only inside this
		// app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onStartCommand runs right away, while onHandleIntent would
		// wait behind the job that is running. The intent is still queued by super, and
		// onHandleIntent then ignores it.
		if ((intent != null) && ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}

	   return super.onStartCommand(intent, flags, startId);
	}



	@Override
	public void onDestroy() {
		// Status is read once into a local because the worker thread may change it at any moment.
		PlaylistStatus currentStatus = this.status;

		// While status is SAVING the loader is left alone, so a running save is not cancelled.
		// Otherwise a loader that is still reading or writing is marked cancelled.
		if ((currentStatus != PlaylistStatus.SAVING) && (this.playlistLoader != null)) {
			if ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting())) {
				this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if ((this.playlistExpander != null) &&
				((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent. createLoadIntent passes 0, which turns off the age check.
				long maxAge = intent.getLongExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, because a cancelled load also
					// returns null and would otherwise be reported as not loaded.
					if ((this.cancelled) ||
							((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) ||
							((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");

							// The shared playlist is set before sending, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// Reached when loadPlaylist returned null without a cancel. The status is then
					// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
					// suspended, and its name travels in the STATUS extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");

					broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;

				boolean savePlaylistAfterExpanding;

				// A local copy keeps the source fixed even if setCurrentPlaylist runs during
				// expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = sourcePlaylist.id;

				filesResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.briritra.hazemsadeer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.briritra.hazemsadeer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder gets the source's id, title, description, author, category,
						// image URL and owner class, so the expanded playlist carries the source's
						// metadata.
						this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (this.playlistExpander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							this.playlistExpander.description = sourcePlaylist.description;
							this.playlistExpander.author = sourcePlaylist.author;
							this.playlistExpander.category = sourcePlaylist.category;
							this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							this.playlistExpander.ownerClass = sourcePlaylist.ownerClass;

							playlist = this.playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Builder cancellation takes priority, so a cancel during build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// This receives the expanded playlist, before it replaces currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");

						currentPlaylist = playlist;

						broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so listeners hear of the
					// expansion before the status moves on to SAVING and SAVED.
					if (savePlaylistAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If currentPlaylist or the filename is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}



	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN when none is stored. A stored
	 * name that is not a PlaylistStatus constant would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.briritra.hazemsadeer.Audio592471.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}



	/**
	 * Max age 0 makes LOAD accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.briritra.hazemsadeer.Audio592471.PlaylistManager.action.LOAD", null, context, Audio592471_PlaylistManager.class);

		intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}



	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.isSuspended())) {
					return null;
				}
				// a maximum age of 0 or less disables the staleness check
				long fileAge = now - this.playlistLoader.timestamp;
				// Example: with a max age of 86,400,000 and a file written 90,000,000 ms earlier,
				// the age exceeds the limit and the status is STALE. A negative age, from a
				// timestamp in the future, is also treated as stale.
				if ((maxAgeMillisecs > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist only on this fresh path, not when the
				// file is stale, missing or cancelled.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}



	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// Every failure path sets this flag, so all of them end in the same ERROR_SAVING status
		// and error broadcast below.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces playlistLoader. Because the status is already SAVING,
			// onDestroy will not cancel it.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader == null)
				return;
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");

				broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * commit writes synchronously, so the status is on disk before any broadcast that follows.
	 * Other components then read it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.briritra.hazemsadeer.Audio592471.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			android.content.SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}



	/**
	 * The status name is always included, while the filename and playlist id extras are added only
	 * when non-null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.briritra.hazemsadeer.Audio592471.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");

		broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.briritra.hazemsadeer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}



	/**
	 * True only for LOADING or EXPANDING, as read from shared preferences.
	 */
	static boolean isLoading(ContextWrapper cw) {
		boolean isLoading = false;
		PlaylistStatus statusValue = getStatus(cw);
		switch (statusValue) {
		case LOADING:
		case EXPANDING:
			isLoading = true;
		}
		return isLoading;
	}



	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper cw) {
		boolean isSaving = false;
		PlaylistStatus statusValue = getStatus(cw);
		switch (statusValue) {
		case SAVING:
		case EXPANDING:
			isSaving = true;
		}
		return isSaving;
	}



	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = false;
		PlaylistStatus statusValue = getStatus(cw);
		switch (statusValue) {
		case EXPANDING:
			isExpanding = true;
		}
		return isExpanding;
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * Replaces the shared playlist that later EXPAND and SAVE jobs read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
