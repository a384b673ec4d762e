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
 * Runs operations related to playlists on a separate thread. Handles the
 * following actions:
 * <ul>
 * <li>{@link #ACTION_LOAD} to load a {@link Playlist} from a file.</li>
 * <li>{@link #ACTION_EXPAND} to expand the previously loaded playlist.</li>
 * <li>{@link #ACTION_SAVE} to save the loaded playlist to a file.</li>
 * <li>{@link #ACTION_CANCEL} to cancel an on-going playlist operation.</li>
 * </ul>
 * As an <code>IntentService</code>, it runs on a background thread and only one
 * load, save, or expand operation can be performed at a time.
 *
 * On load, it sends one of the following local broadcasts:
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_LOADED}: indicates a playlist has been loaded
 * successfully. Broadcast includes {@link #EXTRA_PLAYLIST_ID} with the ID of
 * the loaded playlist and {@link #EXTRA_FILENAME} with the source file
 * location.</li>
 * <li>{@link #ACTION_PLAYLIST_NOT_LOADED}: indicates a playlist could not be
 * loaded. Broadcast includes {@link #EXTRA_STATUS} and
 * {@link #EXTRA_FILENAME}.</li>
 * <li>{@link #ACTION_ERROR}: indicates an error occurred. Broadcast includes
 * {@link #EXTRA_STATUS} with the status of the playlist.</li>
 * </ul>
 *
 * On save, it sends one of the following local broadcasts:
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_SAVED}: indicates that the playlist had been
 * saved to a file. Broadcast includes {@link #EXTRA_FILENAME}.</li>
 * <li>{@link #ACTION_ERROR}: indicates an error occurred. Broadcast includes
 * {@link #EXTRA_STATUS} with the status of the playlist.</li>
 * </ul>
 *
 * On expand, it sends one of the following local broadcasts:
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_EXPANDED}: indicates the playlist had been
 * expanded. Broadcast includes {@link #EXTRA_PLAYLIST_ID} with the ID of the
 * expanded playlist.</li>
 * <li>{@link #ACTION_ERROR}: indicates an error occurred. Broadcast includes
 * {@link #EXTRA_STATUS} with the status of the playlist.</li>
 * </ul>
 */
public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * broadcastError and the not-loaded broadcast send whatever value it holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance and the static accessors can read
	 * it without one.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an {@link Intent} to load a playlist from disk.
	 *
	 * @param context
	 *            the context within which will execute the service.
	 * @param filename
	 *            the filename to load from.
	 */
	static Intent createLoadIntent(final Context context,
            final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check. Without this extra, onHandleIntent would apply
		// the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file given by the <code>filename</code> string.
	 *
	 * @param filename
	 *            filename to load.
	 * @param maxAgeMillisecs
	 *            maximum number of milliseconds old that the file can be. If 0
	 *            or negative, the age is not checked. (unit: millisecond)
	 * @return the loaded {@link Playlist} object, or null if it cannot be
	 *         loaded for any reason.
	 */
	private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the file's age counts from when the request
				// began, not when reading finished.
				long estimatedEndTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancel returns null without setting a status, so the caller decides what to
				// report from the loader's own state; a failure sets ERROR_LOADING.
				if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Age is the start time minus the file timestamp. Example: start 10,000 and
				// timestamp 4,000 give an age of 6,000 ms.
				estimatedEndTime -= playlistFile.timestamp;
				if (maxAgeMillisecs > 0L) {
					// A negative age means the timestamp is later than the start time. Such a file
					// is treated as stale, just like one older than the limit.
					if ((estimatedEndTime < 0)
							|| (estimatedEndTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status of the playlist service.
	 *
	 * @param context
	 *            a context within which this service will run.
	 * @return the current playlist status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		// Status lives in preferences so the static queries can read it without a service
		// instance.
		final SharedPreferences preferences = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if ((preferences != null)
				&& preferences.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a current
			// PlaylistStatus constant name.
			returnVal = PlaylistStatus.valueOf(preferences
					.getString(PREFERENCE_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return returnVal;
	}

	/**
	 * Returns the prefix used for playlist manager intent actions and
	 * broadcast actions.
	 *
	 * @return the default prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Informs the playlist manager that a new playlist was loaded.
	 * @param p
	 *            the newly loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist p) {
		Audio472455_PlaylistManager.loadedPlaylist = p;
	}

	/**
	 * Saves current playlist to the given filename.
	 *
	 * @param playlist
	 *            The playlist to save to file.
	 * @param filename
	 *            the filename to save to.
	 */
	private void savePlaylist(final Playlist playlist,
            final String filename) {
		boolean isError = false;
		// A null playlist or a null or empty filename skips the write and reports ERROR_SAVING. A
		// null filename is left out of the error broadcast.
		if ((playlist == null) || (filename == null)
				|| "".equals(filename)) {
			isError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					isError = true;
				}
			}
		}
		if (isError) {
			// The status must be set before broadcastError, which copies the current status into
			// EXTRA_STATUS.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Creates a playlist manager instance with a default service name.
	 */
	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Sets this service status to the provided value.
	 *
	 * @param status
	 *            the status to change to.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first, so any broadcast built later on this thread carries the new
		// value. commit() writes synchronously, so getStatus sees it once this returns.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error status.
	 *
	 * @param filename
	 *            optional name of the file that caused an error. Can be null
	 *            if not applicable.
	 * @param playlistId
	 *            ID of playlist that caused the error. Can be null if not
	 *            applicable.
	 */
	private void broadcastError(final String filename,
            final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first; this sends whatever status is current.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the last loaded playlist.
	 *
	 * @return the loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Whether expanding operation is in progress.
	 *
	 * @return {@code true} if expanding is in progress.
	 */
	static boolean isExpanding (final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * Whether a load or expand operation is in progress.
     *
     * @return {@code true} if loading or expansion is in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Whether a save or an expand operation is in progress.
	 *
	 * @return {@code true} if saving or expansion is in progress.
	 */
	static boolean isSavingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from onHandleIntent depend on this field. onCreate always runs before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not cancelled, so destroying the service does
		// not cut the write short. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.isRunning()) || (playlistFile.isPending())) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Executes the given intent on a background thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is
				// already true for this request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// The cancellation checks come before the playlist check, so a load that was
					// cancelled reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((playlistFile != null)
							&& (playlistFile.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast intent is handed off, so
							// getLoadedPlaylist already returns it.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once, so a setLoadedPlaylist call during expansion
				// does not change the source midway.
				final Playlist source = loadedPlaylist;
				if (source != null) {
					String[] files = null, titles = null, descriptions = null, types = null;
					final String playlistId = source.id;
					// Missing resource IDs default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// Check the intent extras
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is true and the filename is not empty. A
					// null filename still passes this check and then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean needToSave = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)
							&& (!"".equals(filename));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
	                    final Resources resources = this.getResources();
	                    if (resources != null) {
	                        // This replaces any earlier expander, so a cancel from onStartCommand
	                        // reaches the current one.
	                        expander = new Playlist.PlaylistExpander(source.id,
	                                source.title);
	                        if (expander != null) {
	                            files = resources.getStringArray(filesResId);
	                            titles = resources.getStringArray(titlesResId);
	                            descriptions = resources
	                                    .getStringArray(descriptionsResId);
	                            types = resources.getStringArray(trackTypesResId);
	                            // The expanded playlist keeps the source's album metadata.
	                            expander.artist = source.artist;
	                            expander.album = source.album;
	                            expander.genre = source.genre;
	                            expander.image = source.image;
	                            playlist = expander.addTracks(files, titles, descriptions,
	                                    types).build();
	                        }
	                    }
	                }

					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before its ID is
							// broadcast.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (needToSave) {
							// The save runs after the expanded broadcast. If it fails,
							// ERROR_SAVING overwrites the EXPANDED status.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its inputs, so isSavingOrExpanding
				// reports true even for a request that will fail.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles a cancel request immediately, before it is queued, then passes
	 * the <code>Intent</code> on to the service queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while the queue is handled on the worker
				// thread. Setting the flag here reaches an operation that is already running
				// instead of waiting in the queue.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again if they
				// are still active.
				super.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Prefixes for actions, broadcasts and extra fields.
	 */

	/**
	 * Prefix of intent actions and broadcast actions.
	 */
	private static final String PACKAGE_PREFIX = "com.sampleapps.guccimaneofflinealbums.Audio472455.PlaylistManager.";

	/**
	 * Prefix of extra fields.
	 */
	private static final String EXTRA_PREFIX = "com.sampleapps.guccimaneofflinealbums.PlaylistManager.extra.";

	/**
	 * Name of the shared preferences file holding the service status.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_FILE = "com.sampleapps.guccimaneofflinealbums.Audio472455.PlaylistManager";

	/**
	 * Preference key of the service status.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/*
	 * Broadcasts that notify about events related to a playlist.
	 */

	/**
	 * Broadcast action for playlist loaded. Includes
	 * {@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_FILENAME} extra fields.
	 */
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action for playlist saved. Includes
	 * {@link #EXTRA_FILENAME} extra field.
	 */
	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action for playlist expansion. Includes
	 * {@link #EXTRA_PLAYLIST_ID} extra field.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action for playlist NOT loaded. Includes
	 * {@link #EXTRA_FILENAME} extra field, and {@link #EXTRA_STATUS}.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * General broadcast action to indicate an error. Includes the
	 * {@link #EXTRA_STATUS} extra field.
	 */
	private static final String ACTION_ERROR = PACKAGE_PREFIX
			+ "broadcast.ERROR";

	/*
	 * Intent actions for this service.
	 */

	/**
	 * Intent action to load the playlist from a file.
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX
			+ "action.LOAD";

	/**
	 * Intent action to save current playlist to a file.
	 */
	private static final String ACTION_SAVE = PACKAGE_PREFIX
			+ "action.SAVE";

	/**
	 * Intent action to expand a playlist
	 */
	private static final String ACTION_EXPAND = PACKAGE_PREFIX
			+ "action.EXPAND";

	/**
	 * Intent action to cancel any pending operations such as loading,
	 * expanding, saving.
	 */
	private static final String ACTION_CANCEL = PACKAGE_PREFIX
			+ "action.CANCEL";

	/*
	 * Extra fields for service commands.
	 */

	/**
	 * Filename of playlist to load or save.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";

	/**
	 * Maximum age (in milliseconds) of playlist file to load.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Playlist status (uses {@link PlaylistStatus} names).
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	/**
	 * ID of the playlist concerned.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	/**
	 * Resource ID for <code>files</code> resource.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	/**
	 * Resource ID for <code>titles</code> resource.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	/**
	 * Resource ID for <code>descriptions</code> resource.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID for <code>trackTypes</code> resource.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * The <code>extra</code> field to indicate whether the playlist should be
	 * saved after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Maximum file age used when LOAD is requested without a maximum age:
	 * one day (24 hours) in milliseconds.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
