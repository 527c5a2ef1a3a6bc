package garsario.spb.melody.songs;

import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps URIs to their cache items. It holds at most size items: when one more comes in, the least
 * recently used item leaves, its cached file is deleted and deleteListener is told. The saver,
 * loader and updater touch maps from worker threads, so the methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Size 0: every item put in is removed at once, and its file is deleted if it is cached.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cache folder in the app's own storage. Maps are built without a Context, so
     * AudioCacheService.onCreate sets it once for all of them.
     */
    static String directory = "";

    StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Kept in access order, least recently used first.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true sets access order, so every get, including through getItem,
        // counts as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. For example, with maxSize 2, the third URI makes
                // size() 3, and the eldest entry leaves.
                boolean isFull = size() > maxSize;
                // Only a cached item has a file to delete. An uncached item leaves without a
                // listener call.
                if(isFull && eldest.getValue().cached) {
                    // An item with no file name gives the path "". Deleting it fails, and the
                    // listener gets success false.
                    String path = pathOf(eldest.getValue());
                    boolean success = new File(path).delete();
                    // The field is read at eviction time, so a listener set after construction is
                    // still told.
                    if(AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return isFull;
            }
        };
    }

    private static String pathOf(CacheItem item) {
        // An empty file name gives "", not the directory itself.
        return item.filename.length() > 0
            ? new File(directory, item.filename).getPath()
            : "";
    }

    /**
     * Callers hold the map's lock. The put can evict another URI's item.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized String getFilename(String uri) {
        return getItem(uri).filename;
    }

    public synchronized String getPath(String uri) {
        return pathOf(getItem(uri));
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /**
     * containsKey does not count as a use, so checking does not change which item leaves next.
     */
    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An unknown URI gets a fresh empty item that is not added, so reading never grows the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setFilename(String uri, String filename) {
        track(uri).filename = filename;
    }

    public synchronized void setCached(String uri, boolean cached) {
        track(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = track(uri);
        // The listener fires only on a real change. Setting the same status twice gives one call.
        if(item.status != status) {
            item.status = status;
            if(statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        // Progress is set first, so a status listener already sees the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * A name for the URI's file that no item and no file in the directory has yet, ending with the
     * extension of the URI's last path segment: "a1.mp3", "a2.mp3", ...
     */
    public synchronized String createFilename(String uri) {
        // The query is not part of the last segment. For example, ".../songs/b.mp3?x=1" gives
        // "b.mp3", so the extension is ".mp3". With no segment or no dot, there is no extension.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        Set<String> used = new HashSet<>();
        for(CacheItem item : items.values()) {
            used.add(item.filename);
        }
        String filename;
        int n = 0;
        // Counting starts at a1. For example, if a1.mp3 is on disk and a2.mp3 is in use, the
        // result is a3.mp3.
        do {
            filename = "a" + (++n) + extension;
        } while(used.contains(filename) || new File(directory, filename).exists());
        return filename;
    }

    /**
     * Puts the other map's items in, replacing those of the same URI: they are the newer ones.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The two locks are taken one after the other, never together, so two maps merging into
        // each other cannot deadlock. putAll counts every merged item as used and can evict items.
        Map<String, CacheItem> newer;
        synchronized(other) {
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized(this) {
            items.putAll(newer);
        }
    }
}
