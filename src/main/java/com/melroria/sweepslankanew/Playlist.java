package com.melroria.sweepslankanew;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A playlist: its id, name, description, image, author, tags and tracks.
 * Built by {@link PlaylistExpander}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * One track of a playlist.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String image;
    public final String author;
    public final String tags;
    public final List<Track> tracks;

    private Playlist(String id, String name, String description, String image, String author, String tags,
                     List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.image = image;
        this.author = author;
        this.tags = tags;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist a loader has read.
     *
     * @param context the caller's context (the loaded playlist needs nothing from it)
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.loaded.id, loader.loaded.name, loader.loaded.description, loader.loaded.image,
                loader.loaded.author, loader.loaded.tags, loader.loaded.tracks);
    }

    /**
     * Saves a playlist to, and loads it from, a file of the app's files folder, with the time it was saved.
     * Setting {@link #state} to CANCELLED stops a load or a save.
     */
    public static class PlaylistLoader {

        public enum LoaderState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        private static final String EXTENSION = ".json";

        public volatile LoaderState state = LoaderState.STARTED;
        /** When the loaded playlist was saved (milliseconds since the epoch). */
        public long timestamp;

        private Playlist loaded;
        private final Playlist toSave;

        /** A loader that loads. */
        public PlaylistLoader() {
            this.toSave = null;
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.toSave = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file of that name; leaves nothing loaded when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read as a playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(read(new File(context.getFilesDir(), filename + EXTENSION)));
                JSONArray items = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new Track(item.optString("file", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                loaded = new Playlist(json.getString("id"), json.optString("name", null),
                        json.optString("description", null), json.optString("image", null),
                        json.optString("author", null), json.optString("tags", null), tracks);
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the file of that name, with the time now.
         *
         * @throws IOException when it cannot be written, or the save was cancelled
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                throw new InterruptedIOException("Save cancelled");
            }
            try {
                JSONArray items = new JSONArray();
                for (Track track : toSave.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Save cancelled");
                    }
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", toSave.id)
                        .put("name", toSave.name).put("description", toSave.description)
                        .put("image", toSave.image).put("author", toSave.author).put("tags", toSave.tags)
                        .put("tracks", items);
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename + EXTENSION))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
        }

        // Moves to RUNNING unless cancelled first
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        private static String read(File file) throws IOException {
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        }
    }

    /**
     * Builds a new playlist, with an id of its own, from the name and details of another and the tracks given.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTED;
        public String description;
        public String image;
        public String author;
        public String tags;

        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        /**
         * @param sourceId id of the playlist expanded from (the new playlist gets an id of its own)
         * @param name     name of the new playlist
         */
        public PlaylistExpander(String sourceId, String name) {
            this.name = name;
        }

        /** Adds one track per file; the other arrays give each file's title, description and type. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.STARTED) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** The new playlist, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return new Playlist(UUID.randomUUID().toString(), name, description, image, author, tags,
                    new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
