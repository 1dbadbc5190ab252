/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome by local broadcast. Every status change goes
 * through setStatus, which also stores the status name in SharedPreferences. That lets the static
 * helpers answer without an instance. The static currentPlaylist is shared across intents. LOAD
 * and EXPAND replace it on success, while EXPAND and SAVE read it, so they need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is intercepted in onStartCommand, which sets a flag and marks the
 * active loader or expander cancelled for onHandleIntent to notice.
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

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. It is never reset on an instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistLoader;
	private LocalBroadcastManager localBroadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as accepting any age. Without the
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent buildLoadIntent(Context applicationContext, String fileName) {
		Intent intent = new Intent("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, applicationContext,
				Audio471013_PlaylistManager.class);
		intent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. For cancel
	 * the status is left as it was. Only a successful load notifies AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null) {
			try {
				// The clock is read before loading, so age is measured against the start of the
				// read.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.isFailed())) {
					if (this.playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// For example, a file saved two hours ago gives an age of 7,200,000 ms, which is
				// within a one-day limit of 86,400,000. A saved time in the future gives a
				// negative age, which is rejected when a limit applies.
				long age = now - this.playlistLoader.savedAtMillis;
				// a non-positive maximum age accepts a playlist of any age
				if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
					Playlist playlist = this.playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				setStatus(PlaylistStatus.STALE);
				return null;
			} catch (FileNotFoundException localFileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefStatus = ctxWrapper.getSharedPreferences(
				"com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefStatus == null) || (!prefStatus.contains("STATUS"))) {
			return status;
		}
		status = PlaylistStatus.valueOf(prefStatus.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	public static String getActionPrefix() {
		// The LOAD, EXPAND, SAVE and CANCEL actions and every broadcast action in this class start
		// with this prefix. The extra keys do not.
		return "com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio471013_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Invalid input and IOException both end in ERROR_SAVING with an error broadcast. Success
	 * sends PLAYLIST_SAVED carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that a cancel from onStartCommand or onDestroy reaches the writer
		// in use.
		this.playlistLoader = new Playlist.PlaylistFile(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent
					.setAction("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent
					.putExtra(
							"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME",
							fileName);
			this.localBroadcaster.sendBroadcast(localIntent);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefStatus = getSharedPreferences(
				"com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefStatus != null) {
			SharedPreferences.Editor editStatus = prefStatus.edit();
			if (editStatus != null) {
				editStatus.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editStatus.commit();
			}
		}

	}

	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.STATUS",
				this.status.name());
		if (fileName != null)
			localIntent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME",
					fileName);
		if (playlistId != null)
			localIntent.putExtra(
					"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		this.localBroadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving below.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this field, so it must be created before any intent is handled.
		this.localBroadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A read or write still running is marked cancelled, except when the status is SAVING, in
		// which case the file operation is left to finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistLoader != null)
				&& ((this.playlistLoader.isReading()) || (this.playlistLoader
						.isWriting())))
			this.playlistLoader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		if ((this.playlistExpander != null)
				&& ((this.playlistExpander.isRunning())
						|| (this.playlistExpander.isPending()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		Playlist localPlaylist;
		boolean savePlayList;
		if ("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent
					.getStringExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(
					"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist loadPlayList = loadPlaylist(fileName, maxAgeMillis);
			// loadPlaylist returns null on cancel without changing the status, so this check is
			// what records CANCELLED_LOADING.
			if ((this.cancelled)
					|| ((this.playlistLoader != null) && (this.playlistLoader
							.isCancelled()))
					|| ((this.playlistExpander != null) && (this.playlistExpander
							.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Status here can be STALE, NOT_FOUND or ERROR_LOADING.
			if (loadPlayList == null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.STATUS",
						this.status.name());
				loadedIntent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME",
						fileName);
				this.localBroadcaster.sendBroadcast(loadedIntent);
				return;
			}

			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only after a successful load.
			currentPlaylist = loadPlayList;
			playlistLoadedIntent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileName);
			playlistLoadedIntent.putExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
					loadPlayList.id);
			this.localBroadcaster.sendBroadcast(playlistLoadedIntent);
			return;
		} else if ("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			localPlaylist = currentPlaylist;

			if (localPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String currentPlaylistId = localPlaylist.id;
			// The four resource-id extras must name string arrays. getStringArray throws
			// Resources.NotFoundException for an id that doesn't exist, and this method doesn't
			// catch it.
			int filesResId = intent.getIntExtra(
					"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent
					.getStringExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
			// Saving needs SAVE_AFTER_EXPANDING and a non-empty name. A null name passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			savePlayList = (!"".equals(filename))
					&& (intent
							.getBooleanExtra(
									"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
			Playlist tempPlaylist = null;

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, localPlaylist.id);
				return;
			} else if (localPlaylist != null) {
				Resources r = getResources();
				if (r != null) {
					this.playlistExpander = new Playlist.PlaylistExpander(
							localPlaylist.id, localPlaylist.title);
					if (this.playlistExpander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = this.playlistExpander;
						// The built playlist keeps the id, title, description, artwork, category
						// and metadata of the current one, with tracks taken from the four arrays.
						expander.description = localPlaylist.description;
						expander.artwork = localPlaylist.artwork;
						expander.category = localPlaylist.category;
						expander.metadata = localPlaylist.metadata;
						tempPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}

			}

			// A cancel that arrives during expansion is detected here, and the built playlist is
			// discarded.
			if ((this.playlistExpander != null)
					&& (this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}

			if (tempPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the new playlist before the broadcast is sent and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(tempPlaylist);

				if (tempPlaylist != null) {
					Intent expandPlaylistIntent = new Intent();
					expandPlaylistIntent.setAction("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = tempPlaylist;
					expandPlaylistIntent.putExtra(
							"com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
							tempPlaylist.id);
					this.localBroadcaster.sendBroadcast(expandPlaylistIntent);
				}
				if (savePlayList) {
					savePlaylist(tempPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else {
			// Any other action, including a CANCEL that reaches the queue, is ignored.
			if (!"com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent
							.getStringExtra("com.exampledev.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME"));
		}

	}

	// cancel requests are handled here because queued intents only reach onHandleIntent one at a time
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy. The CANCEL intent still goes
		// to super and is queued, and onHandleIntent later drops it.
		if ((intent != null)
				&& ("com.exampledev.mariahcareyofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.playlistLoader != null)
				this.playlistLoader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
