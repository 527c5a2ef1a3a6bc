package garsario.spb.melody.songs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService in Robolectric as Android would host it. It loads the cache
 * file -Dcache, downloads each URL of -Duris, saves the cache, and prints every broadcast the
 * service sent and each URL's item.
 *   mvn -B test -Dtest=Start -Dcache=songs.cache -Duris=http://127.0.0.1:8000/a.mp3,...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String cache = System.getProperty("cache", "songs.cache");
        // With no -Duris this yields one empty string, so one download with an empty URI is still
        // sent.
        String[] uris = System.getProperty("uris", "").split(",");
        Host host = new Host();
        // All intents are queued before run, so the service sees load first, then each download,
        // then save.
        host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
            .putExtra(AudioCacheService.EXTRA_FILENAME, cache));
        for(String uri : uris) {
            host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        }
        host.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
            .putExtra(AudioCacheService.EXTRA_FILENAME, cache));
        host.run();
        for(Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        for(String uri : uris) {
            CacheItem item = host.service.getItem(uri);
            System.out.println(uri + ": " + item.status + ", cached " + item.cached
                + ", " + host.service.getPath(uri));
        }
    }
}
