/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, announcing each outcome through local broadcasts and recording a PlaylistStatus in
 * shared preferences, so other components can poll it with the static readStatus, isLoading,
 * isExpanding and isSaving. The static currentPlaylist holds the result of the last successful
 * load or expansion, and EXPAND and SAVE both act on it, so a load or setCurrentPlaylist must come
 * first. CANCEL is handled in onStartCommand on the main thread, setting flags that the worker
 * checks after a load or an expansion finishes.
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

import com.draderen.guccimaneofflinealbums.Playlist.PlaylistExpander;
import com.draderen.guccimaneofflinealbums.Playlist.PlaylistLoader;
import com.draderen.guccimaneofflinealbums.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The expander and loader are replaced by each expand, load or save, and are volatile because
     * onStartCommand and onDestroy cancel them from the main thread.
     */
    private volatile PlaylistExpander playlistExpander;

    private volatile PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the status that setStatus also persists; error and not-loaded broadcasts
     * report this field, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives a single service instance and is what EXPAND and SAVE operate on.
     */
    private static Playlist currentPlaylist = null;

    public Audio471013_PlaylistManager()
    {
        super("Audio471013_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, unlike an intent lacking
     * the extra, which defaults to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure, with the status already set to NOT_FOUND, ERROR_LOADING or
     * STALE; on success it sets FRESH and calls AudioService.onPlaylistLoaded before returning the
     * playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        playlistLoader = new PlaylistLoader();
        if (playlistLoader==null)
        {
            return null;
        }
        try
        {
            // The time is taken before loading, so the age is measured from when the request
            // began. Example: a playlist saved 1,000 ms before startTime with a one-day limit
            // passes; one stamped after startTime gives a negative age and is STALE.
            long startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancel returns null without changing the status, which stays LOADING; a failure
            // sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
            {
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A positive maximum age rejects playlists saved too long ago or in the future
            long age = startTime-playlistLoader.timestamp;
            if (maxAgeMillisecs>0L && (age<0L || age>maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The playlist is only taken from the loader after the cancel, failure and age checks
            // pass.
            Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // give NOT_FOUND its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null &&  sharedPreferences.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Every action and broadcast name used by this service starts with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING at once; success broadcasts
     * PLAYLIST_SAVED with the filename, and an IOException falls through to the same error report
     * as bad input.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader==null)
        {
            return;
        }
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preference write, and commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null)
        {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra is read from the status field, so each caller calls setStatus first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast on the worker thread has a
        // manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless the status is SAVING, so a loader
        // used for a save is left alone; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before the filename is checked, so pollers see the request as
            // started even if it fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day; createLoadIntent passes 0, which disables
            // the age check.
            long maxAgeMillisecs = intent.getLongExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading whatever its result, and replaces any status
            // loadPlaylist set with CANCELLED_LOADING.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null)
            {
                // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            else
            {
                if (playlist!=null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is set before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
        }
        else
        {
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getCurrentPlaylist();
                if (source==null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is missing, so the caller must
                    // supply all four for getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String targetFilename = intent.getStringExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME");
                    // An empty target filename disables saving; a null one passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source!=null)
                    {
                        Resources resources = getResources();
                        if (resources!=null)
                        {
                            playlistExpander = new  PlaylistExpander(source.id, source.name);
                            if (playlistExpander!=null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Title, description, subtitle and image are copied from the
                                // source because the expander's constructor only takes the id and
                                // name.
                                playlistExpander.title = source.title;
                                playlistExpander.description = source.description;
                                playlistExpander.subtitle = source.subtitle;
                                playlistExpander.image = source.image;

                                // The four string arrays are passed to addTracks in the same order
                                // as the resource ids above.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during expansion is seen here, after build returns,
                    // and discards the result.
                    if (playlistExpander != null &&
                        playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist!=null)
                    {
                        // Success order: EXPANDED status, AudioService notified, currentPlaylist
                        // replaced, PLAYLIST_EXPANDED broadcast, then the optional save, which
                        // moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist!=null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, targetFilename);
                        }

                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
            }
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here before savePlaylist validates its arguments; invalid input
                // then replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled; the intent is then passed to super and queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!=null)
        {
            String action = intent.getAction();
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
