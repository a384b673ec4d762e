/*
 * Runs the same load, expand, save, cancel and status-query jobs against six manager classes, one
 * test parameter per class. The classes name their members differently, so each Manager bundles
 * method references with the action, extra and preference prefixes, and the tests use only those.
 * listen resets AndroidSystem, records every broadcast under the manager's action prefix, and
 * clears both the manager's current playlist and AudioService.playlist, which the load and expand
 * jobs set. Jobs run through AndroidSystem.handle, except in the cancel test, which needs one
 * service instance to receive CANCEL before the jobs that follow.
 */
package com.draderen.guccimaneofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The jobs of each of the six playlist managers, started with intents and answered with their
 * own broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /** One manager as the album screens use it. */
    static final class Manager {
        /**
         * The service class the intents are addressed to; toString gives its simple name as the
         * label of each parameterized run.
         */
        final Class<? extends IntentService> type;
        /**
         * Prefix for both the "action." and the "broadcast." names.
         */
        final String actions;
        /**
         * Prefix for extra keys, which differs between managers.
         */
        final String extras;
        /**
         * Name of the shared-preferences file in which the manager keeps STATUS; the status test
         * writes into it directly.
         */
        final String prefs;
        /**
         * Builds a load intent from a context and a filename.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads the manager's current playlist.
         */
        final Supplier<Playlist> current;
        /**
         * Replaces the current playlist; passing null clears it.
         */
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the PlaylistStatus the manager has stored.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For some managers these are the "OrExpanding" variants; the status test expects all
         * three to answer true for EXPANDING.
         */
        final Function<ContextWrapper, Boolean> loading, saving, expanding;

        Manager(Class<? extends IntentService> type, String actions, String extras, String prefs,
                BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Function<ContextWrapper, Boolean> loading,
                Function<ContextWrapper, Boolean> saving, Function<ContextWrapper, Boolean> expanding) {
            this.type = type;
            this.actions = actions;
            this.extras = extras;
            this.prefs = prefs;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * The "{0}" name uses Manager.toString, so each run is labelled with the manager class's
     * simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Audio472457 passes getPackagePrefix() both as its action prefix and as its preferences
        // name.
        return Arrays.asList(new Object[][]{
                {new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
                        "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.", "com.draderen.guccimaneofflinealbums.Audio471013.PlaylistManager",
                        Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                        Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::readStatus,
                        Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isSaving, Audio471013_PlaylistManager::isExpanding)},
                {new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(),
                        "com.example.guccimaneofflinealbums.PlaylistManager.extra.", "com.example.guccimaneofflinealbums.Audio472452.PlaylistManager",
                        Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
                        Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getStatus,
                        Audio472452_PlaylistManager::isLoadingOrExpanding, Audio472452_PlaylistManager::isSavingOrExpanding,
                        Audio472452_PlaylistManager::isExpanding)},
                {new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                        "com.sampleapps.guccimaneofflinealbums.PlaylistManager.extra.", "com.sampleapps.guccimaneofflinealbums.Audio472455.PlaylistManager",
                        Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getLoadedPlaylist,
                        Audio472455_PlaylistManager::setLoadedPlaylist, Audio472455_PlaylistManager::getStatus,
                        Audio472455_PlaylistManager::isLoadingOrExpanding, Audio472455_PlaylistManager::isSavingOrExpanding,
                        Audio472455_PlaylistManager::isExpanding)},
                {new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPackagePrefix(),
                        "com.example.guccimaneofflinealbums.PlaylistManager.extra.", Audio472457_PlaylistManager.getPackagePrefix(),
                        Audio472457_PlaylistManager::newLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
                        Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
                        Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isSavingOrExpanding,
                        Audio472457_PlaylistManager::isExpanding)},
                {new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                        "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.", "com.draderen.guccimaneofflinealbums.Audio472459.PlaylistManager",
                        Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
                        Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::readStatus,
                        Audio472459_PlaylistManager::isLoading, Audio472459_PlaylistManager::isSaving, Audio472459_PlaylistManager::isExpanding)},
                {new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(),
                        "com.draderen.guccimaneofflinealbums.PlaylistManager.extra.", "com.draderen.guccimaneofflinealbums.Audio472461.PlaylistManager",
                        Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
                        Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getStatus,
                        Audio472461_PlaylistManager::isLoading, Audio472461_PlaylistManager::isSaving, Audio472461_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, kept in arrival order; last reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        AndroidSystem.reset();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.actions + "broadcast." + b);
        }
        // As in FileDownloaderTest, an intent's categories must all appear in the filter, so
        // broadcasts carrying CATEGORY_DEFAULT also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clearing both playlists starts each test with no current playlist, which the error cases
        // of save and expand rely on.
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
    }

    private Intent intent(String action) {
        // The action is the prefix plus "action." plus the job name, and the intent is addressed
        // explicitly to the manager class.
        return new Intent(manager.actions + "action." + action, null, app, manager.type);
    }

    /** The broadcast's name after "broadcast.", and the extra named. */
    private String last(String extra) {
        Intent b = broadcasts.get(broadcasts.size() - 1);
        // For example, "...broadcast.PLAYLIST_LOADED" with FILENAME "album" gives "PLAYLIST_LOADED
        // album"; an absent extra shows as "null".
        return b.getAction().substring(manager.actions.length() + "broadcast.".length()) + " " + b.getStringExtra(manager.extras + extra);
    }

    /**
     * A fixed two-track playlist that PlaylistTest also uses; its id is what the PLAYLIST_ID
     * extras are expected to carry.
     */
    static Playlist album() {
        Playlist p = new Playlist("471013", "Album");
        p.description = "An album";
        p.artist = "Artist";
        p.album = "Album";
        p.genre = "Genre";
        p.image = "cover.png";
        p.tracks.add(new AudioItem("One", "https://example.com/1.mp3", "First", "audio"));
        p.tracks.add(new AudioItem("Two", "https://example.com/2.mp3", "Second", "audio"));
        return p;
    }

    private void save(String filename) throws Exception {
        // Saves through PlaylistLoader directly rather than through a manager's SAVE job, so the
        // load tests do not depend on save.
        new Playlist.PlaylistLoader(album()).save(app, filename);
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() throws Exception {
        save("album");
        AndroidSystem.handle(manager.loadIntent.apply(app, "album"));
        assertEquals("PLAYLIST_LOADED album", last("FILENAME"));
        assertEquals("PLAYLIST_LOADED 471013", last("PLAYLIST_ID"));
        Playlist loaded = manager.current.get();
        assertEquals("Album An album Artist Genre cover.png", loaded.title + " " + loaded.description + " "
                + loaded.artist + " " + loaded.genre + " " + loaded.image);
        assertEquals("Two", loaded.tracks.get(1).title);
        assertEquals("https://example.com/2.mp3", loaded.tracks.get(1).path);
        // The same instance the manager holds must also be placed in AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A file that does not exist gives NOT_FOUND.
        AndroidSystem.handle(manager.loadIntent.apply(app, "missing"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));

        // A file whose content is not a playlist gives ERROR_LOADING.
        Files.write(app.getFileStreamPath("broken").toPath(), "not a playlist".getBytes());
        AndroidSystem.handle(manager.loadIntent.apply(app, "broken"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last("STATUS"));

        save("old");
        // After 20 ms the saved file is older than the MAX_AGE_MILLISECS of 10 given below, so the
        // load reports STALE.
        Thread.sleep(20);
        AndroidSystem.handle(intent("LOAD").putExtra(manager.extras + "FILENAME", "old")
                .putExtra(manager.extras + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last("STATUS"));

        File future = app.getFileStreamPath("future");
        save("future");
        // Appends a timestamp line one minute ahead; the load is expected to report STALE even
        // though no MAX_AGE_MILLISECS is given.
        try (FileWriter out = new FileWriter(future, true)) {
            out.write("timestamp=" + (System.currentTimeMillis() + 60000) + "\n");
        }
        AndroidSystem.handle(intent("LOAD").putExtra(manager.extras + "FILENAME", "future"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last("STATUS"));

        // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and no
        // playlist becomes current.
        AndroidSystem.handle(manager.loadIntent.apply(app, ""));
        assertEquals("ERROR ERROR_LOADING", last("STATUS"));
        assertNull(manager.current.get());
    }

    private Intent expandIntent() {
        // Expansion reads four parallel string-array resources by id, and every manager is given
        // the same four arrays here.
        return intent("EXPAND")
                .putExtra(manager.extras + "FILES_RES_ID", R.array.audio472452_files)
                .putExtra(manager.extras + "TITLES_RES_ID", R.array.audio472452_titles)
                .putExtra(manager.extras + "DESCRIPTIONS_RES_ID", R.array.audio472452_descriptions)
                .putExtra(manager.extras + "TRACK_TYPES_RES_ID", R.array.audio472452_track_types);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        // Starting from the album with its tracks removed means that every track afterwards comes
        // from the arrays.
        Playlist source = album();
        source.tracks.clear();
        manager.setCurrent.accept(source);
        AndroidSystem.handle(expandIntent().putExtra(manager.extras + "FILENAME", "expanded")
                .putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true));
        // The EXPANDED broadcast comes first, and the SAVED broadcast is the last one.
        assertEquals(manager.actions + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("471013", broadcasts.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED expanded", last("FILENAME"));
        Playlist expanded = manager.current.get();
        assertEquals("471013", expanded.id);
        // The arrays yield three tracks, and entry 1 of each array becomes the second track.
        assertEquals(3, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals("Track 2 https://example.com/albums/472452/track2.mp3 Track 2 of album 472452",
                second.title + " " + second.path + " " + second.description);
        assertSame(expanded, AudioService.playlist);
        Playlist.PlaylistLoader reread = new Playlist.PlaylistLoader();
        // Reading the file back shows that SAVE_AFTER_EXPANDING wrote the expanded playlist to
        // disk.
        reread.load(app, "expanded");
        assertEquals(3, reread.getPlaylist(app).tracks.size());

        manager.setCurrent.accept(null);
        // With no current playlist, expansion fails with ERROR_EXPANDING.
        AndroidSystem.handle(expandIntent());
        assertEquals("ERROR ERROR_EXPANDING", last("STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        // Saving fails when there is no current playlist, then when there is a playlist but no
        // FILENAME, and succeeds only with both.
        AndroidSystem.handle(intent("SAVE").putExtra(manager.extras + "FILENAME", "saved"));
        assertEquals("ERROR ERROR_SAVING", last("STATUS"));

        manager.setCurrent.accept(album());
        AndroidSystem.handle(intent("SAVE"));
        assertEquals("ERROR ERROR_SAVING", last("STATUS"));

        AndroidSystem.handle(intent("SAVE").putExtra(manager.extras + "FILENAME", "saved"));
        assertEquals("PLAYLIST_SAVED saved", last("FILENAME"));
        // After a successful save the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        Playlist.PlaylistLoader reread = new Playlist.PlaylistLoader();
        reread.load(app, "saved");
        assertEquals("Two", reread.getPlaylist(app).tracks.get(1).title);
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansionInProgress() throws Exception {
        save("album");
        // One instance is built and created so that the CANCEL and the jobs after it all go to the
        // same object.
        IntentService service = Robolectric.buildService(manager.type).create().get();
        // CANCEL is sent before any job, and the load that follows still reports
        // CANCELLED_LOADING.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        AndroidSystem.handle(service, manager.loadIntent.apply(app, "album"));
        assertEquals("ERROR CANCELLED_LOADING", last("STATUS"));
        // A current playlist is set here, because otherwise expansion would fail with
        // ERROR_EXPANDING instead of being cancelled.
        manager.setCurrent.accept(album());
        // Clearing the list makes index 0 the expansion's broadcast, and the size check below
        // requires it to be the only one, so no EXPANDED or SAVED broadcast follows.
        broadcasts.clear();
        AndroidSystem.handle(service, expandIntent());
        assertEquals(manager.actions + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(manager.extras + "STATUS"));
        assertEquals("471013", broadcasts.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Before anything is stored, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(app));
        String[] stored = {"LOADING", "SAVING", "EXPANDING", "FRESH"};
        // Each answer reads "loading saving expanding" for the stored status at the same index:
        // EXPANDING answers true to all three and FRESH to none.
        String[] answers = {"true false false", "false true false", "true true true", "false false false"};
        for (int i = 0; i < stored.length; i++) {
            // commit writes synchronously, so the queries that follow read the new value.
            app.getSharedPreferences(manager.prefs, 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], manager.status.apply(app).name());
            assertEquals(stored[i], answers[i], manager.loading.apply(app) + " " + manager.saving.apply(app) + " " + manager.expanding.apply(app));
        }
    }
}
