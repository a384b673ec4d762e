/*
 * Records one finished download in a cache file, writes the file back and broadcasts the outcome.
 * If AudioCacheService holds a map under that file name, that map is changed in place, so the
 * in-memory cache and its status listener, if set, see the change. Otherwise the map is read from
 * the file, or started empty if there is no file. Only SET_DOWNLOADED requests are handled.
 */
package com.draderen.guccimaneofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download (SET_DOWNLOADED: KEY at PATH) in the cache
 * file AUDIO_CACHE_FILENAME, whether or not that file is the one in use, then broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!"com.example.guccimaneofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in, null);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the download goes into a fresh map, and the
                    // write below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilename(key, intent.getStringExtra("com.example.guccimaneofflinealbums.extra.PATH"));
            map.setCached(key, true);
            // setState notifies only on a change, so an item that is already DOWNLOADED raises no
            // event.
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.guccimaneofflinealbums.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
