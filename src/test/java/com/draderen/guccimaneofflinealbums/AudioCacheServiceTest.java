/*
 * Exercises AudioCacheService through its public calls and start intents, with a
 * LocalBroadcastManager receiver that records each broadcast as "NAME detail" in events so a test
 * can compare whole sequences. Before each test a TestServer starts and
 * AndroidSystem.bindCacheService gives a fresh service; AndroidSystem.run then runs the
 * FileDownloader and AudioCacheService intents it starts, on the test thread and in order. useFile
 * picks the service's current cache file and drops the events of loading it, so each test's
 * assertions begin from an empty list. The download progress broadcast is not recorded as an
 * event; it keeps only the text and numbers of the download notification.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AudioCacheService's jobs, started the way the album screens start them, with the services it
 * starts run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.example.guccimaneofflinealbums.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private TestServer server;
    private AudioCacheService service;
    private String notified;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        service = AndroidSystem.bindCacheService();
        IntentFilter filter = new IntentFilter();
        // One filter holds each broadcast action the tests check, from both AudioCache and
        // FileDownloader.
        for (String b : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + b);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // An IntentFilter matches only if it holds every category of the intent, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so
                // ".../AudioCache.broadcast.STATUS_CHANGE" becomes "STATUS_CHANGE"; the CANCELLED
                // of AudioCache and of FileDownloader both become "CANCELLED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    // Each progress broadcast overwrites notified with the notification's text and
                    // progress, as in "123_track.mp3 3000/3000", so after a download it holds the
                    // last report.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    notified = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                            + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                    return;
                }
                // The detail is the FILENAME extra, the STATUS extra for a status change, or for
                // an error the FILE extra plus the message; with no detail only the name is
                // recorded, and an empty detail gives a name followed by one space.
                String detail = intent.getStringExtra(PREFIX + "extra.FILENAME");
                if (name.equals("STATUS_CHANGE")) {
                    detail = intent.getStringExtra(PREFIX + "extra.STATUS");
                } else if (name.equals("ERROR")) {
                    String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                    detail = intent.getStringExtra(PREFIX + "extra.FILE") + (message == null ? "" : " " + message);
                }
                events.add(detail == null ? name : name + " " + detail);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Running after the switch lets the load of that file finish, so its LOADED and other events
     * are cleared before the test starts.
     */
    private void useFile(String name) {
        service.setCurrentFile(name);
        AndroidSystem.run();
        events.clear();
    }

    /**
     * Writes a one-entry cache map marked cached into an app file, in the form the service reads
     * back.
     */
    private void writeMap(String filename, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(key, path);
        map.setCached(key, true);
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    private AudioCacheMap readMap(String filename) throws Exception {
        try (InputStream in = app.openFileInput(filename)) {
            return AudioCacheMap.read(in, null);
        }
    }

    @Test
    public void downloadsATrackKeepsItAndSavesTheMap() throws Exception {
        useFile("downloads");
        String url = server.url("/track.mp3");
        // Enqueueing returns true and marks the item QUEUED at once, before any service runs.
        assertTrue(service.enqueueDownload(url, false, false, null));
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(url).state);
        AndroidSystem.run();
        assertEquals("audio/*", server.accept);
        assertTrue(service.isCached(url));
        File file = new File(service.getCachePath(url));
        // The file lands in files/audio under a name that ends with "_" and the URL's last path
        // segment.
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        assertTrue(file.getName().endsWith("_track.mp3"));
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(file.toPath()));
        // The last progress notification shows the whole body, progress equal to its maximum.
        assertEquals(file.getName() + " 3000/3000", notified);
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED, SAVED downloads]",
                events.toString());
        assertEquals(file.getPath(), readMap("downloads").getPath(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Enqueueing a URL already cached still returns true, but the run ends with
        // ALREADY_IN_CACHE instead of a download.
        assertTrue(service.enqueueDownload(url, false, false, null));
        AndroidSystem.run();
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network enqueueing refuses at once and returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(server.url("/other.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadEndsInErrorWithItsMessage() {
        useFile("failures");
        // A 404, a page served as text/html, and a port where the connection fails: each must end
        // in ERROR with nothing cached.
        String[] urls = {server.url("/missing"), server.url("/page"), "http://127.0.0.1:1/track.mp3"};
        for (String url : urls) {
            service.download(url);
            AndroidSystem.run();
            assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isCached(url));
        }
        String errors = String.join("\n", events);
        assertTrue(errors, errors.contains("HTTP 404") && errors.contains("text/html") && errors.contains("ERROR "));
        // The ".part" file of each failed attempt has been deleted, so the audio folder is empty.
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    }

    @Test
    public void cancellingARunningDownloadEndsInCancelled() throws Exception {
        useFile("cancels");
        String url = server.url("/slow.mp3");
        service.download(url);
        // Unlike AndroidSystem.run, the downloader is started for real here, so its download runs
        // on the service's own worker thread while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the server has the request, so the cancel lands while the download is
        // running.
        server.requested.await();
        service.cancelDownload(url);
        // The cancel intent goes to the running instance as a second start, which
        // AndroidSystem.handle would skip.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        server.release();
        // The cancel is broadcast at once, and again when the worker has read on to the end of the
        // body and dropped the part file.
        TestSupport.await(() -> Collections.frequency(events, "CANCELLED") == 2);
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheTrack() throws Exception {
        // After a download, deleting removes the file, and the DELETED broadcast comes later, so
        // the test waits for it.
        useFile("deletes");
        String url = server.url("/track.mp3");
        service.download(url);
        AndroidSystem.run();
        File file = new File(service.getCachePath(url));
        assertTrue(service.deleteCache(url));
        TestSupport.await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // A deleted track goes back to READY, not to a missing entry.
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(url).state);

        String gone = server.url("/gone.mp3");
        service.download(gone);
        AndroidSystem.run();
        // The file is removed behind the service's back; a DELETE intent for that URL must still
        // leave it uncached.
        assertTrue(new File(service.getCachePath(gone)).delete());
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", gone), 0, 1);
        assertFalse(service.isCached(gone));
    }

    @Test
    public void cacheFilesAreLoadedMergedSwitchedAndSaved() throws Exception {
        // albumA's file holds a.mp3 as cached; states are set before and after switching to it to
        // see what the load keeps.
        writeMap("albumA", "https://example.com/a.mp3", "/a.mp3");
        service.setState("https://example.com/early.mp3", CacheItem.CacheItemState.QUEUED);
        service.setCurrentFile("albumA");
        service.setState("https://example.com/later.mp3", CacheItem.CacheItemState.QUEUED);
        AndroidSystem.run();
        // After the load, a.mp3 comes from the file and later.mp3, set after the switch, is still
        // there.
        assertTrue(events.contains("LOADED albumA"));
        assertTrue(service.isCached("https://example.com/a.mp3"));
        assertTrue(service.hasItem("https://example.com/later.mp3"));

        events.clear();
        service.setCurrentFile("albumB");
        AndroidSystem.run();
        // Switching to albumB first saves albumA, then reports an ERROR with an empty detail,
        // since no albumB file has been written; albumA's entries leave the service's map.
        assertEquals("[SAVED albumA, ERROR ]", events.toString());
        assertEquals("/a.mp3", readMap("albumA").getPath("https://example.com/a.mp3"));
        assertFalse(service.isCached("https://example.com/a.mp3"));

        events.clear();
        // Right after the switch nothing has changed, so an ONLY_IF_CHANGED save writes nothing
        // and starts no service.
        Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(0, AndroidSystem.run());
        Thread.sleep(5);
        // Marking b.mp3 saved and downloaded is a change, so the same intent now saves albumB.
        service.setSaved("https://example.com/b.mp3", true);
        service.setState("https://example.com/b.mp3", CacheItem.CacheItemState.DOWNLOADED);
        service.onStartCommand(onlyIfChanged, 0, 1);
        AndroidSystem.run();
        assertTrue(events.contains("SAVED albumB"));
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 1);
        AndroidSystem.run();
        assertTrue(events.contains("LOADED albumB"));

        // Merging keeps what is cached already and adds the file's entries, then the merged file
        // is removed off the main thread.
        writeMap("extra", "https://example.com/c.mp3", "/c.mp3");
        service.loadAndMerge("extra");
        AndroidSystem.run();
        assertTrue(service.isCached("https://example.com/c.mp3") && service.isCached("https://example.com/b.mp3"));
        TestSupport.await(() -> !app.getFileStreamPath("extra").exists());
        // A second merge of a new "extra" starts no service.
        writeMap("extra", "https://example.com/d.mp3", "/d.mp3");
        service.loadAndMerge("extra");
        assertEquals(0, AndroidSystem.run());
    }

    @Test
    public void aDownloadThatEndsUnderAnotherCacheFileIsRecordedInItsOwn() throws Exception {
        useFile("first");
        String url = server.url("/track.mp3");
        // The download is queued under "first" and the cache file switches to "second" before it
        // runs.
        service.download(url);
        service.setCurrentFile("second");
        events.clear();
        AndroidSystem.run();
        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        // The finished download is written into "first", the file that was current when it
        // started, and not into the map now in use.
        assertFalse(service.isCached(url));
        assertTrue(readMap("first").isCached(url));
    }

    @Test
    public void queriesAnswerFromTheMap() {
        useFile("queries");
        String key = "https://example.com/q.mp3";
        assertFalse(service.hasItem(key));
        service.setState(key, CacheItem.CacheItemState.QUEUED);
        // Setting the same state twice broadcasts only one status change.
        service.setState(key, CacheItem.CacheItemState.QUEUED);
        AndroidSystem.run();
        assertEquals("[STATUS_CHANGE QUEUED]", events.toString());
        service.setProgress(key, 40);
        service.setSaved(key, true);
        CacheItem item = service.getCacheItem(key);
        assertEquals(40, item.progress);
        // Marking an item saved makes it cached even though it has no path, and getCachePath then
        // returns an empty string.
        assertTrue(service.hasItem(key) && service.isCached(key));
        assertEquals("", service.getCachePath(key));
    }
}
