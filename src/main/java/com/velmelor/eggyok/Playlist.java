/*
 * Holds a playlist as metadata plus four parallel track arrays, together with two helpers that
 * work on it. PlaylistStore takes a file name through open(), which checks that the file exists
 * and records its time; load() then turns the properties in that file into a Playlist, and save()
 * writes the Playlist given at construction back in the same key layout. PlaylistExpander copies
 * its own metadata and tracks into a new Playlist and appends the tracks set by setTrackData().
 * Both helpers report their progress through the State enum, held in a volatile field.
 */
package com.velmelor.eggyok;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A named list of tracks with its metadata. Each track has a file, a title, a type and a
 * description, kept at the same index of the four arrays.
 */
final class Playlist {
    final String id;
    final String name;
    String description;
    String category;
    String author;
    String artwork;
    String comment;
    /**
     * Entry i of tracks, titles, types and descriptions describes the same track, so the four
     * arrays must keep one length. They start empty, so a new playlist has no tracks.
     */
    String[] tracks = {};
    String[] titles = {};
    String[] types = {};
    String[] descriptions = {};

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as a plain text properties file in the application's private
     * files folder. Setting state to CANCELLED before open() makes it read nothing.
     */
    static final class PlaylistStore {
        /**
         * PENDING until work starts, ACTIVE while it runs, then DONE or FAILED. Nothing in
         * PlaylistStore sets CANCELLED itself; PlaylistExpander reuses these values and sets
         * CANCELLED in cancel().
         */
        enum State { PENDING, ACTIVE, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on one thread, such as CANCELLED, is seen by the thread
         * running open() or load().
         */
        public volatile State state = State.PENDING;

        /** The modification time of the opened file, in milliseconds since the epoch. */
        long timestamp;

        /**
         * Null when the store is built with the no-argument constructor. Such a store can open and
         * load, but it cannot save, because save() reads this playlist's fields.
         */
        private final Playlist playlist;
        private String filename;

        PlaylistStore() {
            this(null);
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isActive() {
            return state == State.ACTIVE;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /** Finds the file to load and takes its timestamp; throws FileNotFoundException if there is none. */
        void open(Context context, String filename) throws IOException {
            // A cancelled store returns at once and keeps its CANCELLED state; filename is left as
            // it was.
            if (isCancelled()) {
                return;
            }
            state = State.ACTIVE;
            // getFileStreamPath resolves the name inside the application's private files folder,
            // which is the same folder that openFileInput reads from in load().
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // filename is recorded only after the file is found, so load() reads the file that
            // open() checked.
            this.filename = filename;
            timestamp = file.lastModified();
        }

        /** Reads the opened file. */
        Playlist load(Context context) throws IOException {
            Properties properties = new Properties();
            // A read failure marks the store FAILED before the exception is rethrown, so callers
            // polling isFailed() see it.
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // The id key is the one required entry: a file without it is not taken as a playlist.
            // Any other missing key just leaves that field null.
            String id = properties.getProperty("id");
            if (id == null) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename);
            }
            Playlist loaded = new Playlist(id, properties.getProperty("name"));
            loaded.description = properties.getProperty("description");
            loaded.category = properties.getProperty("category");
            loaded.author = properties.getProperty("author");
            loaded.artwork = properties.getProperty("artwork");
            loaded.comment = properties.getProperty("comment");
            // Tracks are counted from index 0 up to the first index without a file key. With keys
            // for tracks 0, 1 and 3, count is 2 and track 3 is not read.
            int count = 0;
            while (properties.containsKey("track." + count + ".file")) {
                count++;
            }
            loaded.tracks = new String[count];
            loaded.titles = new String[count];
            loaded.types = new String[count];
            loaded.descriptions = new String[count];
            // A counted track that lacks its title, type or description key gets a null entry in
            // that array.
            for (int i = 0; i < count; i++) {
                loaded.tracks[i] = properties.getProperty("track." + i + ".file");
                loaded.titles[i] = properties.getProperty("track." + i + ".title");
                loaded.types[i] = properties.getProperty("track." + i + ".type");
                loaded.descriptions[i] = properties.getProperty("track." + i + ".description");
            }
            state = State.DONE;
            return loaded;
        }

        /** Writes the playlist given at construction to filename, replacing any earlier file. */
        void save(Context context, String filename) throws IOException {
            state = State.ACTIVE;
            Properties properties = new Properties();
            // put() skips nulls, so a null field writes no key and reads back as null.
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "description", playlist.description);
            put(properties, "category", playlist.category);
            put(properties, "author", playlist.author);
            put(properties, "artwork", playlist.artwork);
            put(properties, "comment", playlist.comment);
            // The loop runs over tracks.length and indexes the other three arrays the same way, so
            // they must be at least as long. A null file at index i writes no track.i.file key,
            // and load() then stops counting at i.
            for (int i = 0; i < playlist.tracks.length; i++) {
                put(properties, "track." + i + ".file", playlist.tracks[i]);
                put(properties, "track." + i + ".title", playlist.titles[i]);
                put(properties, "track." + i + ".type", playlist.types[i]);
                put(properties, "track." + i + ".description", playlist.descriptions[i]);
            }
            // MODE_PRIVATE truncates any existing file of that name, so the new content fully
            // replaces the old.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a new playlist with the id and name given, its metadata, the tracks it starts from
     * and the tracks set by setTrackData() after them.
     */
    static final class PlaylistExpander {
        final String id;
        final String name;
        String description;
        String category;
        String author;
        String artwork;
        String comment;
        String[] tracks = {};
        String[] titles = {};
        String[] types = {};
        String[] descriptions = {};

        private String[] newFiles = {};
        private String[] newTitles = {};
        private String[] newDescriptions = {};
        private String[] newTypes = {};
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are stored as given, not copied. They must be non-null because expand()
         * appends each one to its counterpart, and they need equal lengths to keep the tracks
         * aligned.
         */
        PlaylistExpander setTrackData(String[] files, String[] titles, String[] descriptions, String[] types) {
            newFiles = files;
            newTitles = titles;
            newDescriptions = descriptions;
            newTypes = types;
            return this;
        }

        /** Returns the expanded playlist, or null if the expander has been cancelled. */
        Playlist expand() {
            // A cancel() before the call yields null without building anything.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStore.State.ACTIVE;
            Playlist expanded = new Playlist(id, name);
            expanded.description = description;
            expanded.category = category;
            expanded.author = author;
            expanded.artwork = artwork;
            expanded.comment = comment;
            // Each array keeps its existing entries first and the new ones after. With two tracks
            // and three new files, the new files land at indexes 2 to 4.
            expanded.tracks = concat(tracks, newFiles);
            expanded.titles = concat(titles, newTitles);
            expanded.types = concat(types, newTypes);
            expanded.descriptions = concat(descriptions, newDescriptions);
            // A cancel() that lands while the copies are being built wins: the result is dropped
            // and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStore.State.DONE;
            return expanded;
        }

        void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        boolean isActive() {
            return state == PlaylistStore.State.ACTIVE;
        }

        boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        /**
         * copyOf pads the first array with nulls up to the combined length, and arraycopy then
         * fills those slots from second. Both arrays must be non-null.
         */
        private static String[] concat(String[] first, String[] second) {
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }
}
