package garsario.spb.melody.songs;

/**
 * The state of one URI in the audio cache: the name of its file in the cache directory, whether
 * that file holds the download, and the download's status and progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty string rather than null, so path building and createFilename need no null check.
     */
    public String filename = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
