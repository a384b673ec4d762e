/*
 * Checks Playlist.PlaylistLoader and Playlist.PlaylistExpander directly, without a service: the
 * loader's state flags and timestamp across a save and a load, its failures on bad files, and how
 * the expander turns four parallel arrays into tracks. Cancellation is checked for both: a loader
 * already set to CANCELLED loads nothing, and an expander cancelled before addTracks builds null.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLoaderKeepsTheSaveTimeAndStopsWhenCancelled() throws Exception {
        // The time is taken before the save, so the loaded timestamp must fall between it and the
        // time after loading.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(PlaylistManagersTest.album());
        // A loader made from a playlist starts out pending.
        assertTrue(saver.isPending());
        saver.save(app, "album");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "album");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // After a successful load the loader is neither running, pending nor failed.
        assertFalse(loader.isRunning() || loader.isPending() || loader.hasFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The state is set directly, so the load begins already cancelled.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "album");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }

    @Test
    public void theLoaderFailsOnAMissingOrUnreadableFile() throws Exception {
        try {
            // A missing file reaches the caller as FileNotFoundException.
            new Playlist.PlaylistLoader().load(app, "missing");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A timestamp that is not a number makes load throw IOException and leaves the loader
        // marked as failed.
        Files.write(app.getFileStreamPath("broken").toPath(), "timestamp=yesterday\n".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "broken");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void theExpanderTakesEntryIOfEachArrayAndBuildsNothingOnceCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.genre = "Genre";
        assertTrue(expander.isPending());
        // Entry i of the files, titles, descriptions and types becomes the path, title,
        // description and type of track i.
        Playlist built = expander.addTracks(new String[]{"f0", "f1"}, new String[]{"t0", "t1"},
                new String[]{"d0", "d1"}, new String[]{"y0", "y1"}).build();
        assertEquals("id Title Genre", built.id + " " + built.title + " " + built.genre);
        AudioItem item = built.tracks.get(1);
        assertEquals("t1 f1 d1 y1", item.title + " " + item.path + " " + item.description + " " + item.type);
        assertFalse(expander.isRunning() || expander.isPending());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
        cancelled.cancel();
        // Once cancelled, build returns null and the expander stays cancelled.
        assertNull(cancelled.addTracks(new String[]{"f0"}, new String[]{"t0"}, new String[]{"d0"}, new String[]{"y0"}).build());
        assertTrue(cancelled.isCancelled());
    }
}
