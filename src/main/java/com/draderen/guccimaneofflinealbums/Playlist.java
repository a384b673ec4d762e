/*
 * Holds an album's playlist and two workers that produce one. PlaylistLoader turns a playlist into
 * a flat properties file in the app's private storage and back again, using a tracks count and
 * per-track keys numbered from zero. PlaylistExpander collects tracks from parallel arrays and
 * builds a Playlist with the metadata set on its public fields. Each worker moves from pending to
 * running to an end state. The loader is stopped by setting its public state to CANCELLED, and the
 * expander through cancel, after which load returns early and build returns null.
 */
package com.draderen.guccimaneofflinealbums;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An album's tracks with their metadata. The playlist managers keep it in the app's private files
 * through {@link PlaylistLoader} and build it from the album's arrays with {@link PlaylistExpander}.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String album;
    public String artist;
    public String genre;
    public String image;
    public boolean shuffle;
    public boolean repeat;
    public int trackIndex;
    public long trackPosition;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * name starts equal to title; load then overwrites name from the file, while build leaves it
     * as the title.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.name = title;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a private file: a properties file whose "timestamp"
     * is the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED while a load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * save writes the playlist given here, and a successful load replaces it.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not a
         * playlist. A cancel stops the reading and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting does nothing and stays CANCELLED.
            if (!begin()) {
                return;
            }
            Properties p = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                p.load(in);
                // A missing or non-numeric number here or below throws a RuntimeException, which
                // the second catch turns into an IOException after setting FAILED.
                timestamp = Long.parseLong(p.getProperty("timestamp"));
                Playlist loaded = new Playlist(p.getProperty("id"), p.getProperty("title"));
                loaded.name = p.getProperty("name");
                loaded.description = p.getProperty("description");
                loaded.subtitle = p.getProperty("subtitle");
                loaded.album = p.getProperty("album");
                loaded.artist = p.getProperty("artist");
                loaded.genre = p.getProperty("genre");
                loaded.image = p.getProperty("image");
                loaded.shuffle = Boolean.parseBoolean(p.getProperty("shuffle"));
                loaded.repeat = Boolean.parseBoolean(p.getProperty("repeat"));
                loaded.trackIndex = Integer.parseInt(p.getProperty("trackIndex"));
                loaded.trackPosition = Long.parseLong(p.getProperty("trackPosition"));
                // count bounds the loop, so track entries beyond it are ignored and a missing
                // entry below it gives null fields; for example, tracks=3 with only track.0 and
                // track.1 present gives a third item whose fields are all null.
                int count = Integer.parseInt(p.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    // Checked once per track; returning here leaves the earlier playlist in place
                    // and the state CANCELLED, with no exception.
                    if (isCancelled()) {
                        return;
                    }
                    String t = "track." + i + ".";
                    loaded.tracks.add(new AudioItem(p.getProperty(t + "title"), p.getProperty(t + "path"),
                            p.getProperty(t + "description"), p.getProperty(t + "type")));
                }
                // The result is published only after every track is read, so a cancelled or failed
                // load never exposes a partial playlist.
                playlist = loaded;
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * context is not used; the result is null until the constructor or a completed load
         * supplies a playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            Properties p = new Properties();
            Playlist s = playlist;
            // put skips null fields, so load reads them back as null; the booleans and numbers are
            // always written.
            put(p, "id", s.id);
            put(p, "name", s.name);
            put(p, "title", s.title);
            put(p, "description", s.description);
            put(p, "subtitle", s.subtitle);
            put(p, "album", s.album);
            put(p, "artist", s.artist);
            put(p, "genre", s.genre);
            put(p, "image", s.image);
            put(p, "shuffle", String.valueOf(s.shuffle));
            put(p, "repeat", String.valueOf(s.repeat));
            put(p, "trackIndex", String.valueOf(s.trackIndex));
            put(p, "trackPosition", String.valueOf(s.trackPosition));
            put(p, "tracks", String.valueOf(s.tracks.size()));
            // Track keys count from 0, so the second track's title goes under track.1.title,
            // matching the loop in load.
            for (int i = 0; i < s.tracks.size(); i++) {
                AudioItem item = s.tracks.get(i);
                String t = "track." + i + ".";
                put(p, t + "title", item.title);
                put(p, t + "path", item.path);
                put(p, t + "description", item.description);
                put(p, t + "type", item.type);
            }
            // The timestamp is taken before the file is opened, so it is updated even if the write
            // then fails.
            timestamp = System.currentTimeMillis();
            put(p, "timestamp", String.valueOf(timestamp));
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                p.store(out, null);
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Properties rejects null values, so absent fields are left out instead of written.
         */
        private static void put(Properties p, String key, String value) {
            if (value != null) {
                p.setProperty(key, value);
            }
        }

        /**
         * Returns false only for a cancelled loader; any other state, DONE or FAILED included,
         * starts again as RUNNING, so one loader can be used again.
         */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Only a RUNNING loader becomes DONE, so a CANCELLED set during the work is kept.
         */
        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }
    }

    /**
     * Builds a playlist with the given metadata from an album's arrays: track i takes entry i of
     * the files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String subtitle;
        public String album;
        public String artist;
        public String genre;
        public String image;
        public boolean shuffle;
        public boolean repeat;
        public int trackIndex;
        public long trackPosition;
        /**
         * Tracks build up across addTracks calls, and build copies them into the new playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and trackTypes are indexed by position in files, so each must be at
         * least as long as files; a cancel stops the loop before the next track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // The expander is marked done even when cancelled, so isPending turns false for a null
            // result too.
            running = false;
            done = true;
            if (cancelled) {
                return null;
            }
            // The playlist gets its own tracks list, so later addTracks calls do not change a
            // playlist already built.
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.image = image;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Only sets a flag: an addTracks in progress stops before its next track, and build then
         * returns null.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True only before the first addTracks or build call.
         */
        public boolean isPending() {
            return !running && !done;
        }
    }
}
