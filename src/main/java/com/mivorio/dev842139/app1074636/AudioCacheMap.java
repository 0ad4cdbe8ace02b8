package com.mivorio.dev842139.app1074636;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records, by source URI, in the order the tracks were last downloaded or
 * played. When the downloaded files outgrow the cache size (in megabytes), the map deletes the
 * oldest and reports each delete to its delete listener; status changes go to its status
 * listener. It is used from several threads.
 */
public class AudioCacheMap {

    /**
     * A map of size 0: any DOWNLOADED status set on it makes trim delete every file it holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * Both listeners are read once into a local before each call, so another thread may swap them
     * at any time.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheStatusCallback.CacheStatusListener statusListener;

    /**
     * The cache size in bytes; e.g. 50 megabytes gives 50 * 1024 * 1024 = 52,428,800.
     */
    private final long maxBytes;
    /**
     * Insertion order is recency order: setStatus moves DOWNLOADED and PLAYING records to the end,
     * and trim deletes from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int cacheSizeMegabytes, DeleteListener deleteListener) {
        // The long factors keep the product from overflowing int; in int arithmetic 4096 megabytes
        // would wrap to 0.
        this.maxBytes = cacheSizeMegabytes * 1024L * 1024L;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** The map holds a playable downloaded file for the URI. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.isFile;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** A copy of the URI's record, or the shared empty one. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Must be called under this map's lock; an unknown URI gets a new record at the end of the
     * order.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            entry(uri).status = status;
            if (status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING) {
                // Most recently used last, so the oldest is deleted first.
                items.put(uri, items.remove(uri));
            }
        }
        // The listener is called after the lock is released, so a slow listener does not block
        // other threads using the map.
        notifyStatus(uri, status);
        // Trimming runs only when a track becomes DOWNLOADED.
        if (status == CacheItem.Status.DOWNLOADED) {
            trim();
        }
    }

    public void setProgressStatus(String uri, int millis, CacheItem.Status status) {
        synchronized (this) {
            entry(uri).progress = millis;
        }
        // The progress is stored first, so the status listener is told after the new position is
        // in the record.
        setStatus(uri, status);
    }

    /** A changed position counts as a change of the record, so the status listener hears it. */
    public void setProgress(String uri, int millis) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(uri);
            item.progress = millis;
            status = item.status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setPlayable(String uri, boolean playable) {
        entry(uri).isFile = playable;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        // Never null: a missing record or path gives an empty string.
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        entry(uri).path = fileName;
    }

    /** The downloaded file's full path, or "" when the URI has no file name. */
    public String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.isEmpty() ? "" : new File(getCacheDirPath(), fileName).getPath();
    }

    /** A file name for the URI's download: its last path segment, made unique by the URI's hash. */
    public String createFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole URI with its query, so URIs that differ only after '?' get
        // different names; an empty last segment, as in a URI ending in '/', becomes "track".
        return Integer.toHexString(uri.hashCode()) + "_" + (name.isEmpty() ? "track" : name);
    }

    public String getCacheDirPath() {
        File folder = SaveInternalWorker.getCacheFolder();
        return folder != null ? folder.getPath() : "";
    }

    /** Copies the other map's records into this one; they replace this map's records of the same URIs. */
    public void merge(AudioCacheMap other) {
        // The other map's records are copied under its lock and added under this one, so the two
        // locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll keeps an existing URI at its old place in the order; new URIs go to the end.
            items.putAll(copies);
        }
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        CacheStatusCallback.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** Deletes the oldest downloaded files until the rest fit the cache size. */
    private void trim() {
        // Deletes are collected under the lock and reported after it, so listeners run without
        // holding the map.
        List<String[]> deleted = new ArrayList<>();
        List<Boolean> results = new ArrayList<>();
        synchronized (this) {
            // E.g. with a 10 MB limit and files of 6, 5 and 4 MB from oldest to newest, the total
            // of 15 MB drops to 9 MB once the oldest is deleted, and the loop stops.
            long total = 0;
            for (String uri : items.keySet()) {
                total += cachedBytes(uri);
            }
            // Walks from the least recently used record; newer files go too while the total still
            // exceeds the limit.
            for (Iterator<String> uris = items.keySet().iterator(); total > maxBytes && uris.hasNext(); ) {
                String uri = uris.next();
                long bytes = cachedBytes(uri);
                if (bytes > 0) {
                    String path = getPath(uri);
                    boolean success = new File(path).delete();
                    CacheItem item = items.get(uri);
                    // The record is kept but no longer counts as a cached file.
                    item.isFile = false;
                    item.status = CacheItem.Status.READY;
                    // A failed delete does not lower the total, so the loop goes on to newer
                    // files.
                    total -= success ? bytes : 0;
                    deleted.add(new String[]{uri, path});
                    results.add(success);
                }
            }
        }
        DeleteListener listener = deleteListener;
        for (int i = 0; i < deleted.size(); i++) {
            if (listener != null) {
                listener.onDelete(deleted.get(i)[0], deleted.get(i)[1], results.get(i));
            }
            notifyStatus(deleted.get(i)[0], CacheItem.Status.READY);
        }
    }

    /**
     * Only called under the lock for a key in the map; a record that is no file or has no path
     * counts 0 bytes, and File.length gives 0 for a missing file.
     */
    private long cachedBytes(String uri) {
        CacheItem item = items.get(uri);
        return item.isFile && item.path != null ? new File(getCacheDirPath(), item.path).length() : 0;
    }

    /** Writes the records as JSON. */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("isFile", item.isFile)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads records that {@link #write} wrote to the file. */
    synchronized void read(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            // Line breaks are dropped when the lines are joined; JSON needs none between its
            // tokens.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line);
            }
        }
        try {
            JSONArray entries = new JSONObject(text.toString()).getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject json = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                // org.json leaves a null path out when writing, so an absent path reads back as
                // null.
                item.path = json.optString("path", null);
                item.isFile = json.getBoolean("isFile");
                // An unknown status name throws IllegalArgumentException, which becomes an
                // IOException below like bad JSON.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                // Read records are added to those the map already holds and replace records of the
                // same URI.
                items.put(json.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file", e);
        }
    }
}
