/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread. Cancel requests are caught on the main thread in onStartCommand, where they only set
 * flags. Each step records its progress through setStatus, which persists the status to
 * SharedPreferences so readStatus and the is... helpers can query it, and each step ends with a
 * local broadcast. The static currentPlaylist is the shared state: a load sets it, an expand
 * requires it and replaces it with the expanded playlist, and a save writes it out, so EXPAND and
 * SAVE need a prior load or setCurrentPlaylist call.
 */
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
 * Loads, expands and saves playlists on the service's worker thread and keeps the current
 * playlist in memory.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Namespace for intent actions, broadcasts and the status preferences.
     */
    private static final String PACKAGE_PREFIX = "com.example.guccimaneofflinealbums.Audio472457.PlaylistManager.";

    /**
     * Used both as the SharedPreferences file name holding the status and as the base of the
     * action and broadcast names, so readStatus and setStatus must agree on it.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    /**
     * Extras for the intent actions.
     */
    private static final String PACKAGE_NAME = "com.example.guccimaneofflinealbums";
    /**
     * Built from PACKAGE_NAME rather than PACKAGE_PREFIX, so extras live in a different namespace
     * from the actions and broadcasts; EXTRA_FILENAME, for instance, ends in
     * ".PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to DEFAULT_MAX_AGE_MSEC.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Resource ids of string arrays read by doExpand; an absent extra yields 0, which is passed to
     * getStringArray as is.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; the file is then written right
     * after the expansion broadcast.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * By default, a saved playlist older than 24 hours is stale.
     */
    static final long DEFAULT_MAX_AGE_MSEC = 24 * 60 * 60 * 1000l;
    
    /**
     * Status key, intent actions and broadcast actions
     */
    private static final String STATUS = "STATUS";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    /**
     * Sent when a load ends without a playlist and without a cancel, carrying the status name and
     * the filename.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Reference to current playlist object
     */
    private static Playlist currentPlaylist;
    
    /**
     * Static, so the playlist outlives each service instance and is visible to any caller in the
     * process; it is written on the worker thread without locking.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472457_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    
    /**
     * Extra carrying the playlist id in broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    
    // Kept so that a running load, save or expansion can be cancelled
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 disables the staleness check, so a saved playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String packageName = getPackagePrefix();
        
        // Reads the file setStatus writes, so it works from any component whether or not the
        // service is running, and reflects the last value written, even by an earlier run.
        SharedPreferences prefs = context.getSharedPreferences(packageName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String storedName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(storedName);
        }
        return result;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    public Audio472457_PlaylistManager() {
        super(Audio472457_PlaylistManager.class.getSimpleName());
        
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent is handled, so every broadcast path
        // can use it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the single worker thread, so intents are handled in arrival order and never
        // overlap; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                // Load a previously expanded playlist from a file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSEC);
                
                // A null or empty filename fails before any loader is created; for null, the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel that arrives mid-load wins even over a
                // non-null result; a cancelled expander kept from an earlier expansion also
                // counts.
                if (cancelled || loader != null && loader.isCancelled() || expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    onLoadPlaylistComplete(filename, loaded);
                } else {
                    // status is set by loadPlaylist if the cause is known
                    Intent not_loaded = new Intent();
                    not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    not_loaded.putExtra(EXTRA_STATUS, status.name());
                    not_loaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(not_loaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand a loaded playlist into a playable form
                final Playlist current = currentPlaylist;
                // The static playlist was copied into a local first, so a concurrent
                // setCurrentPlaylist cannot change which playlist this expansion uses.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = current.id;
                
                Playlist expanded = null;
                final int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename makes !"".equals(null) true, so a save can be requested
                // with no name; savePlaylist then sets ERROR_SAVING and broadcasts an error.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else {
                    expanded = doExpand(current, filesArrayID, titlesArrayID, descArrayID, typesArrayID);
                }
                
                // Only the expander's own state is checked here, so a cancel during doExpand
                // yields CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expanded != null) {
                    onExpandComplete(current, expanded, save, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Save an expanded playlist to a file
                final Playlist plist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Writes whatever currentPlaylist held when this intent began; a null playlist or
                // filename is reported by savePlaylist as ERROR_SAVING.
                savePlaylist(plist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // no-op
            }
        }
    }
    
    // Turn cancel requests into part of the onStartCommand workflow
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread as soon as the intent
        // arrives instead of queuing behind the running task; the CANCEL intent is still passed on
        // and later reaches onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Cancel running tasks on shutdown, except a save in progress
    @Override
    public void onDestroy() {
        // A loader working on a save is left alone so a file being written is not cut off; loads
        // still running or pending are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Status is already FRESH from loadPlaylist; currentPlaylist is replaced before the broadcast
     * so receivers calling getCurrentPlaylist see the loaded playlist.
     */
    private void onLoadPlaylistComplete(String filename, Playlist loaded) {
        // Broadcast the result and set the current playlist to what we loaded
        if (loaded != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = loaded;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void onExpandComplete(Playlist previous, Playlist expanded, boolean save, final String filename) {
        // EXPANDED is recorded even when a save follows; savePlaylist then moves the status to
        // SAVING and on to SAVED or ERROR_SAVING, so one EXPAND can send both an expanded and a
        // saved broadcast.
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService receives the expanded playlist, before currentPlaylist points at it.
        AudioService.onPlaylistExpanded(expanded);
        
        // Broadcast the result and set the current playlist to what we expanded
        if (expanded != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            
            broadcastManager.sendBroadcast(intent);
        }
        
        if (save) {
            savePlaylist(expanded, filename);
        }
    }
    
    /**
     * @param filename the file to load the playlist from
     * @param maxAgeMSec the maximum age of a playlist before it is considered stale
     * @return the loaded playlist, or null if it is stale, missing or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSec) {
        Playlist result = null;
        
        // Stored in the field before loading so onStartCommand or onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        try {
            // Note the current time before loading the file
            long before = System.currentTimeMillis();
            long lastModifiedTime = 0l;
            
            loader.load(this, filename);
            lastModifiedTime = loader.timestamp;
            // Returns null, leaving the status as LOADING after a cancel or setting ERROR_LOADING
            // after a failure. onHandleIntent then reports the cancel or sends the not-loaded
            // broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            // Example: with the default 86,400,000 ms limit, a file stamped 3,600,000 ms before
            // the start gives that age and is fresh, while a timestamp after the start gives a
            // negative age and is stale.
            long age = before - lastModifiedTime;
            
            if (maxAgeMSec > 0l && (age < 0l || age > maxAgeMSec)) {
                // It is considered either too old or (occasionally) in the future
                setStatus(PlaylistStatus.STALE);
            } else {
                // The playlist is only built once the file has passed the age check; AudioService
                // is told on the worker thread before the load broadcast goes out.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    private Playlist doExpand(final Playlist playlist, final int filesArrayID, final int titlesArrayID,
            final int descArrayID, final int typesArrayID) {
        
        Playlist expanded = null;
        Resources res = getResources();
        if (playlist == null || res == null) {
            return null;
        }
        
        // Held in the field so a cancel can reach it while addTracks and build run; the new
        // playlist keeps the id, title, description, image, artist and genre of the one it
        // expands.
        expander = new Playlist.PlaylistExpander(playlist.id,
                playlist.title);
        if (expander != null) {
            String[] files = res.getStringArray(filesArrayID);
            String[] titles = res.getStringArray(titlesArrayID);
            String[] descriptions = res.getStringArray(descArrayID);
            String[] trackTypes = res.getStringArray(typesArrayID);
            expander.description = playlist.description;
            expander.image = playlist.image;
            expander.artist = playlist.artist;
            expander.genre = playlist.genre;
            
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return expanded;
    }
    
    private void savePlaylist(final Playlist plist, final String filename) {
        if (plist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set again because onExpandComplete calls this with the status at EXPANDED; it also makes
        // onDestroy leave the save's loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(plist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        String packageName = getPackagePrefix();
        
        SharedPreferences prefs = getSharedPreferences(packageName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status field's current name, so setStatus must run before this, as every caller
     * here does.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
}
