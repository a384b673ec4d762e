/*
 * Writes one in-memory cache map to its private file in the background and reports the outcome by
 * local broadcast. The map must already be registered with AudioCacheService under the FILENAME
 * extra, and the same name is used for the file.
 */
package com.draderen.guccimaneofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME to that private file and
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification, id 1 on the audio_cache channel, lets the service keep
        // working while the app is in the background; onDestroy removes it.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // A name with no registered map is reported as ERROR, and no file is opened or
        // overwritten.
        if (map == null) {
            result = "ERROR";
        } else {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.example.guccimaneofflinealbums.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra into the reply lets a receiver match it to its request, for
        // example by FILENAME.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
