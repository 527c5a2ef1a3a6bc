package garsario.spb.melody.songs;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
    /**
     * Called from AudioCacheMap.setStatus while it holds the map's lock, and only when the status
     * really changes.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
