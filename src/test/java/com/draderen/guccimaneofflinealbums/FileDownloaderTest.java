/*
 * Exercises the download service with intents passed to AndroidSystem.handle or to a Robolectric
 * service controller, and records each local broadcast it sends as "NAME detail" in events, so
 * that one string comparison covers the whole list. Every test gets a reset AndroidSystem, a new
 * TestServer serving local bytes, and a downloads folder under the app's files directory. stop
 * closes the server, which also releases a held /slow.mp3 response. The last two tests call
 * UrlDownloader and AudioCacheMap directly, without the service.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * FileDownloader on its own, and the rules of UrlDownloader and AudioCacheMap that downloads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every action and extra name is this prefix plus a suffix, so a mismatch with the service's
     * own strings would leave the receiver silent and the extras unread.
     */
    private static final String PREFIX = "com.example.guccimaneofflinealbums.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list in the order the broadcasts arrive, and the toString
     * comparisons depend on that order.
     */
    private final List<String> events = new ArrayList<>();
    private TestServer server;
    private File folder;

    @Before
    public void start() throws Exception {
        // The reset comes first so that queued intents or state from an earlier test cannot reach
        // this one.
        AndroidSystem.reset();
        server = new TestServer();
        folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + b);
        }
        // An intent matches a filter only if each of its categories appears in the filter, so
        // adding CATEGORY_DEFAULT also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event name is the action text after its last dot, so
                // "...broadcast.DOWNLOADED" becomes "DOWNLOADED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // ERROR events carry the message and the others carry the target path, so a
                // finished download logs, for example, "DOWNLOADED .../downloads/one.mp3".
                String detail = name.equals("ERROR") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE")
                        : intent.getStringExtra(PREFIX + "extra.TO_PATH");
                events.add(name + " " + detail);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * A null path leaves FROM_URI out entirely, while a null to stores TO_PATH with a null value;
     * missingParametersGiveAnError uses each of these.
     */
    private Intent download(String path, String to) {
        Intent intent = new Intent(app, FileDownloader.class);
        if (path != null) {
            intent.putExtra(PREFIX + "extra.FROM_URI", server.url(path));
        }
        return intent.putExtra(PREFIX + "extra.TO_PATH", to);
    }

    @Test
    public void downloadsToTheGivenFileOrIntoTheGivenFolder() throws Exception {
        File file = new File(folder, "one.mp3");
        AndroidSystem.handle(download("/track.mp3", file.getPath()));
        assertEquals("[DOWNLOADED " + file.getPath() + "]", events.toString());
        assertArrayEquals(TestServer.BODY, Files.readAllBytes(file.toPath()));

        // When TO_PATH is a folder, the file is named after the URL's last segment, here
        // track.mp3.
        AndroidSystem.handle(download("/track.mp3", folder.getPath()));
        assertTrue(new File(folder, "track.mp3").exists());

        // With OVERWRITE false and the target already present, the "old" content must survive the
        // download.
        Files.write(file.toPath(), "old".getBytes());
        AndroidSystem.handle(download("/track.mp3", file.getPath()).putExtra(PREFIX + "extra.OVERWRITE", false));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void missingParametersGiveAnError() {
        AndroidSystem.handle(download(null, folder.getPath()));
        AndroidSystem.handle(download("/track.mp3", null));
        String message = app.getString(R.string.error_invalid_parameters);
        // Both calls must broadcast the same invalid-parameters message, in the order they were
        // made.
        assertEquals("[ERROR " + message + ", ERROR " + message + "]", events.toString());
    }

    @Test
    public void cancelByUriStopsTheRunningDownloadUnlessItIsOlder() throws Exception {
        File file = new File(folder, "slow.mp3");
        // The controller is used instead of AndroidSystem.handle so the test can send more
        // commands while the download is blocked on the server; TIMESTAMP 1000 stamps this
        // download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                download("/slow.mp3", file.getPath()).putExtra(PREFIX + "extra.TIMESTAMP", 1000L)).create().startCommand(0, 1);
        // Blocks until the server has sent half of /slow.mp3 and is holding the rest, so the
        // download is known to be mid-transfer.
        server.requested.await();
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", server.url("/slow.mp3"));
        // A cancel stamped 999 is older than the download's 1000 and must not stop it, and the
        // next cancel names an empty URI that matches nothing.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(PREFIX + "extra.TIMESTAMP", 999L), 0, 2);
        downloader.get().onStartCommand(new Intent(cancel).putExtra(PREFIX + "extra.FROM_URI", ""), 0, 3);
        TestSupport.await(() -> true);
        assertEquals("[]", events.toString());
        // Only this cancel matches both the URI and the stamp 1000; destroying the service and
        // releasing the server then let the blocked transfer end.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(PREFIX + "extra.TIMESTAMP", 1000L), 0, 4);
        downloader.destroy();
        server.release();
        // Waits until exactly two CANCELLED events have been recorded.
        TestSupport.await(() -> events.stream().filter(e -> e.startsWith("CANCELLED")).count() == 2);
        // Neither the target nor its ".part" file may remain after a cancel.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
    }

    @Test
    public void urlDownloaderReportsProgressEveryBufferAndStopsWhenAsked() throws Exception {
        // The first entry is the total, stored negated, and the progress values follow, so one
        // list holds both kinds.
        final List<Long> reports = new ArrayList<>();
        // A one-element array lets the anonymous listener read a flag that the test changes later.
        final boolean[] stop = {false};
        UrlDownloader.ProgressListener listener = new UrlDownloader.ProgressListener() {
            long total;

            @Override
            public int getBufferSize() {
                return 1000;
            }

            @Override
            public boolean reportProgress(long bytes) {
                reports.add(bytes);
                // Returning true asks the downloader to stop.
                return stop[0];
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total = totalBytes;
                reports.add(-totalBytes);
            }
        };
        File file = new File(folder, "a.mp3");
        UrlDownloader.download(server.url("/track.mp3"), file, "audio/*", null, listener);
        // The server announces 3000 bytes, so the first entry is -3000 and the last progress value
        // is the full 3000.
        assertEquals(Long.valueOf(-3000), reports.get(0));
        assertEquals(Long.valueOf(3000), reports.get(reports.size() - 1));
        // Starting at 2 skips the step from the negative total at index 0, and the last report is
        // left out of the step check; every other step must be at least one 1000-byte buffer.
        for (int i = 2; i < reports.size() - 1; i++) {
            assertTrue(reports.toString(), reports.get(i) - reports.get(i - 1) >= 1000);
        }
        assertTrue(file.exists());

        // With stop set, the first progress report ends the download, and neither the file nor its
        // ".part" file may remain.
        stop[0] = true;
        File stopped = new File(folder, "b.mp3");
        UrlDownloader.download(server.url("/track.mp3"), stopped, "audio/*", null, listener);
        assertFalse(stopped.exists() || new File(stopped.getPath() + ".part").exists());
    }

    @Test
    public void theMapMergesKeepingTheDownloadedTrackAndReportsWhatItDeletes() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Only mine records deletions, as "key ok"; theirs has no listener.
        AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File duplicate = new File(folder, "dup.mp3");
        Files.write(duplicate.toPath(), new byte[]{1});
        mine.setFilename("both", "/mine.mp3");
        mine.setCached("both", true);
        theirs.setFilename("both", duplicate.getPath());
        theirs.setCached("both", true);
        mine.setState("only-queued-here", CacheItem.CacheItemState.QUEUED);
        theirs.setFilename("only-queued-here", "/theirs.mp3");
        theirs.setCached("only-queued-here", true);
        theirs.setState("new", CacheItem.CacheItemState.ERROR);
        // For "both", mine keeps its own path, theirs' duplicate file is deleted and reported with
        // true; "only-queued-here" takes theirs' cached path because mine only had it queued;
        // "new" arrives with its ERROR state.
        mine.merge(theirs);
        assertEquals("/mine.mp3", mine.getPath("both"));
        assertEquals("[both true]", deleted.toString());
        assertFalse(duplicate.exists());
        assertEquals("/theirs.mp3", mine.getPath("only-queued-here"));
        assertEquals(CacheItem.CacheItemState.ERROR, mine.getState("new"));

        // The map is written to memory and read back: the cached entries survive, and the entry
        // with only an ERROR state does not.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        mine.write(out);
        AudioCacheMap read = AudioCacheMap.read(new java.io.ByteArrayInputStream(out.toByteArray()), null);
        assertTrue(read.isCached("both") && read.isCached("only-queued-here"));
        assertFalse(read.contains("new"));
    }
}
