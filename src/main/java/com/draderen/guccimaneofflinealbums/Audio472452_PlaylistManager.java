/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread. It reports each
 * outcome with local broadcasts and stores its progress as a PlaylistStatus name in private
 * SharedPreferences, so other components can poll it through the static helpers. Load reads a file
 * through Playlist.PlaylistLoader and keeps a fresh result in the static currentPlaylist. Expand
 * builds a new playlist from currentPlaylist plus string-array resources, and save writes
 * currentPlaylist, so both depend on an earlier load or setCurrentPlaylist call. A cancel intent
 * is handled in onStartCommand on the main thread, so it can flag the loader or expander while
 * another intent is still running.
 */
package com.draderen.guccimaneofflinealbums;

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

public class Audio472452_PlaylistManager  extends IntentService
{
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts also copy its name, so it must be set before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives any single service instance and is shared by the load,
	 * expand and save branches and by setCurrentPlaylist/getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread and read by the worker; nothing here clears it, so it stays true for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save; volatile so a cancel or destroy on the main thread sees the
	 * object the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Action and broadcast names are PREFIX plus a suffix, while extras use EXTRA_PREFIX; senders
	 * and receivers must build the same strings.
	 */
	private static final String PREFIX = "com.example.guccimaneofflinealbums.Audio472452.PlaylistManager.";

	private static final String PREFS_NAME = "com.example.guccimaneofflinealbums.Audio472452.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.example.guccimaneofflinealbums.PlaylistManager.";

	private static final String PLAYLIST_STATUS = "STATUS";
	
	private static final String INTENT_ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	
	private static final String INTENT_ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";

	private static final String INTENT_ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";

	private static final String INTENT_ACTION_CANCEL_PROCESSING_PLAYLIST = PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when there are no preferences or no stored key; otherwise it maps the stored
	 * name back to the enum, which works because only setStatus writes it using name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return retVal;
		}
		if (prefs.contains(PLAYLIST_STATUS)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted;
	 * without the extra, the worker would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retVal = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context, Audio472452_PlaylistManager.class);
		retVal.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		retVal.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return retVal;
	}
	
	static public String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs before the intent is queued, so a cancel takes effect at once instead of waiting behind
	 * the job it is meant to stop; it is still passed on to super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_CANCEL_PROCESSING_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by writing its state directly; the load branch then
					// sees isCancelled and reports CANCELLED_LOADING.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/* don't cancel saving the playlist */
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The expander check also counts: an expander cancelled during an earlier expand
				// on this instance makes the load report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					// Reached only for a fresh playlist; currentPlaylist changes only here, so a
					// failed load leaves the previous playlist in place.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so a concurrent setCurrentPlaylist cannot change the source
				// partway through.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
				Playlist targetPlaylist = null;
				// The four IDs default to 0, and getStringArray throws Resources.NotFoundException
				// for an ID that does not exist, so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
				String targetFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// True only when the flag is set and the name is not empty; a null name still
				// passes, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !(("".equals(targetFileName)) || !intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the source id, title and metadata, then build()
						// produces the new playlist from the source fields plus the four parallel
						// arrays.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.album = sourcePlaylist.album;
							expander.artist = sourcePlaylist.artist;
							expander.genre = sourcePlaylist.genre;
							targetPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while build() was running.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (targetPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					/* set the current playlist in the audio service to be the expanded playlist */ 
					AudioService.onPlaylistExpanded(targetPlaylist);
					if (targetPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later save intent writes the expanded
						// playlist, not the one that was loaded.
						currentPlaylist = targetPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so listeners see EXPANDED first
					// and then either SAVED or an ERROR_SAVING error.
					if (saveAfterExpanding) {
						savePlaylist(targetPlaylist, targetFileName);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, but it is set here first so that even the
				// null-argument error path starts from SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}			
			else if (INTENT_ACTION_CANCEL_PROCESSING_PLAYLIST.equals(action)) {
			}
		}		
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error, setting the
	 * matching status for each except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return retVal;
		}
		long thisInstant = System.currentTimeMillis();
		try {
			loader.load(this, filename);
			// A cancel sets no status here, so it stays as the caller left it; a failure sets
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return retVal;
			}
			// Example: maxAge 86400000 and a timestamp 1000 ms old gives 1000, which is fresh; a
			// timestamp in the future gives a negative age, which is treated as stale.
			long millisecs = thisInstant - loader.timestamp;
			if ((maxAgeMillisecs > 0) && ((millisecs < 0) || (millisecs > maxAgeMillisecs))) {
				/* the playlist is not fresh enough, nothing to return. */
				setStatus(PlaylistStatus.STALE);
				return retVal;
			}
			retVal = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified only for a fresh playlist.
			AudioService.onPlaylistLoaded(retVal);
		}
		catch (FileNotFoundException fno) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retVal;
	}

	/**
	 * Replaces the loader with one that wraps the playlist; onDestroy leaves it alone while status
	 * is SAVING. Every path that does not return after the saved broadcast ends in ERROR_SAVING,
	 * including null or empty arguments.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then uses commit, which writes synchronously, so getStatus on
	 * another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status first; the filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if ((filename != null)) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if ((playlistId != null)) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other code seed the playlist that expand and save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
