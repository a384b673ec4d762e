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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is also written to shared
 * preferences, so the static queries below work without a service instance.
 */
public class Audio472459_PlaylistManager extends IntentService {
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	private static final String PREF_FILE =
		"com.draderen.guccimaneofflinealbums.Audio472459.PlaylistManager";
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.draderen.guccimaneofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// One day in milliseconds.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Static so the loaded playlist outlives each service instance, since an IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;	// The currently loaded Playlist.
	/**
	 * These four are volatile because the worker thread writes them while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	public Audio472459_PlaylistManager() {
		super(Audio472459_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
										 null,
										 context,
										 Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Specifying 0 as the maximum age tells PlaylistManager to ignore the
		// playlist's age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the load was cancelled, failed, stale, missing or unreadable. A cancelled
	 * load sets no status here, so the status stays LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so that the time spent loading does not count toward the
				// playlist's age.
				final long startTime = System.currentTimeMillis();
				// This can potentially take a long time to return.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the one-day default of 86,400,000 ms, a playlist stamped 90,000,000 ms
					// before startTime is STALE. A timestamp after startTime gives a negative age
					// and is also STALE.
					final long playlistAge =
						startTime - loader.timestamp;
					// A maximum age <= 0 means don't check the playlist's age.
					// Also need to make sure that the playlist's age is >= 0 so that
					// we don't load (impossible) playlists that were created in the future.
					if ((maxAgeMilliseconds <= 0) ||
						((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds))
					) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // try loading
		}

		return playlist;
	} // loadPlaylist

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf() throws IllegalArgumentException
	 * for a stored name that is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = DEFAULT_STATUS;
		final SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_KEY_STATUS)) {
				final String statusString =
					sharedPrefs.getString(PREF_KEY_STATUS, DEFAULT_STATUS.name());
				playlistStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return playlistStatus;
	} // readStatus

	public static String getActionPrefix() {
		return "com.draderen.guccimaneofflinealbums.Audio472459.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an ERROR broadcast,
	 * the same as an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
					// Returning here keeps a successful save from falling through to the error
					// status below.
					return;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				} // try saving
			}
		}
		// If we've made it past the return in the if block above, the file
		// couldn't be saved.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist

	/**
	 * commit() writes synchronously, so a readStatus() call made right after this sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs =
			getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEdit =
				sharedPrefs.edit();
			if (sharedPrefsEdit != null) {
				sharedPrefsEdit.putString(PREF_KEY_STATUS, status.name());
				sharedPrefsEdit.commit();
			}	// if editor acquired
		}	// if shared preferences acquired
	}	// setStatus

	/**
	 * Sends the current status, so callers must set the failure status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, because an expansion reads the
	 * playlist and may then save it.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	// Initialization
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be ready before any intent arrives, since every branch of onHandleIntent()
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Destruction
	@Override
	public void onDestroy() {
		// Cancel a load that is still in progress, unless the playlist is being saved.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel an expansion that is still in progress.
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Handles the LOAD, EXPAND and SAVE requests on the worker thread.
	@Override
	protected void onHandleIntent(final Intent handledIntent) {
		if (handledIntent != null) {
			final String action = handledIntent.getAction();

			// --------------------------------------------------------- LOAD
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoading() reports true during the potentially slow load.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					handledIntent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1 day in milliseconds.
				final long maxAgeMilliseconds =
					handledIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											   DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips the loader and reports ERROR_LOADING.
				if ((filename != null) && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename,
														   maxAgeMilliseconds);
					// A CANCEL that arrives during the load discards the result here, even if the
					// file was read.
					if (cancelled == false &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Create a PLAYLIST_LOADED broadcast for the Activity to use.
							if (playlist != null) {
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when the load succeeded and was
								// not cancelled.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME,
																filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}	// if the playlist loaded successfully
						} else {
							// Tell the receivers which playlist hasn't loaded.
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This status is NOT_FOUND, STALE or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
															 status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
															 filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}	// if playlist loaded
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}	// if loading was cancelled
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}	// if filename is not valid
			}	// if this was a LOAD
			// --------------------------------------------------------- LOAD

			// -------------------------------------------------------- EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a concurrent setCurrentPlaylist() cannot swap the
				// playlist mid-expansion.
				final Playlist playlistInProgress = currentPlaylist;
				if (playlistInProgress != null) {
					final String playlistId = playlistInProgress.id;
					final Playlist expandedPlaylist;
					// All four array ids must be supplied. A missing extra reads as 0, and
					// getStringArray() cannot resolve 0.
					final int filesArrayResId = handledIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = handledIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = handledIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = handledIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = handledIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so shouldSave can be true with a null
					// filename. savePlaylist() then reports ERROR_SAVING.
					final boolean shouldSave = (!("".equals(filename)) &&
												handledIntent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before building the expander, so no resources are read after a
					// CANCEL.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistInProgress.id);
						return;
					} else if (playlistInProgress != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(playlistInProgress.id,
															playlistInProgress.name);
							if (expander != null) {
								// Carry the playlist's settings over to the expander.
								expander.shuffle = playlistInProgress.shuffle;
								expander.trackIndex = playlistInProgress.trackIndex;
								expander.repeat = playlistInProgress.repeat;
								expander.trackPosition = playlistInProgress.trackPosition;
								final String[] files = resources.getStringArray(filesArrayResId),
											   titles = resources.getStringArray(titlesArrayResId),
											   descriptions = resources.getStringArray(descriptionsArrayResId),
											   trackTypes = resources.getStringArray(trackTypesArrayResId);
								expandedPlaylist =
									expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					if ((expander != null) && expander.isCancelled()) {
						// Replace the EXPANDING status so it doesn't linger after
						// the expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Create a PLAYLIST_EXPANDED broadcast for the Activity to
							// use.
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// expansion.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}	// if the playlist expanded successfully.
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (shouldSave) {
							// savePlaylist() will perform all the necessary error
							// recovery if filename is null.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expanding failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	// if/else success/failure
				}
				// No playlist has been loaded that could be expanded.
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	// if/else the current playlist is not null.
			}	// if this was an EXPAND intent
			// -------------------------------------------------------- EXPAND

			// -------------------------------------------------------- SAVE
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current. If nothing has been loaded, the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = handledIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} // if the action was to save the playlist
			// -------------------------------------------------------- SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}	// if the intent is valid
	}	// onHandleIntent

	/**
	 * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect while
	 * the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		} // if this was a CANCEL intent
		// The super call queues the intent for onHandleIntent(); a queued CANCEL does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
} // class
