/*
 * Runs every test once for each of six album activities, each opened from its launcher intent
 * after AndroidSystem binds a fresh cache service. Tests work the screen through its track list:
 * row lays out the window so the list has children, pick taps a row and chooses an option of the
 * latest alert dialog, and infoText waits for the track-info lookup before reading the dialog it
 * shows. A TestServer is made before each test and closed after it, and openLocal saves a playlist
 * pointing at that server before opening the album. The options come in the order Track info,
 * Download, Delete download, so option 0, 1 and 2 pick them.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each album screen's jobs, from its launcher entry, with its own helper classes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest {
    /**
     * The "{0}" pattern names each run after its activity class, so a failure shows which album
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums() {
        return Arrays.asList(new Object[][]{{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
                {Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
    }

    private final Class<? extends AlbumActivity> album;
    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AlbumActivity activity;

    public AlbumScreensTest(Class<? extends AlbumActivity> album) {
        this.album = album;
        // Drops the "Audio" prefix, so Audio472459 gives "472459", which names the playlist and
        // its file "playlist_472459".
        this.id = album.getSimpleName().substring("Audio".length());
    }

    @Before
    public void serve() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() {
        server.close();
    }

    private AlbumActivity open() {
        // Binding first clears the broadcast receivers of earlier tests and gives this open its
        // own AudioCacheService, so opening twice in one test starts from a new service each time.
        AndroidSystem.bindCacheService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, album);
        activity = Robolectric.buildActivity(album, launcher).setup().get();
        // Runs the services the activity started while it was set up, so it has settled before the
        // test looks.
        AndroidSystem.run();
        return activity;
    }

    /** Opens the album on a saved playlist whose tracks are on the local server. */
    private AlbumActivity openLocal() throws Exception {
        // The tests below treat row 0 as this one track, whose URL is on the local server.
        Playlist playlist = new Playlist(id, "Local");
        playlist.tracks.add(new AudioItem("Local 1", server.url("/track.mp3"), "First local", "audio"));
        new Playlist.PlaylistLoader(playlist).save(app, "playlist_" + id);
        return open();
    }

    private View row(int position) {
        View root = activity.getWindow().getDecorView();
        // Under Robolectric nothing is laid out until asked; the list creates its row views only
        // on a layout pass, so without measure and layout getChildAt would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return ((ViewGroup) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.track_status)).getText().toString();
    }

    /** Taps the track, then picks an option of its dialog. */
    private void pick(int position, int option) {
        row(position).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // Runs the work the click posted to the main thread, such as starting a service or
        // updating the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String infoText() throws Exception {
        // The lookup runs on its own thread; joining it and then idling the main looper lets its
        // result be posted and shown before the dialog is read.
        Thread lookup = activity.lookup;
        if (lookup != null) {
            lookup.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(activity.trackInfoShown && dialog.isShowing());
        return findText((ViewGroup) dialog.getWindow().getDecorView()).getText().toString();
    }

    /**
     * Depth-first search for the first TextView with a "Label: value" line; returns null when no
     * view under the group has one.
     */
    private static TextView findText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().contains(": ")) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup && findText((ViewGroup) child) != null) {
                return findText((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void theAlbumOpensExpandedThenLoadsItsSavedPlaylist() throws Exception {
        // With no saved playlist the album shows three tracks and writes its playlist file; its
        // bytes are kept to check that reopening leaves the file as it was.
        open();
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.track_title)).getText().toString());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.tracks)).getChildCount());
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("playlist_" + id).toPath());
        ImageView cover = activity.findViewById(R.id.cover);
        // The cover loads asynchronously, so the test waits for a drawable instead of reading it
        // at once.
        TestSupport.await(() -> cover.getDrawable() != null);

        // Detaching and reattaching the list must not drop its adapter.
        View list = activity.findViewById(R.id.tracks);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertNotNull(((android.support.v7.widget.RecyclerView) list).getAdapter());

        open();
        assertEquals("Track 3", ((TextView) row(2).findViewById(R.id.track_title)).getText().toString());
        assertArrayEquals(saved, Files.readAllBytes(app.getFileStreamPath("playlist_" + id).toPath()));
    }

    @Test
    public void aTrackOffersItsOptionsAndACancelledDialogRunsNothing() throws Exception {
        openLocal();
        row(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Track info, Download, Delete download]", Arrays.toString(shadowOf(dialog).getItems()));
        // Cancelling reports only a cancelled result and no button click, so no service starts and
        // selectedValue stays null.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(activity.selectedValue);

        // Picking an item reports its text as a positive-button click, which sets selectedValue to
        // "Download", and the download starts a FileDownloader; peek leaves that intent queued.
        pick(0, 1);
        assertEquals("Download", activity.selectedValue);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void downloadAndDeleteAreShownOnTheTrack() throws Exception {
        openLocal();
        assertEquals("", status(0));
        pick(0, 1);
        // Runs the queued download on this thread, after which the row shows "Downloaded".
        AndroidSystem.run();
        assertEquals("Downloaded", status(0));
        pick(0, 2);
        // The delete finishes off the main thread, so the test waits until the URL is no longer
        // cached, then idles to let the row refresh.
        TestSupport.await(() -> !activity.cache.isCached(server.url("/track.mp3")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", status(0));
    }

    @Test
    public void trackInfoShowsTheDownloadedFilesTags() throws Exception {
        openLocal();
        // Before any download the info shows the track's title and no Artist line.
        pick(0, 0);
        String text = infoText();
        assertTrue(text, text.contains(": Local 1") && !text.contains("Artist"));

        pick(0, 1);
        AndroidSystem.run();
        String path = activity.cache.getCachePath(server.url("/track.mp3"));
        pick(0, 0);
        text = infoText();
        // The downloaded file has no tags yet, so the info is still the title alone.
        assertTrue(text, text.contains(": Local 1") && !text.contains("Artist"));

        // The shadow retriever returns these tags for this path, so the next lookup must show
        // them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        pick(0, 0);
        text = infoText();
        assertTrue(text, text.contains("Artist: The Artist") && text.contains("Album: The Album"));
    }

    @Test
    public void aFailedReadShowsTheError() throws Exception {
        openLocal();
        pick(0, 1);
        AndroidSystem.run();
        String path = activity.cache.getCachePath(server.url("/track.mp3"));
        // Opening this path in the retriever now throws, so the lookup fails; the activity must
        // show the error toast and no info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        pick(0, 0);
        activity.lookup.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoShown);
    }
}
