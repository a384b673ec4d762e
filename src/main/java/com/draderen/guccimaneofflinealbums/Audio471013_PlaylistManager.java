package com.draderen.guccimaneofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.guccimaneofflinealbums.Playlist.PlaylistExpander;
import com.draderen.guccimaneofflinealbums.Playlist.PlaylistLoader;
import com.draderen.guccimaneofflinealbums.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * persisting status and reporting through local broadcasts.
 */
public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
     * hence volatile. Once set, the shown code never clears it for this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistExpander playlistExpander;

    private volatile PlaylistLoader playlistLoader;

    private volatile PlaylistStatus status;

    /**
     * Shared across instances; LOAD and EXPAND replace it and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;

    public Audio471013_PlaylistManager()
    {
        super("Audio471013_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        playlistLoader = new PlaylistLoader();
        if (playlistLoader==null)
        {
            return null;
        }
        try
        {
            long l1 = System.currentTimeMillis();
            playlistLoader.load(this, s);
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
            long l2 = l1-playlistLoader.timestamp;
            if (l>0L && (l2<0L || l2>l))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The age check comes first, so a stale playlist is never loaded or passed to
            // AudioService.
            Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextwrapper.getSharedPreferences("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager", 0);
        if (sharedPreferences != null &&  sharedPreferences.contains("STATUS"))
        {
            // Without a stored value the result is UNKNOWN.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; the filename
     * extra is left out when it is null.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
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
            playlistLoader.save(this, s);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", s);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Stored with a synchronous commit so the static readers (isLoading, isSaving and isExpanding)
     * see it from other components.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager", 0);
        if (sharedPreferences == null)
        {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
            editor.putString("STATUS", playliststatus.name());
            editor.commit();
        }
    }

    /**
     * Sends the current status field, so setStatus must run before this call.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads only the persisted status, so no running service instance is needed.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not marked cancelled when the service is destroyed.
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
            setStatus(PlaylistStatus.LOADING);
            String s = intent.getStringExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME");
            // Used only when the extra is absent; createLoadIntent always supplies 0.
            long l = intent.getLongExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (s == null || "".equals(s))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
            Playlist playlist = loadPlaylist(s, l);
            // A cancel takes precedence over the load result and is reported as an ERROR broadcast
            // rather than NOT_LOADED.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s, null);
                return;
            }
            if (playlist == null)
            {
                // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent intent1 = new Intent();
                intent1.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                intent1.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent1);
                return;
            }
            else
            {
                if (playlist!=null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");

                    // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME", s);
                    intent1.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                return;
            }
        }
        else
        {
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by LOAD or setCurrentPlaylist.
                Playlist playlist2 = getCurrentPlaylist();
                if (playlist2==null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    String s3 = playlist2.id;
                    int i = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s4 = intent.getStringExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME");
                    // An absent filename passes this check, and savePlaylist then fails with
                    // ERROR_SAVING.
                    boolean flag = !"".equals(s4) && intent.getBooleanExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2!=null)
                    {
                        Resources resources = getResources();
                        if (resources!=null)
                        {
                            playlistExpander = new  PlaylistExpander(playlist2.id, playlist2.name);
                            if (playlistExpander!=null)
                            {
                                String as[] = resources.getStringArray(i);
                                String as2[] = resources.getStringArray(j);
                                String as3[] = resources.getStringArray(k);
                                String as4[] = resources.getStringArray(i1);

                                playlistExpander.title = playlist2.title;
                                playlistExpander.description = playlist2.description;
                                playlistExpander.subtitle = playlist2.subtitle;
                                playlistExpander.image = playlist2.image;

                                expandedPlaylist = playlistExpander.addTracks(as, as2, as3, as4).build();
                            }
                        }
                    }
                    if (playlistExpander != null &&
                        playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s3);
                        return;
                    }
                    if (expandedPlaylist!=null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist!=null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so the expanded playlist becomes the
                            // current one.
                            currentPlaylist = expandedPlaylist;
                            intent1.putExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        if (flag)
                        {
                            savePlaylist(expandedPlaylist, s4);
                        }

                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s3);
                    }
                    return;
                }
            }
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.draderen.guccimaneofflinealbums.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancel is already handled in onStartCommand, so there is nothing to do when the
            // intent reaches the worker.
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
     * waiting behind a running load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent!=null)
        {
            String s = intent.getAction();
            if ("com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(s))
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
        return super.onStartCommand(intent, i, j);
    }
}
