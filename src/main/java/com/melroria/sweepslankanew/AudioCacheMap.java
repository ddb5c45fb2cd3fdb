/*
 * Keeps per-address state of downloaded audio in insertion order and bounds its size: adding an
 * address past maxSize evicts the earliest entries and deletes their files in the background.
 * Every path that creates an item goes through item(), so the setters, mergeFrom and load can all
 * evict. Most methods lock on the map itself; status changes go to statusListener and deletion
 * results to deleteCallback. save and load write and read the tab-separated form, which keeps only
 * address, path and availability.
 */
package com.melroria.sweepslankanew;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items by address, oldest first, at most the size it is given; past that the oldest
 * item is dropped and its file deleted. Its files live in the app's cache folder. Saved as one item a line:
 * address, file path and availability, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Its size of 0 still holds one item, since eviction never drops the newest.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    /**
     * Insertion-ordered, and reads do not reorder it, so the first entry is the one added longest
     * ago.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    DeleteCallback deleteCallback;
    CacheStatusSource.StatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available && item.filePath.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing address gets an empty item without being added, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getCacheDirectory() {
        return new File(NetworkStatus.appContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** A path in the cache folder, named after the address, that no file or item uses yet. */
    public synchronized String createSavePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore: a last segment of "my song.mp3" gives "my_song.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        File file = new File(getCacheDirectory(), name);
        // Adds a counter prefix until the name is free: if my_song.mp3 is taken, 1_my_song.mp3,
        // then 2_my_song.mp3. The path is not stored here; it counts as used only after
        // setSavePath records it.
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
            file = new File(getCacheDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setSavePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setAvailable(String key, boolean available) {
        item(key).available = available;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener is called while this map's lock is held.
        onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        onStatusChanged(key, status);
    }

    private void onStatusChanged(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /** Takes the other map's items, which replace this map's items of the same addresses. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copies the other map under its lock and releases that lock before taking this map's, so
        // the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Removing first makes item() add the address again at the end, so merged items
                // become the newest and may evict older ones.
                items.remove(entry.getKey());
                CacheItem item = item(entry.getKey());
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                item.filePath = entry.getValue().filePath;
                item.available = entry.getValue().available;
            }
        }
    }

    /** The item of the address, added as the newest when missing; the oldest go past the size. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            // With maxSize 2 and items a and b, adding c makes the size 3, so a is removed and its
            // file deleted. The size-above-1 check keeps the item just added.
            while (items.size() > maxSize && items.size() > 1) {
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                deleteFile(entry.getKey(), entry.getValue().filePath);
            }
        }
        return item;
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(deleted -> {
                // The field is read when the deletion finishes, not when it was started.
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(key, path, deleted);
                }
            }).execute(path);
        }
    }

    synchronized void save(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Status and progress are not written, so a loaded map starts them at whatever a
                // new CacheItem holds.
                out.write(entry.getKey() + '\t' + item.filePath + '\t' + item.available + '\n');
            }
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The -1 limit keeps empty fields, so "k", an empty path and "false" still make
                // three fields; lines with any other field count are skipped.
                String[] fields = line.split("\t", -1);
                if (fields.length == 3) {
                    // Goes through item(), so a file with more lines than the default size keeps
                    // the last ones and deletes the files of those dropped; a repeated address
                    // overwrites its earlier line in place.
                    CacheItem item = map.item(fields[0]);
                    item.filePath = fields[1];
                    item.available = Boolean.parseBoolean(fields[2]);
                }
            }
        }
        return map;
    }
}
