/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread. Progress is
 * kept as a status in private SharedPreferences, and results go out as local broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. LOAD reads a file through PlaylistFile and
 * checks its age. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist out. The static loadedPlaylist is the shared
 * state: LOAD and EXPAND replace it, while EXPAND and SAVE read it. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running task so the worker's later checks
 * turn the result into a cancellation.
 */
package com.draderen.mariahcareyofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile ioTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is what getLoadedPlaylist returns to
	 * other components.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later step of this
	 * instance's current work reports cancellation.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.action.LOAD", null, context, Audio472461_PlaylistManager.class);
		intent.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the staleness check; the one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, having set the
	 * matching status but sent no broadcast; onHandleIntent reports the outcome.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist loaded = null;
		ioTask = new Playlist.PlaylistFile();
		if (ioTask != null) {
			PlaylistStatus loadStatus;
			try {
				// The time is taken before loading so the age is measured from the request, not
				// from when the read finished.
				long now = System.currentTimeMillis();
				ioTask.load(this, file);
				if (!ioTask.isCancelled() && !ioTask.isFailed()) {
					long age = now - ioTask.savedAtMillis;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					loaded = ioTask.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent
					// publishes it through loadedPlaylist and the broadcast.
					AudioService.onPlaylistLoaded(loaded);
				} else if (ioTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the task was cancelled no status is set here; onHandleIntent sees the
				// cancelled task and sets CANCELLED_LOADING.
				return loaded;
			} catch (FileNotFoundException exception) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException exception) {
				exception.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}
		return loaded;
	}

	/**
	 * Reads the persisted value rather than the instance field, so callers without a service
	 * instance see the status of the most recent work.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	public static String getActionPrefix() {
		return "com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success ends in
	 * SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		ioTask = new Playlist.PlaylistFile(playlist);
		if (ioTask == null) {
			return;
		}
		try {
			ioTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes its STATUS extra from the field, so setStatus must run first, as every caller does.
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other read or write is marked cancelled so the
		// worker stops treating it as a valid result.
		if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isReading() || ioTask.isWriting())) {
			ioTask.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence: even a successfully loaded playlist is reported
				// as CANCELLED_LOADING.
				if (cancelled || ioTask != null && ioTask.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded != null) {
					if (loaded != null) {
						Intent toSend = new Intent();
						toSend.setAction("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getLoadedPlaylist get the new one.
						loadedPlaylist = loaded;
						toSend.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
						toSend.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(toSend);
					}
				} else {
					Intent toSend = new Intent();
					toSend.setAction("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					toSend.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason, for example STALE or NOT_FOUND as set by
					// loadPlaylist.
					toSend.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.STATUS", status.name());
					toSend.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(toSend);
				}
			} else if ("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The four resource ids default to 0, so callers must supply each one for
				// getStringArray to find a resource.
				int filesId = intent.getIntExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savePlaylistFilename = intent.getStringExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
				// Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty. A null
				// filename passes this test, and savePlaylist then fails it with ERROR_SAVING.
				final boolean savePlaylist = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Resources resources;
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlistId, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						// The expanded playlist keeps the current playlist's four directories, so
						// new tracks resolve against the same locations.
						expander.filesDirectory = playlist.filesDirectory;
						expander.titlesDirectory = playlist.titlesDirectory;
						expander.descriptionsDirectory = playlist.descriptionsDirectory;
						expander.trackTypesDirectory = playlist.trackTypesDirectory;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent toSend = new Intent();
						toSend.setAction("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast and before any
						// save, so the save writes the expanded version.
						loadedPlaylist = expanded;
						toSend.putExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(toSend);
					}
					if (savePlaylist) {
						// The status then moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(expanded, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no loaded
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = loadedPlaylist;
				String filename = intent.getStringExtra("com.sampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, filename);
			} else if ("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while the worker may still be busy, so
			// cancelling here reaches the running task instead of waiting in the queue behind it.
			if ("com.sampledev.mariahcareyofflinealbums.Audio472461.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (ioTask != null) {
					ioTask.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any remaining expansion.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
