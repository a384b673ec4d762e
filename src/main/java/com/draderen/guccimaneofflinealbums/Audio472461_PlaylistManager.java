package com.draderen.guccimaneofflinealbums;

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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand runs
 * on the main thread, so ACTION_CANCEL takes effect at once instead of waiting in the queue.
 */
public class Audio472461_PlaylistManager extends IntentService {

	// Commands (actions) used in Intents sent to this IntentService
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Broadcast action names
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Extra keys
	public static final String EXTRA_STATUS = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preference key
	public static final String PREFERENCE_STATUS = "STATUS";

	// Default value for the maximum age of the playlist being loaded before it is
	// considered to be stale
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	// Helper fields - used to return data
	private static Playlist currentPlaylist; // An in-memory representation of a playlist retrieved from a file

	/**
	 * Assigned in onCreate; every broadcast in this class relies on it being set before
	 * onHandleIntent runs.
	 */
	private LocalBroadcastManager broadcaster;

	// Current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader and expander for this playlist manager service
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio472461_PlaylistManager() {
		super(Audio472461_PlaylistManager.class.getSimpleName());
	}

	// Helper method to create the Intent that can be used to load the current
	// playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Set maxAge to 0 to always load the playlist no matter how old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Attempt to create an in-memory representation (model) of
				// the
				// playlist from the given file
				long now = System.currentTimeMillis();

				// Load the playlist file
				loader.load(this, filename);

				// Loading was cancelled or failed - do nothing
				if (loader.isCancelled() || loader.hasFailed()) {
					// The caller gets null; a cancel leaves the status as it was before this call,
					// a failure sets ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// The age is measured from just before the load started. If the file's timestamp
				// is in the future, the age is negative and counts as stale unless maxAgeMillis <=
				// 0.
				long age = now - loader.timestamp;
				// A maxAgeMillis of 0 or less accepts any age. With the default of 86,400,000 ms,
				// a file modified 2 days earlier (172,800,000 ms) is STALE.
				if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
					// The file is new enough;
					// deserialize it and set the status to FRESH
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// Set the in-memory playlist model object in Audio Service
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// The file is too old
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Gets the current status of playlist operations
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one in setStatus, or readers never see the stored status.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.draderen.guccimaneofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String statusString = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for an unknown name, so renaming a
				// PlaylistStatus constant breaks values saved under the old name.
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	public static String getPrefix() {
		return "com.draderen.guccimaneofflinealbums.Audio472461.PlaylistManager.";
	}

	// Sets the in memory current playlist
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				result = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (result) {
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is persisted so that other components can read it through the static getStatus
	 * helpers; commit() writes synchronously.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the playlist status in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(
				"com.draderen.guccimaneofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCE_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before this method for
		// the broadcast to carry the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	// In-memory model (representation) of the current playlist loaded from a
	// file
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	// Checks if the playlist is currently being loaded
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Checks if the current playlist is being saved
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING also counts as saving, since an expand request may save the result afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager to broadcast status and
		// errors back to the UI
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel running operations before destroying the service
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handle any intent actions defined for this service to perform
			// on the service's worker thread
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				boolean broadcastError = false;

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any one of the service flag, the loader or the expander being cancelled
					// turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast that a playlist has been loaded
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);

								// Provide the ID of the current playlist with
								// the broadcast
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(bcastIntent);
							}
						} else {
							// Broadcast the error
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist is present: NOT_FOUND,
							// STALE or ERROR_LOADING.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError = true;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError = true;
				}

				if (broadcastError) {
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Audio472461_PlaylistManager.currentPlaylist;
				boolean broadcastError = false;
				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// All four resource ids must be supplied. A missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Check if the playlist should be saved after it has been
					// successfully expanded
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);

								expander.description = currentPlaylist.description;
								expander.genre = currentPlaylist.genre;
								expander.artist = currentPlaylist.artist;
								expander.image = currentPlaylist.image;

								playlist = expander.addTracks(files, titles, descriptions,
										trackTypeStrings).build();
							}
						}
					}

					// When no expander was created, the request is not treated as cancelled; a
					// null playlist then leads to ERROR_EXPANDING.
					final boolean expandingCompleted = (
							(expander == null) || !expander.isCancelled());
					if (!expandingCompleted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError = true;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Set the in-memory playlist model object in
						// AudioService
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast that the playlist has been expanded
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success and before the
							// broadcast, so receivers read the expanded version.
							Audio472461_PlaylistManager.currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(bcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError = true;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError = true;
				}

				if (broadcastError) {
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the in-memory playlist; if none has been loaded or expanded yet, the save
				// ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag stays set for the rest of this service instance's life, so later load
				// and expand requests handled by it report cancellation.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which also cancels a running expander.
				stopSelf();
			}
		}

		// The superclass call queues the intent for onHandleIntent. A cancel intent also reaches
		// it but matches no branch there.
		return super.onStartCommand(intent, flags, startId);
	}
}
