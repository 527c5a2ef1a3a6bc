package garsario.spb.melody.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in the cache file it was started for, when that file is no longer the
 * active one: EXTRA_KEY becomes cached at EXTRA_PATH in EXTRA_AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from the file), and the file is saved. It broadcasts SAVED or
 * ERROR with every extra it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
        "garsario.spb.melody.songs.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final int ID = AudioCacheService.ID + 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if(!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            // A registered map is updated in memory as well, so its holder sees the download.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if(cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            // Only the name is kept; the path comes back through the map's directory. A missing
            // EXTRA_PATH throws NullPointerException and ends in ERROR.
            cache.setFilename(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch(IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("garsario.spb.melody.songs.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra, so a receiver can tell which download and which file it
        // concerns.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
