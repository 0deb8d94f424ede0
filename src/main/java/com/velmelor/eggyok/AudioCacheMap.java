package com.velmelor.eggyok;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URL, least recently used first. Past its size the eldest item is dropped
 * and its file deleted. Its text form holds one item a line: URL, state, flag, progress and
 * path, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing; it stands for a cache not yet set up. */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get() moves an item to the youngest end, while containsKey() and iteration
        // leave the order alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put and keeps at most size items; with size 0 every added item
                // is dropped at once.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        // Nothing is reported when the path is empty or no file exists.
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, path, success);
            }
        }
    }

    /** The item for url, added if the map does not track it yet. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /** True when the item's file is in the cache and its path is known. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String url) {
        // Counts as use, moving the item to the youngest end; an untracked url gets an empty item
        // that is not added.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String url) {
        return getItem(url).state;
    }

    public void setState(String url, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(url).state = state;
        }
        // The listener is called after the lock is released, so it runs without holding this map.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public synchronized void setFlag(String url, boolean flag) {
        item(url).flag = flag;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Progress and state are set under separate locks, so a reader may see the new progress with
     * the old state.
     */
    public void setProgress(String url, int progress, CacheItem.CacheItemState state) {
        setProgress(url, progress);
        setState(url, state);
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /** A path in getDirectory() where no file is yet, named after the last segment of url. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become '_': "my
        // song!.mp3" gives "my_song_.mp3".
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A leading dot is not an extension: ".mp3" keeps base ".mp3" and no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A name is taken only if neither it nor its partial file exists: "a.mp3", then "a-1.mp3",
        // "a-2.mp3".
        for (int i = 1; file.exists() || new File(file.getPath() + FileDownloader.PARTIAL_SUFFIX).exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /** Where the download of url is written until it completes. */
    public String getPartialPath(String url) {
        String path = getPath(url);
        return path.length() > 0 ? path + FileDownloader.PARTIAL_SUFFIX : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** Copies the items of other into this map, replacing those it has under the same URLs. */
    public void copyFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copying the entries first means the two maps' locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.path = from.path;
                item.state = from.state;
                item.flag = from.flag;
                item.progress = from.progress;
                // Each put counts as use and may evict this map's eldest item and delete its file.
                items.put(entry.getKey(), item);
            }
        }
    }

    /** Writes the text form, eldest item first. */
    public synchronized void write(Writer out) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.flag + "\t" + item.progress
                    + "\t" + item.path + "\n");
        }
    }

    /** Adds the items of a text form to this map. */
    public synchronized void read(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // The -1 limit keeps trailing empty fields, so a line with an empty path still splits
            // into five.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Malformed cache entry: " + line);
            }
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheItemState.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed cache entry: " + line, e);
            }
            item.flag = Boolean.parseBoolean(fields[2]);
            item.path = fields[4];
            items.put(fields[0], item);
        }
    }
}
