/*
 * Downloads one URL per queued intent to a file, reporting each stage by local broadcast:
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the request's extras.
 * onHandleIntent runs on the IntentService worker thread and calls downloadToFile, which holds a
 * Wi-Fi lock around UrlDownloader.download and passes it a ProgressCallback. Cancel intents are
 * handled on the main thread in onStartCommand, and onDestroy also stops the download. Both set
 * the shared cancelled flag and the callback's stopped flag, which reportProgress hands back to
 * the downloader.
 */
package com.draderen.guccimaneofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, before any intent is handled, and used for every broadcast, including those
     * from ProgressCallback.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download and read from the main thread, so a cancel can reach the download
     * in progress.
     */
    ProgressCallback progressCallback;
    /**
     * cancelled, fromUri and timestamp are written on the worker thread and read on the main
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null on null inputs or an IOException (after an ERROR
     * broadcast); an existing file is returned untouched when overwrite is false.
     */
    private File downloadToFile(String fromUri, String toPath, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // For a directory target the name comes from the URL, e.g. toPath "/music" and URI
        // ".../track.mp3" give "/music/track.mp3".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // Counted as success, so the caller still broadcasts DOWNLOADED without any network
        // access.
        if (!overwrite && file.exists()) {
            return file;
        }
        // Keeps Wi-Fi awake during the transfer; with reference counting off, a single release
        // frees it however often it was acquired.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is only logged and the download goes ahead
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Broadcasts report the final absolute path, including any name guessed from the URL.
            toPath = file.getAbsolutePath();
            Intent startIntent = new Intent();
            startIntent.setAction("com.example.guccimaneofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                // The request extras are copied first, so the FROM_URI and TO_PATH values set next
                // overwrite any copies under the same keys.
                startIntent.putExtras(requestIntent.getExtras());
            }
            startIntent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", fromUri)
                    .putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", toPath);
            this.localBroadcastManager.sendBroadcast(startIntent);
            // The callback is stored in the field so that onStartCommand or onDestroy can set its
            // stopped flag from the main thread.
            this.progressCallback = new ProgressCallback(fromUri, new Intent(requestIntent));
            // Blocks until the transfer ends; a failure arrives as the IOException handled below.
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressCallback);
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // The isHeld check keeps this from releasing a second time after the success path has
            // already released the lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent receivedIntent = new Intent();
        receivedIntent.setAction("com.example.guccimaneofflinealbums.FileDownloader.broadcast.CANCELLED");
        receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            receivedIntent.putExtras(requestIntent.getExtras());
        }
        receivedIntent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", fromUri);
        this.localBroadcastManager.sendBroadcast(receivedIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent receivedIntent = new Intent();
        receivedIntent.setAction("com.example.guccimaneofflinealbums.FileDownloader.broadcast.ERROR");
        receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            receivedIntent.putExtras(requestIntent.getExtras());
        }
        receivedIntent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", fromUri).putExtra("com.example.guccimaneofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(receivedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        if (this.progressCallback != null) {
            this.progressCallback.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");
        // 0 means the request has no timestamp; the cancel check below treats 0 as matching
        // anything.
        this.timestamp = intent.getLongExtra("com.example.guccimaneofflinealbums.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.guccimaneofflinealbums.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing overwrite extra means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.example.guccimaneofflinealbums.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File localFile = downloadToFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a stopped download reports CANCELLED even
        // when a file object came back; a null file without cancellation has already broadcast
        // ERROR.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (localFile != null) {
            toPath = localFile.getAbsolutePath();
            Intent receivedIntent = new Intent();
            receivedIntent.setAction("com.example.guccimaneofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                receivedIntent.putExtras(intent.getExtras());
            }
            receivedIntent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", this.fromUri);
            receivedIntent.putExtra("com.example.guccimaneofflinealbums.extra.TO_PATH", toPath);
            this.localBroadcastManager.sendBroadcast(receivedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.guccimaneofflinealbums.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.example.guccimaneofflinealbums.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.guccimaneofflinealbums.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running and an empty one matches nothing;
                // otherwise it must equal the current fromUri and pass the timestamp check. E.g.
                // with a running download stamped 1000, a cancel stamped 900 is ignored, while
                // 1000, 1200 or 0 is accepted.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestampOk)) {
                    this.cancelled = true;
                    if (this.progressCallback != null) {
                        this.progressCallback.stopped = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stops the service after the current intent is finished.
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays download progress as broadcasts and carries the stop flag back to UrlDownloader.
     */
    private final class ProgressCallback implements UrlDownloader.ProgressListener {
        volatile boolean stopped;
        private long totalBytes;
        private String uri;
        private Intent requestIntent;

        ProgressCallback(String uri, Intent requestIntent) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 524,288
            // bytes and so 2,097,152, and an unknown total of 0 gives 2 MiB.
            int bufferSize = (int) (this.totalBytes * 0.05d);
            return Math.max(bufferSize, 1048576 * 2);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // After a stop, no more progress is broadcast; returning true tells the downloader to
            // stop.
            if (!this.stopped) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.guccimaneofflinealbums.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra("com.example.guccimaneofflinealbums.extra.FROM_URI", this.uri).putExtra("com.example.guccimaneofflinealbums.extra.PROGRESS_BYTES", progressBytes).putExtra("com.example.guccimaneofflinealbums.extra.TOTAL_BYTES", this.totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return this.stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, so early PROGRESS broadcasts report a total of
            // 0.
            this.totalBytes = totalBytes;
        }
    }
}
