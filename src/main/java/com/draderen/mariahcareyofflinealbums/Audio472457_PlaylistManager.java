/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile field and in SharedPreferences, so the static readStatus and is…/isLoadingOrExpanding
 * helpers can report progress to callers that hold no service instance. A successful load or
 * expansion replaces the static current playlist, and later expand and save intents work from it,
 * so one of them must succeed first. Cancel intents act in onStartCommand on the main thread,
 * flagging the file or expander that the worker is using at that moment.
 */
package com.draderen.mariahcareyofflinealbums;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

	private static final String SHARED_PREFS_FILE = "com.example.mariahcareyofflinealbums.Audio472457.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Action and broadcast names are built as getPrefix() plus a suffix, so receivers must filter
	 * on these constants rather than on retyped strings.
	 */
	public static final String ACTION_LOAD = Audio472457_PlaylistManager.getPrefix().concat("action.LOAD");
	public static final String ACTION_SAVE = Audio472457_PlaylistManager.getPrefix().concat("action.SAVE");
	public static final String EXTRA_FILENAME = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.STATUS";
	/**
	 * Private, so only createLoadIntent sets it; any other load intent gets the one-day default
	 * read in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = Audio472457_PlaylistManager.getPrefix().concat("action.EXPAND");
	public static final String ACTION_CANCEL = Audio472457_PlaylistManager.getPrefix().concat("action.CANCEL");
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED = Audio472457_PlaylistManager.getPrefix().concat("broadcast.PLAYLIST_LOADED");
	public static final String ACTION_PLAYLIST_NOT_LOADED = Audio472457_PlaylistManager.getPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
	public static final String ACTION_PLAYLIST_SAVED = Audio472457_PlaylistManager.getPrefix().concat("broadcast.PLAYLIST_SAVED");
	public static final String ACTION_PLAYLIST_EXPANDED = Audio472457_PlaylistManager.getPrefix().concat("broadcast.PLAYLIST_EXPANDED");
	public static final String ACTION_ERROR = Audio472457_PlaylistManager.getPrefix().concat("broadcast.ERROR");

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
	 * callers between intents.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String theFilePath) {
		final Intent loadIntent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		loadIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, theFilePath);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
		// maxAgeMillisecs > 0.
		loadIntent.putExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is cancelled, has failed, is stale, is missing or cannot be read.
	 * All but a cancel set a status here.
	 */
	private Playlist loadPlaylist(final String theFilename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand or onDestroy can mark this file cancelled while load
		// is still running.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load, so time spent reading the file does not add to the computed
				// age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, theFilename);

				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else {
					// With a max age of 86,400,000 ms, a file saved 25 hours earlier gives
					// 90,000,000 and is STALE; a negative age, from a save time after now, is
					// STALE too.
					final long age = now - playlistFile.savedAtMillis;
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist and sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when none was ever written; the stored text must
	 * be a PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(Audio472457_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(Audio472457_PlaylistManager.KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio472457_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return "com.example.mariahcareyofflinealbums.Audio472457.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio472457_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String theFilename) {

		// Saving before any playlist is loaded lands here, as does a null or empty name, and
		// reports ERROR_SAVING.
		if ((playlist == null) || (theFilename == null) || ("".equals(theFilename))) {
			/* error saving playlist */
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, theFilename);

			// SAVED is set only after save returns without an exception; an IOException sends
			// ERROR_SAVING instead of PLAYLIST_SAVED.
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();
			broadcast.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, theFilename);
			broadcastManager.sendBroadcast(broadcast);

		} catch (final IOException e) {
			/* error saving playlist */
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFilename, null);
		}
	}

	/**
	 * Uses commit, which writes before returning, so a readStatus call made afterwards sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(Audio472457_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(Audio472457_PlaylistManager.KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String theFilename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio472457_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, status.name());
		if (theFilename != null) {
			broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, theFilename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so any ContextWrapper can call them without
	 * reaching the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == Audio472457_PlaylistManager.readStatus(context);
	}

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio472457_PlaylistManager.readStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio472457_PlaylistManager.readStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only files that are opening or reading are cancelled, and never while status is SAVING,
		// so a save is left to run.
		if ((PlaylistStatus.SAVING != status) && (null != playlistFile) && ((playlistFile.isOpening()) || (playlistFile.isReading()))) {
			playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		}
		if ((null != expander) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (Audio472457_PlaylistManager.ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String theFilename = intent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);
			// Without the extra, a load rejects files older than AlarmManager.INTERVAL_DAY, one
			// day.
			final long maxAgeMillisecs = intent.getLongExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					AlarmManager.INTERVAL_DAY);

			if ((theFilename == null) || ("".equals(theFilename))) {
				/* error loading playlist */
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(theFilename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(theFilename, maxAgeMillisecs);

			// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING through
			// the error broadcast even when playlist is null.
			if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled()))
					|| ((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(theFilename, null);
			} else if (playlist == null) {
				/* error loading playlist */
				final Intent broadcast = new Intent();
				broadcast.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is whatever loadPlaylist set, for example STALE or NOT_FOUND, or
				// LOADING when the file was cancelled by a path this test misses.
				broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, status.name());
				broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, theFilename);
				this.broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist gets
					// this playlist.
					Audio472457_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, theFilename);
					broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (Audio472457_PlaylistManager.ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist left by an earlier load or expansion; without one it
			// ends with ERROR_EXPANDING.
			final Playlist playlist = Audio472457_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that does not exist, so callers must pass all four.
			final int trackTypesResId = intent.getIntExtra(
					Audio472457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final int filesResId = intent.getIntExtra(
					Audio472457_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					Audio472457_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					Audio472457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final String filenameAfterExpanding = intent
					.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);
			// Only an empty name turns the save off; a missing name with the flag set still saves,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filenameAfterExpanding))
					&& (intent.getBooleanExtra(
							Audio472457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false));

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so a cancel arriving during addTracks or build can call
					// expander.cancel.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String trackTypes[] = resources
								.getStringArray(trackTypesResId);
						final String files[] = resources
								.getStringArray(filesResId);
						final String titles[] = resources
								.getStringArray(titlesResId);
						final String descriptions[] = resources
								.getStringArray(descriptionsResId);

						// Artist, genre, album and cover art are copied from the source playlist;
						// the track lists come from the four resource arrays.
						expander.artist = playlist.artist;
						expander.genre = playlist.genre;
						expander.album = playlist.album;
						expander.coverArt = playlist.coverArt;

						expandedPlaylist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during build wins over any result, so a built playlist is dropped and
			// currentPlaylist stays unchanged.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and
					// before any save, so the save writes the expanded version.
					Audio472457_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// The optional save moves status from EXPANDED to SAVED or ERROR_SAVING, with its
				// own broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filenameAfterExpanding);
				}
			} else {
				/* error expanding playlist */
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (Audio472457_PlaylistManager.ACTION_SAVE.equals(action)) {

			// savePlaylist sets SAVING again on success; on its error path it goes straight to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String theFilename = intent
					.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);

			savePlaylist(Audio472457_PlaylistManager.currentPlaylist, theFilename);

		} else if (Audio472457_PlaylistManager.ACTION_CANCEL.equals(action)) {

			// will be processed by onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, so these flags reach a job already
		// running on the worker thread.
		if ((intent != null) && (Audio472457_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super still queues the cancel intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
