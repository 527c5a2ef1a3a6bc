package garsario.spb.melody.songs;

/**
 * The type that AudioCacheService implements. The service holds no member of it.
 */
public interface CacheEventListener {
}
