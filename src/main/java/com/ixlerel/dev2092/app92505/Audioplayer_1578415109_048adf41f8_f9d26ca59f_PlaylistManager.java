/*
 * Runs playlist jobs in the background: LOAD reads a cached playlist file and checks its age,
 * EXPAND builds a playlist from string-array resources plus the current playlist's metadata, and
 * SAVE writes the current playlist to a file. Jobs arrive as intents and run one at a time on the
 * IntentService worker thread, while CANCEL is caught on the main thread in onStartCommand and
 * flags the running loader or expander. Each step records its status in a volatile field and in
 * shared preferences, and results go out as local broadcasts. The static current playlist links a
 * load or expand to later expands and saves.
 */
package com.ixlerel.dev2092.app92505;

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

public class Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the persisted status under the key STATUS; static readers such as
	 * isExpanding query it from other components, so the value outlives this service instance.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager";
	private static final String GROUP = "com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager";
	/**
	 * Written by updateStatus on the worker thread and read on the main thread in onDestroy, hence
	 * volatile; the error and not-loaded broadcasts report its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds whichever loader ran last, whether it was created for loading or for saving, so
	 * onStartCommand and onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared here, so for the rest of this instance a LOAD ends as
	 * CANCELLED_LOADING and an EXPAND stops before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared across instances: set by setCurrentPlaylist and by the loaded and expanded
	 * broadcasts, and read as the source for EXPAND and the target for SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Every action and broadcast string here is this prefix followed by action. or broadcast. and
	 * a name, for example the prefix plus action.LOAD; the extras use a different prefix and do
	 * not start with it.
	 */
	public static String getActionPrefix() {
		return GROUP + '.';
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses the loader field, so the loader is marked cancelled only when the status
		// is not SAVING, which lets a running save finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isStarted() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// A started or running expander is cancelled whatever the status.
		if (this.expander != null) {
			if (this.expander.isStarted() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before any check, so isLoadingOrExpanding reports true for
				// the whole job, including a null or empty filename that at once becomes
				// ERROR_LOADING.
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME");
				// the maximum age of the cached playlist in absolute milliseconds. Pass 0 for unconditional loading.
				final long maxAgeMilliseconds = intent.getLongExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND, ERROR_LOADING or
				// CANCELLED_LOADING) and returns null for every outcome except FRESH.
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation wins over a loaded result: a CANCEL that arrives after loading
				// finished still turns the job into an error broadcast with CANCELLED_LOADING.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// This broadcast also makes the playlist the current one, which EXPAND and
					// SAVE depend on; the status stays FRESH.
					this.broadcastPlaylistLoaded(playlist, filename);
					return;
				}
				// The broadcast carries the status that loadPlaylist left, so receivers can tell
				// STALE from NOT_FOUND or ERROR_LOADING.
				this.broadcastPlaylistNotLoaded(filename);
				return;
			}
			
			if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.EXPAND".equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a later change to the shared static field cannot swap
				// the source during this job.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Kept so the cancel and error broadcasts after expanding can still name the
				// source playlist.
				final String playlistId = sourcePlaylist.id;
				// get the absolute id of the string array resource to load
				final int filesResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILES_RES_ID", 0);
				// get the absolute id of the string array resource to load
				final int titlesResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TITLES_RES_ID", 0);
				// get the absolute id of the string array resource to load
				final int descResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				// get the absolute id of the string array resource to load
				final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// the filename of the playlist to save after expanding
				final String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME");
				// should the expanded playlist be saved?
				final boolean shouldSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist playlist = null;
				// A CANCEL received earlier in this instance stops the job before any resources
				// are read.
				if (this.cancelled) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					// start expanding
					if (sourcePlaylist != null) {
						// Without resources the playlist stays null and the job ends as
						// ERROR_EXPANDING.
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander is stored in the field before expanding, so a CANCEL on
							// the main thread can reach it while expand runs.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							// load the playlists resources
							final String[] resFiles = resources.getStringArray(filesResId);
							final String[] resTitles = resources.getStringArray(titlesResId);
							final String[] resDescs = resources.getStringArray(descResId);
							final String[] resTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist takes the source playlist's descriptive
							// fields, while the four resource arrays are handed to expand.
							this.expander.description = sourcePlaylist.description;
							this.expander.imageUrl = sourcePlaylist.imageUrl;
							this.expander.creator = sourcePlaylist.creator;
							this.expander.infoUrl = sourcePlaylist.infoUrl;
							this.expander.name = sourcePlaylist.name;
							playlist = this.expander.expand(resFiles, resTitles, resDescs, resTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel during expansion discards whatever
				// playlist was built.
				if (this.expander != null && this.expander.isCancelled()) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// Status becomes EXPANDED and the audio service is told before the broadcast,
					// which also makes the expanded playlist the current one for later SAVE
					// intents.
					this.updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					this.broadcastPlaylistExpanded(playlist);
					// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING. An empty filename turns saving off, but a null filename with
					// the save flag set still calls savePlaylist, which reports ERROR_SAVING.
					if (shouldSave) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				return;
			}
			
			if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.SAVE".equals(action)) {
				this.updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at this moment; if there is none,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
				return;
			}
			
			if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
	                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels a started or
				// running expander and, unless saving, the loader.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other outcome sets
	 * a status and returns null. The loader goes into the field before load starts, so a CANCEL
	 * can mark it while it reads.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		try {
			// get the current system time to be able to compare to the playlist timestamp.
			final long currentTime = System.currentTimeMillis();
			// load the playlist.
			this.loader.load(this, filename);
			// The loader's own state picks the status here, and the age test is skipped.
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				// Loading has been cancelled or interrupted. Stop
				// loading here.
				this.updateStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Get the playlist timestamp.
			final long cacheAge = currentTime - this.loader.timestamp;
			// test whether there is a valid expiration interval (!= 0) and, if so, whether the playlist is older than that interval.
			if (maxAgeMilliseconds > 0 && (cacheAge < 0 || cacheAge > maxAgeMilliseconds)) {
				// With the one-day limit of 86,400,000 ms, a timestamp 100,000 ms old gives a
				// cacheAge of 100,000 and passes, while one 90,000,000 ms old is stale; a
				// timestamp in the future gives a negative age and is also stale.
				this.updateStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is built from the loader only after the age test passes, and the audio
			// service is told before onHandleIntent broadcasts it.
			playlist = this.loader.getPlaylist(this);
			this.updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (final FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			this.updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			this.updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a new
	 * loader wraps the playlist and writes it; success broadcasts the filename, and an IOException
	 * falls through to the same error path as bad input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.updateStatus(PlaylistStatus.SAVING);
		// The save loader takes over the loader field, which onDestroy leaves alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			this.updateStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Every status change goes both to the in-memory field and to preferences, so static readers
	 * in other components see it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are enum names written by
	 * saveStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the job continues and a
	 * reader right after sees it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Besides broadcasting, this is where a loaded playlist becomes the shared current playlist; a
	 * null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sent when LOAD ends without a playlist and without cancellation, for example after a stale
	 * cache or a missing file.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS", this.status.name());
		intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A single error broadcast serves loading, expanding and saving; receivers tell them apart by
	 * the STATUS extra, and the filename or playlist id is added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also replaces the current playlist with the expanded one, so later SAVE intents write the
	 * expanded version.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which bypasses the age check, whereas a LOAD
	 * intent without this extra uses the one-day default.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		final Intent load = new Intent("com.ixlerel.dev2092.app92505.Audioplayer_1578415109_048adf41f8_f9d26ca59f.PlaylistManager.action.LOAD", null, appContext, Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.class);
		load.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.ixlerel.dev2092.app92505.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * Lets other code set the playlist that EXPAND reads and SAVE writes, without running LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1578415109_048adf41f8_f9d26ca59f_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work without
	 * a running service and report the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
