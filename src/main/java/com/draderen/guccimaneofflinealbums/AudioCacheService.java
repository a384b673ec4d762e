/*
 * Keeps the active map of audio download states, starts downloads and deletions, and has helper
 * services load and save that map, for callers that bind to it or send it start intents. Work goes
 * out to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their
 * results come back to four local broadcast receivers registered in onCreate, which update the map
 * and re-broadcast under AudioCache action names. The active map lives in cacheMap and is named by
 * currentFilename, while other maps are parked in a static registry keyed by filename. A count of
 * active downloads keeps the service in the foreground with one progress notification, and when
 * the count falls to zero any unsaved changes are saved. Loads and saves are tracked by filename
 * so that repeated requests for the same file are dropped while one is running.
 */
package com.draderen.guccimaneofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Built once by getNotificationBuilder and reused, so each progress update rewrites the same
	 * notification rather than building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads this instance started that have not yet had a DOWNLOADED, CANCELLED or
	 * ERROR result; it is never left below zero.
	 */
	private int activeDownloads;

	/**
	 * Shared by every instance because it is static; stays null until the first registerCacheMap
	 * call with a non-empty name creates it as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Names of the load and the save now running, or "" or null when none is. loadFile and
	 * startSaver ignore a request for the name already stored, and the matching result broadcast
	 * resets the field to "".
	 */
	private String loadingFilename, savingFilename;
	private String currentFilename = "";
	/**
	 * A file whose load waits for the running save to end; the saver receiver passes it to
	 * loadFile after SAVED, CANCELLED or ERROR and then resets it to "".
	 */
	private String pendingFilename = "";

	/**
	 * Keys with a download in flight. The set is made on first use and set back to null once it
	 * empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;

	/**
	 * Millisecond timestamps compared by hasUnsavedChanges. lastChangeTime is set on each status
	 * change and after each load, and lastSaveTime is taken from the SAVED broadcast.
	 */
	private long lastSaveTime, lastChangeTime;


	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Given to each map this service takes over; a delete started by the map is reported as a
	 * DELETED broadcast, or as an ERROR broadcast naming the path if it failed.
	 */
	private AudioCacheMap.DeleteListener deleteListener
			= new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String key, String path, boolean ok)
		{
			if(ok)
				broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(
						R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * Created with the instance, before onCreate runs; onCreate keeps this map unless it is null
	 * or AudioCacheMap.EMPTY, and then attaches statusListener to it.
	 */
	AudioCacheMap cacheMap
			= new AudioCacheMap(deleteListener);

	/**
	 * Told of each status change after the STATUS_CHANGE broadcast has gone out; nothing happens
	 * when it is null.
	 */
	private AudioCacheController.StatusListener callback;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is stored under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps != null)
			{
				return cacheMaps.get(filename);
			}
		}

		return null;
	}


	/**
	 * A null map removes the entry for the name, so the same call both registers and unregisters.
	 * Null or empty names are ignored, and the registry is created only when a name is usable.
	 */
	public static void registerCacheMap(String filename,
								   AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			Map<String, AudioCacheMap> cm = cacheMaps;

			if(cm != null)
			{
				if(cacheMap != null)
				{
					cm.put(filename, cacheMap);
				}
				else cm.remove(filename);
			}
		}
	}

	/**
	 * Both setters do nothing while no map is active (before onCreate's map exists or after
	 * onDestroy).
	 */
	@Override
	public final void setState(String key, CacheItem.CacheItemState s)
	{
		if(this.cacheMap != null)
		{
			this.cacheMap.setState(key, s);
		}
	}

	@Override
	public final void setProgress(String key, int percent)
	{

		if(this.cacheMap != null)
		{
			this.cacheMap.setProgress(key, percent);
		}
	}

	/**
	 * Returns true when the key was cached, whether a delete task started, the file was already
	 * gone, or the stored path was empty. Returns false for an empty key, no map, no network, or a
	 * key that is not cached. The outcome of the actual delete comes later through the callback.
	 */
	@Override
	public final boolean deleteCache(String key)
	{
		if(this.cacheMap != null && key != null && key.length() > 0)
		{
			if(NetworkChecker.isAvailable())
			{
				if(this.cacheMap.isCached(key))
				{
					final String path
							= this.cacheMap.getPath(key);

					if(path != null && path.length() > 0)
					{
						if(new File(path).exists())
						{
							// Deletion runs asynchronously. The map entry is changed only after
							// the delete succeeds, so a failed delete leaves the item marked
							// cached and sends an error naming the path.
							new FileDeleteTask(
									new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean ok)
										{
											if(ok)
											{
												cacheMap.setCached(key, false);
												cacheMap.setState(key,
														CacheItem.CacheItemState.READY);

												// broadcast delete
												broadcastDeleted(key, path);
											}
											else // error
											{
												// broadcast error
												broadcastErrorMessage(
														key, getString(
																R.string.unable_to_delete_file,
																path));
											}
										}
									}).execute(path);
							
							return true;
						}
						else
						{
							// The file is already missing, so the entry is reset right away; no
							// DELETED broadcast is sent in this case.
							cacheMap.setCached(key, false);
							cacheMap.setState(key,
									CacheItem.CacheItemState.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true if the key is already pending, is already cached with its file present (unless
	 * overwrite is set), or a download was started. Returns false for an empty key, no map, or no
	 * network. Example: a key that is cached and whose file exists, with overwrite false, is set
	 * to READY and reported as ALREADY_IN_CACHE without downloading.
	 */
	@Override
	public final boolean enqueueDownload(String key,
								   boolean overwrite, boolean autoplay,
								   PendingIntent autoplayIntent)
	{
		if(isPending(key))
			return true;

		if(cacheMap != null && key != null && key.length() > 0)
		{
			// A cached entry whose file has vanished falls through to a fresh download into a
			// newly created filename.
			if (!overwrite && cacheMap.isCached(key))
			{
				final String path = this.cacheMap.getPath(key);

				File file = new File(path);

				if(file.exists())
				{
					cacheMap.setState(key, CacheItem.CacheItemState.READY);

					// broadcast the fact that it's already downloaded
					Intent intent = new Intent();
					intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
							+"broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", key);
					intent.putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent);

					return true;
				}
			}

			if(NetworkChecker.isAvailable())
			{
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

				// Each started download raises the count. Every terminal broadcast lowers it, clamps
				// it at 0, and at 0 saves and leaves the foreground.
				activeDownloads++;
				// Every enqueue calls startForeground with the same notification id, so one
				// notification stays up however many downloads run at once.
				startForeground(R.id.audio_download_notification, notification);

				cacheMap.setState(key,
						CacheItem.CacheItemState.QUEUED);

				final File directory
						= new File(cacheMap.getDirectory());

				// The return value is ignored; an existing directory makes mkdirs return false,
				// and that case is expected.
				directory.mkdirs();


				// setFilename must run before getPath(key) below, so the downloader is handed the
				// new path and not a stale one.
				final String path = cacheMap.createFilename(key);

				cacheMap.setFilename(key, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", key);

				intent.putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.example.guccimaneofflinealbums.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY", autoplay);
				// The active map's name travels with the download. FileDownloaderReceiver compares
				// it with currentFilename to tell whether the result belongs to the map still
				// active or to one that was switched away.
				intent.putExtra("com.example.guccimaneofflinealbums.extra.AUDIO_CACHE_FILENAME", this.currentFilename);


				intent.putExtra("com.example.guccimaneofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());

				if(autoplayIntent != null)
				{
					intent.putExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY_INTENT",
							autoplayIntent);
				}

				intent.putExtra("com.example.guccimaneofflinealbums.extra.OVERWRITE", false);

				// Sent as the list of MIME types that this download does not accept.
				ArrayList<String> unacceptable
						= new ArrayList<>();

				unacceptable.add("text/html");

				intent.putStringArrayListExtra("com.example.guccimaneofflinealbums.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable);

				startService(intent);

				// Marked pending only after the service start, so a later enqueue for the same key
				// returns true at the top instead of starting a second download.
				addPendingDownload(key);

				return true;
			}
		}

		return false;
	}

	/**
	 * Sends a cancel only while the item is QUEUED or DOWNLOADING; any other state, or no map,
	 * does nothing. The CANCELLED broadcast from the downloader then updates the state and the
	 * count.
	 */
	@Override
	public final void cancelDownload(String key)
	{
		if(this.cacheMap != null && key != null && key.length() > 0)
		{
			CacheItem.CacheItemState state
					= cacheMap.getState(key);

			if(state == CacheItem.CacheItemState.QUEUED
					|| state == CacheItem.CacheItemState.DOWNLOADING)
			{
				Intent intent
						= new Intent("com.example.guccimaneofflinealbums.FileDownloader.action.CANCEL",
						null, getApplicationContext(),
						FileDownloader.class);

				intent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", key);
				intent.putExtra("com.example.guccimaneofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());

				intent.putExtra("com.example.guccimaneofflinealbums.extra.AUDIO_CACHE_FILENAME",
						this.currentFilename);

				startService(intent);
			}
		}
	}

	/**
	 * Same as enqueueDownload with no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public final boolean download(String key)
	{
		return enqueueDownload(key, false, false, null);
	}

	/**
	 * Returns "" while no map is active; otherwise it returns whatever the map holds for the key.
	 */
	@Override
	public final String getCachePath(String key)
	{
		if(this.cacheMap != null)
		{
			return this.cacheMap.getPath(key);
		}

		return "";
	}

	@Override
	public final boolean isCached(String key)
	{
		if(this.cacheMap != null)
		{
			return this.cacheMap.isCached(key);
		}

		return false;
	}

	/**
	 * Falls back to CacheItem.empty() so callers get an item even while no map is active.
	 */
	@Override
	public final CacheItem getCacheItem(String key)
	{
		if(this.cacheMap != null)
		{
			return this.cacheMap.getItem(key);
		}

		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key)
	{
		if(this.cacheMap != null)
			return this.cacheMap.contains(key);

		return false;
	}

	@Override
	public final void setSaved(String key, boolean saved)
	{
		if(this.cacheMap != null)
		{
			this.cacheMap.setCached(key, saved);
		}
	}

	/**
	 * The filename must not be null, because length() is called on it. When a map and a non-empty
	 * current name exist, the old map is registered and a save is started before switching without
	 * merging. Otherwise merge is true, so entries gathered before any file was set carry over
	 * into the new map.
	 */
	@Override
	public final void setCurrentFile(String filename)
	{
		if(filename.length() > 0)
		{
			// just keep the current one if it's the same
			if(this.cacheMap != null)
			{
				if(filename.equals(this.currentFilename))
					return;

				if(this.currentFilename != null)
				{
					if(this.currentFilename.length() > 0)
					{
						// make sure we can find this later
						registerCacheMap(currentFilename, this.cacheMap);

						// start saving it in the background
						saveCache(currentFilename);

						switchCurrent(filename, false);
						return;
					}
				}
			}

			switchCurrent(filename, true);
		}
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE, so that its contents are
	 * folded into the active map. Names recorded as not found, and the current file, are skipped.
	 */
	@Override
	public final void loadAndMerge(String filename)
	{
		if(filename.length() > 0)
		{
			boolean notFound = false;

			if(filename.length() > 0)
			{
				// Same preferences file and "notfound_" key prefix that markNotFound writes.
				SharedPreferences p
						= getSharedPreferences("AudioCacheService", MODE_PRIVATE);

				if(p != null)
				{
					notFound
							= p.getBoolean("notfound_" + filename, false);
				}
			}

			if(!notFound)
			{
				if(!filename.equals(currentFilename))
				{
					Intent intent = new Intent(this,
							AudioCacheLoader.class);
					intent.putExtra("com.example.guccimaneofflinealbums.extra.FILENAME", filename);
					intent.putExtra("com.example.guccimaneofflinealbums.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}


	/**
	 * Records that a cache file is missing or has already been merged away, so loadAndMerge will
	 * not ask for it again. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences p
					= context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);

			if(p != null)
			{
				SharedPreferences.Editor e = p.edit();

				if(e != null)
				{
					e.putBoolean("notfound_" + filename, true);
					e.apply();
				}
			}
		}
	}

	/**
	 * Saves the active map under the given name, which need not be currentFilename; setCurrentFile
	 * uses this to save the old map under its old name.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Makes filename's map active. With no registered map, it starts an empty map (or keeps the
	 * current one when merging), registers it and loads the file. A registered map takes over both
	 * listeners, and when merging it receives the previous map's entries first.
	 */
	private void switchCurrent(String filename,
							   boolean merge)
	{
		AudioCacheMap cacheMap
				= AudioCacheService.getCacheMap(filename);

		if(cacheMap == null)
		{
			// No registered map: start empty, or from the map built so far when merging, and load
			// asynchronously. The loaded contents arrive with the LOADED broadcast, which calls back
			// here with merge=true.
			if(!merge || this.cacheMap == null)
				this.cacheMap = new AudioCacheMap(deleteListener);
			this.cacheMap.statusListener = statusListener;

			registerCacheMap(filename, this.cacheMap);

			loadFile(filename);
		}
		else
		{
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;

			// The merge goes into the registered map, and that map then replaces the active one;
			// merging a map into itself is skipped.
			if(merge && this.cacheMap != null)
			{
				if(cacheMap != this.cacheMap)
					cacheMap.merge(this.cacheMap);
			}

			this.cacheMap = cacheMap;
		}

		// Set last, so the loader receiver's currentFilename check matches once the LOADED
		// broadcast for this file arrives.
		this.currentFilename = filename;
	}

	/**
	 * Drops the request when this name is already loading. Any deferred load of the same name is
	 * cleared so it is not started twice.
	 */
	final void loadFile(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(!filename.equals(loadingFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.guccimaneofflinealbums.extra.FILENAME", filename);
				loadingFilename = filename;

				startService(intent);

				if(filename.equals(pendingFilename))
				{
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * A strict comparison, so equal times count as saved. Example: a change at 1000 and a save
	 * started at 1200 give false; a later change at 1300 gives true.
	 */
	private boolean hasUnsavedChanges()
	{
		return (this.lastChangeTime > this.lastSaveTime);
	}


	/**
	 * Every status change from the active map comes through here and stamps lastChangeTime, so the
	 * next saveIfChanged will write the map.
	 */
	private AudioCacheController.StatusListener statusListener
			= new AudioCacheController.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemState state)
		{
			lastChangeTime
					= System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
					+"broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.guccimaneofflinealbums.extra.STATUS", state.name());
			intent.putExtra("com.example.guccimaneofflinealbums.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (callback != null)
			{
				callback.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * The channel id matches the channel that onCreate creates on API 26 and above; the title,
	 * icon and ongoing flag are set once, and callers change only the text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Puts the map in the static registry under the name before starting the saver, and ignores a
	 * request for a name that is already being saved. ContextCompat starts it as a foreground
	 * service on API 26 and above.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0
				&& cacheMap != null)
		{
			if(!filename.equals(savingFilename))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, cacheMap);

				intent.putExtra("com.example.guccimaneofflinealbums.extra.FILENAME", filename);
				intent.putExtra("com.example.guccimaneofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
				savingFilename = filename;

				ContextCompat.startForegroundService(
						this, intent);
			}
		}
	}

	/**
	 * Starts a save of the active map under currentFilename only if something changed after the
	 * last completed save began.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this same service instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * Handles loader results. A LOADED with MERGE_AND_DELETE folds the active entries into the
	 * loaded map, adopts that map and deletes the source file. A plain LOADED for the current file
	 * switches to it with merging. The other results are acted on only for the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				if(filename != null)
				{
					if(filename.length() > 0)
					{
						boolean mergeAndDelete
								= intent.getBooleanExtra("com.example.guccimaneofflinealbums"
										+".extra.MERGE_AND_DELETE", false);

						if(mergeAndDelete)
						{
							boolean ok = false;

							if(filename.length() > 0)
							{
								if(!filename.equals(currentFilename))
								{
									// The loaded map is expected in the registry under its own
									// name; if it is absent nothing changes and no LOADED
									// broadcast is sent.
									AudioCacheMap cacheMap
											= AudioCacheService.getCacheMap(filename);

									if(cacheMap != null)
									{
										cacheMap.deleteListener
												= deleteListener;

										cacheMap.statusListener = statusListener;

										if(cacheMap != AudioCacheService.this.cacheMap)
										{
											if(AudioCacheService.this.cacheMap != null)
											{
												cacheMap.merge(
														AudioCacheService.this.cacheMap);
											}
										}

										AudioCacheService.this.cacheMap = cacheMap;

										// The adopted map now answers for currentFilename, and the
										// loaded file's own entry is removed from the registry
										// below, so only the current name refers to the combined
										// map.
										registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);

										// getFileStreamPath resolves the name inside the app's
										// private files directory; the delete result is ignored.
										File file = getFileStreamPath(filename);
										final String path = file.getAbsolutePath();

										if(file.exists())
										{
											new FileDeleteTask(
													new FileDeleteTask.DeleteCallback()
													{
														@Override
														public final void onDeleted(boolean ok)
														{

														}
													})
													.execute(path);
										}

										// The merged file is recorded as not found, so later
										// loadAndMerge calls will not try to fold it in again.
										markNotFound(AudioCacheService.this, filename);

										if(cacheMaps != null)
										{
											cacheMaps.remove(filename);
										}

										ok = true;
									}
								}
							}

							if(ok)
							{
								// The combined map now differs from what is on disk, so the next
								// conditional save writes it.
								lastChangeTime
										= System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
						else if(filename.equals(currentFilename))
						{
							// switchCurrent takes the map the loader registered under this name
							// and merges the entries gathered while loading into it. A plain
							// LOADED for any other name changes nothing.
							switchCurrent(filename, true);

							// just in case, clear out the
							// pending filename flag
							if(filename.equals(pendingFilename))
							{
								pendingFilename = "";
							}

							lastChangeTime
									= System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action))
			{
				// A cancel is reported only for the load this service is tracking; stale or
				// foreign cancels are ignored.
				String filename = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				if(filename != null && filename.equals(
						loadingFilename))
				{
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action))
			{
				String filename
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.example.guccimaneofflinealbums"
						+".extra.MERGE_AND_DELETE", false);

				// A merge source that does not exist is only recorded, and no error is sent, since
				// the active map is unaffected.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(
						loadingFilename))
				{
					broadcastError();

					loadingFilename = "";
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				boolean mergeAndDelete
						= intent.getBooleanExtra("com.example.guccimaneofflinealbums"
						+".extra.MERGE_AND_DELETE", false);

				// Errors while merging another file are not reported; only a failure of the
				// tracked load sends ERROR and frees loadingFilename.
				if(!mergeAndDelete)
				{
					if(filename != null && filename.equals(
							loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
				+"broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
				+"broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that have no key or no
	 * text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
				+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each caller in this class passes the cache key as the first argument, which ends up in the
	 * FILE extra.
	 */
	final void broadcastErrorMessage(String fullPath,
									   String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
				+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.FILE", fullPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
				+"broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", key);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.guccimaneofflinealbums.AudioCache."
				+"broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", key);
		intent.putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles saver results for the file being saved. SAVED, CANCELLED and ERROR each reset
	 * savingFilename and then start any deferred load, so a load that was held back runs only
	 * after the save has finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				if(filename != null && filename.equals(
						savingFilename))
				{
					// Stamped with the time the save started, so changes made while it ran stay unsaved.
					lastSaveTime = intent.getLongExtra("com.example.guccimaneofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());

					// Re-sent under the AudioCache action so that listeners of this service hear
					// about saves without watching the saver.
					Intent i = new Intent();
					i.setAction("com.example.guccimaneofflinealbums.AudioCache."
							+"broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.guccimaneofflinealbums.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);

					savingFilename = "";

					if(pendingFilename != null)
					{
						if(pendingFilename.length() > 0)
						{
							loadFile(pendingFilename);

							pendingFilename = "";
						}
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action))
			{
				String filename
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				if(filename != null && filename.equals(
						savingFilename))
				{
					broadcastCancelled(filename);

					savingFilename = "";

					if(pendingFilename != null)
					{
						if(pendingFilename.length() > 0)
						{
							loadFile(pendingFilename);

							pendingFilename = "";
						}
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast.ERROR"
					.equals(action))
			{
				String filename
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

				if(filename != null && filename.equals(
						savingFilename))
				{
					broadcastError();

					savingFilename = "";

					if(pendingFilename != null)
					{
						if(pendingFilename.length() > 0)
						{
							loadFile(pendingFilename);

							pendingFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * ArraySet keeps one entry per key, so marking a key twice (at enqueue and again at
	 * DOWNLOADING) leaves one entry.
	 */
	private void addPendingDownload(String key)
	{
		if(this.pendingDownloads == null)
		{
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(key);
	}

	/**
	 * False for a null key and when no downloads are pending.
	 */
	final boolean isPending(String key)
	{
		if(this.pendingDownloads != null)
		{
			if(key != null)
			{
				return this.pendingDownloads.contains(key);
			}
		}

		return false;
	}

	/**
	 * Handles AudioCacheUpdater results for downloads whose map was not the active one. A SAVED
	 * result fires autoplay, then either finishes the pending bookkeeping or just broadcasts
	 * DOWNLOADED. CANCELLED and ERROR only clear the pending key and lower the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// broadcast by AudioCacheUpdater
			String action = intent.getAction();

			if("com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast.SAVED"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.KEY");

				if(key != null && key.length() > 0)
				{
					String path
							= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.PATH");

					boolean autoplay = intent
							.getBooleanExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY", false);

					if(autoplay)
					{
						PendingIntent autoplayPendingIntent
								= intent.getParcelableExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY_INTENT");

						if(autoplayPendingIntent != null)
						{
							try
							{
								// A CanceledException means the target can no longer be sent to;
								// autoplay is then skipped without error.
								autoplayPendingIntent.send();
							}
							catch(PendingIntent.CanceledException ex)
							{
							}
						}
					}


					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// send done broadcast
						broadcastDownloaded(key, path);

						// Example: with two downloads active, the first result leaves 1; the
						// second brings it to 0, starts a save if anything changed and removes the
						// foreground notification.
						activeDownloads--;

						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
						// The return keeps the DOWNLOADED broadcast below from being sent a second
						// time.
						return;
					}


					// send done broadcast
					broadcastDownloaded(key, path);
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.KEY");

				if(key != null && key.length() > 0)
				{
					// Only keys still pending here lower the count, so a result for a download
					// this instance never tracked leaves it alone.
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast.ERROR"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.KEY");

				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. Ones for the active map, or for keys it contains, update
	 * that map; a DOWNLOADED from a download started under another cache file is also forwarded to
	 * AudioCacheUpdater so that file's map records it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ResultOfMethodCallIgnored")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String sourceAudioCacheFilename
					= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.AUDIO_CACHE_FILENAME");

			// Example: a download is started while "a" is current, then the user switches to "b";
			// its broadcasts carry "a", so this is false and only keys found in b's map update it
			// here.
			boolean sourceIsCurrent = (sourceAudioCacheFilename != null
					&& sourceAudioCacheFilename.equals(currentFilename));

			if("com.example.guccimaneofflinealbums.FileDownloader.broadcast.DOWNLOADED"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					// cacheMap must be non-null here; it is set from onCreate and stays set until
					// onDestroy, which unregisters this receiver first.
					if(sourceIsCurrent || cacheMap.contains(key))
					{
						String path
								= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.TO_PATH");

						cacheMap.setCached(key, true);

						cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);

						boolean autoplay = intent
								.getBooleanExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY", false);

						if(autoplay)
						{
							PendingIntent autoplayPendingIntent
									= intent.getParcelableExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY_INTENT");

							if(autoplayPendingIntent != null)
							{
								try
								{
									autoplayPendingIntent.send();
								}
								catch(PendingIntent.CanceledException ex)
								{
								}
							}
						}


						// A download from the active map was counted by enqueueDownload in this
						// instance. One from another file counts only if it is pending here, so a
						// download started elsewhere does not lower the count.
						boolean countedHere = true;

						if(!sourceIsCurrent)
						{
							countedHere = isPending(key);
						}


						// The key is removed from pending whether or not it was counted, so a
						// later enqueue starts afresh.
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// send done broadcast
						broadcastDownloaded(key, path);


						if(countedHere)
						{
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Runs even when the active map did not know the key. All of the downloader's
					// extras, including the autoplay ones, are copied, and then the file, key and
					// path are set; the updater's SAVED reply is handled by
					// AudioCacheUpdaterReceiver.
					if(!sourceIsCurrent)
					{
						String path
								= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.TO_PATH");

						if(sourceAudioCacheFilename != null
								&& sourceAudioCacheFilename.length() > 0)
						{
							if(key != null && key.length() > 0)
							{
								if(path != null && path.length() > 0)
								{
									Intent i = new Intent(
											"com.example.guccimaneofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);

									if(intent != null)
									{
										i.putExtras(intent.getExtras());
									}

									i.putExtra("com.example.guccimaneofflinealbums.extra.AUDIO_CACHE_FILENAME",
											sourceAudioCacheFilename);

									i.putExtra("com.example.guccimaneofflinealbums.extra.KEY", key);
									i.putExtra("com.example.guccimaneofflinealbums.extra.PATH", path);

									ContextCompat.startForegroundService(
											AudioCacheService.this, i);
								}
							}
						}
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.FileDownloader.broadcast.DOWNLOADING"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(sourceIsCurrent || cacheMap.contains(key))
					{
						String path
								= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.TO_PATH");

						cacheMap.setState(key,
								CacheItem.CacheItemState.DOWNLOADING);

						// Marks the key pending even if it was not enqueued here, so later enqueue
						// calls for it return true instead of starting another download.
						addPendingDownload(key);

						Intent i = new Intent();
						i.setAction("com.example.guccimaneofflinealbums.AudioCache."
								+"broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", key);
						i.putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", path);

						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.FileDownloader.broadcast.PROGRESS"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(sourceIsCurrent || cacheMap.contains(key))
					{
						long bytes
								= intent.getLongExtra("com.example.guccimaneofflinealbums.extra.PROGRESS_BYTES", 0);

						long total
								= intent.getLongExtra("com.example.guccimaneofflinealbums.extra.TOTAL_BYTES", 0);

						String filename = "";

						String p = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.TO_PATH");

						if(p != null)
						{
							// Takes the text after the last '/', or else after the last '\\', or
							// else the whole path. Example: "dir/track.mp3" shows as "track.mp3".
							int index
									= p.lastIndexOf('/');

							if(index < 0)
							{
								index = p.lastIndexOf('\\');
							}

							if(index >= 0)
							{
								filename = p.substring(index + 1);
							}
							else filename = p;
						}

						// Byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap
						// around.
						Notification notification
								= getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) total, (int) bytes, false)
								.build();

						notificationManager.notify(
								R.id.audio_download_notification,
								notification);
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.FileDownloader.broadcast.CANCELLED"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(sourceIsCurrent || cacheMap.contains(key))
					{
						cacheMap.setState(key, CacheItem.CacheItemState.CANCELLED);


						// Same counting rule as for DOWNLOADED, but here the key leaves pending
						// only when it was counted.
						boolean countedHere = true;

						if(!sourceIsCurrent)
						{
							countedHere = isPending(key);
						}

						if(countedHere)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);

								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.example.guccimaneofflinealbums.FileDownloader.broadcast.ERROR"
					.equals(action))
			{
				String key
						= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

				if(key != null && key.length() > 0)
				{
					if(sourceIsCurrent || cacheMap.contains(key))
					{
						cacheMap.setState(key, CacheItem.CacheItemState.ERROR);

						String message
								= intent.getStringExtra(
								"com.example.guccimaneofflinealbums.extra.ERROR_MESSAGE");

						// A non-empty downloader message is passed on together with the key;
						// without one, the generic ERROR with an empty FILE extra is sent.
						if(message != null && message.length() > 0)
						{
							Intent mine = new Intent();
							mine.setAction(
									"com.example.guccimaneofflinealbums.AudioCache."
											+"broadcast.ERROR");

							mine.addCategory(Intent.CATEGORY_DEFAULT);
							mine.putExtra("com.example.guccimaneofflinealbums.extra.ERROR_MESSAGE",
									message);
							mine.putExtra("com.example.guccimaneofflinealbums.extra.FILE", key);

							localBroadcastManager.sendBroadcast(
									mine);
						}
						else broadcastError();


						// Counted exactly as in the CANCELLED branch, so each counted download
						// lowers activeDownloads once.
						boolean countedHere = true;

						if(!sourceIsCurrent)
						{
							countedHere = isPending(key);
						}

						if(countedHere)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);

								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the static values that helpers read (the network checker's context and the audio
	 * directory under files/audio). It then creates the notification channel on API 26 and above,
	 * makes sure a map is active with the status listener attached, and registers the four
	 * receivers once each.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.context = getApplicationContext();
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();

		notificationManager
				= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only on API 26 and above; this one is low importance, hidden on the lock
		// screen and without badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel
					= new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		if(cacheMap == null
				|| cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}

		cacheMap.statusListener = statusListener;

		if(downloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter(
					"com.example.guccimaneofflinealbums.FileDownloader.broadcast.DOWNLOADED");

			downloadFilter.addAction(
					"com.example.guccimaneofflinealbums.FileDownloader.broadcast.DOWNLOADING");

			downloadFilter.addAction(
					"com.example.guccimaneofflinealbums.FileDownloader.broadcast.PROGRESS");

			downloadFilter.addAction(
					"com.example.guccimaneofflinealbums.FileDownloader.broadcast.CANCELLED");

			downloadFilter.addAction("com.example.guccimaneofflinealbums.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver
					= new FileDownloaderReceiver();

			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						downloaderReceiver,
						downloadFilter);
			}
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						saverReceiver, filter);

				// The load and save markers start empty, so that the first request of each kind is
				// accepted.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.guccimaneofflinealbums.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						loaderReceiver, filter);

				loadingFilename = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter(
					"com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast.SAVED");

			updaterFilter.addAction(
					"com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");

			updaterFilter.addAction(
					"com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast.ERROR");

			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver
					= new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						updaterReceiver,
						updaterFilter);
			}
		}
	}

	/**
	 * The intent and its action must be non-null, since getAction().equals is called unguarded.
	 * Unknown actions, START and SET_ITEM do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.example.guccimaneofflinealbums.AudioCache.action.START"))
		{
			// ignore
		}
		else if(action.equals("com.example.guccimaneofflinealbums.AudioCache.action.SAVE_CACHE"))
		{
			String forcedFilename
					= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

			// An explicit FILENAME extra wins. Example: extra null and current "x" gives "x"; if
			// both are empty, the result is empty or null and startSaver ignores it.
			String filename
					= (forcedFilename == null|| forcedFilename.length() == 0)
					&& (this.currentFilename != null && this.currentFilename.length() > 0)
					? currentFilename
					: forcedFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.example.guccimaneofflinealbums.extra.ONLY_IF_CHANGED",
					false);

			// With ONLY_IF_CHANGED set, the save is skipped when no change came after the last
			// save started.
			if(!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.example.guccimaneofflinealbums.AudioCache.action.LOAD_CACHE"))
		{
			String filename
					= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");

			// Same fallback as SAVE_CACHE; loadFile ignores a name that is still empty.
			if(filename == null|| filename.length() == 0)
			{
				if(this.currentFilename != null
						&& this.currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}

			loadFile(filename);
		}
		else if(action.equals("com.example.guccimaneofflinealbums.AudioCache.action.SET_ITEM"))
		{
			// ignore
		}
		else if(action.equals("com.example.guccimaneofflinealbums.AudioCache.action.DOWNLOAD"))
		{
			String key
					= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

			boolean overwrite = intent
					.getBooleanExtra("com.example.guccimaneofflinealbums.extra.OVERWRITE", false);

			boolean autoplay = intent
					.getBooleanExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY", false);

			PendingIntent autoplayPendingIntent
					= intent.getParcelableExtra("com.example.guccimaneofflinealbums.extra.AUTOPLAY_INTENT");

			enqueueDownload(key, overwrite,
					autoplay, autoplayPendingIntent);
		}
		else if(action.equals("com.example.guccimaneofflinealbums.AudioCache.action.DELETE"))
		{
			String key
					= intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");

			this.deleteCache(key);
		}

		// With START_NOT_STICKY the system does not recreate the service after killing it, so
		// onStartCommand is not called with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Receivers are unregistered first so no result can reach the map after it is dropped. The
	 * conditional save must run before cacheMap is cleared, and its result is no longer received
	 * here.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					downloaderReceiver);

			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					saverReceiver);

			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					loaderReceiver);

			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached so a map still held in the static registry no longer calls back
		// into this destroyed service.
		if(this.cacheMap != null)
		{
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}

		this.cacheMap = null;

		super.onDestroy();
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
}
