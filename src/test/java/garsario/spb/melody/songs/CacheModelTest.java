/*
 * Checks the service's delete, read and set methods and its size limit with one song already
 * downloaded, then AudioCacheMap alone: eviction in access order, names from createFilename, and
 * mergeFrom.
 */
package garsario.spb.melody.songs;

import static garsario.spb.melody.songs.AudioCacheService.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting, reading and setting items, and the cache's size; the map's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheModelTest {

    private Host host;
    private SongServer server;
    private String song;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new SongServer();
        song = server.serve("/song.mp3", "audio/mpeg", SongServer.song(100));
        // Each test starts with song downloaded and cached; clearing the broadcasts leaves only
        // the ones the test itself causes.
        host.service.startDownload(song);
        host.run();
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void deletesCachedSong() throws Exception {
        File file = new File(host.service.getPath(song));
        host.send(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, song));
        assertEquals(song, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(host.service.isCached(song));
        assertEquals(CacheItem.Status.READY, host.service.getItem(song).status);
        // With the file gone and the flag cleared there is nothing left to delete, so a second
        // call returns false.
        assertFalse(host.service.deleteCached(song));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItems() throws Exception {
        AudioCacheService service =
            ((LocalBinder<AudioCacheService>)host.service.onBind(new Intent())).getService();
        String uri = "http://127.0.0.1/other.mp3";
        assertFalse(service.isTracked(uri));
        service.setProgressAndStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        // Same status again: AudioCacheMap.setStatus notifies only on a change, so the single
        // DOWNLOADING broadcast checked below comes from the call above.
        service.setStatus(uri, CacheItem.Status.DOWNLOADING);
        service.setProgress(uri, 50);
        service.setCachedFlag(uri, true);
        assertTrue(service.isTracked(uri));
        assertTrue(service.isCached(uri));
        assertEquals(50, service.getItem(uri).progress);
        // uri has no file name, and pathOf turns an empty name into an empty path rather than the
        // directory.
        assertEquals("", service.getPath(uri));
        assertEquals(new File(service.getCacheDirectory(), service.getFilename(song)).getPath(),
            service.getPath(song));
        host.run();
        assertEquals(1, host.broadcasts.size());
        assertEquals("DOWNLOADING", host.broadcasts.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedSong() throws Exception {
        File file = new File(host.service.getPath(song));
        // song is the eldest item, so the last of these defaultCacheSize() new URIs makes one item
        // too many and evicts it; as it is cached, its file is deleted and the delete listener
        // reports it.
        for(int i = 0; i < defaultCacheSize(); i++) {
            host.service.setCachedFlag("http://127.0.0.1/" + i, false);
        }
        assertEquals(song, host.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(host.service.isTracked(song));
    }

    @Test
    public void mapKeepsRecentlyUsedItems() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setCached("a", true);
        map.setCached("b", true);
        // getItem goes through LinkedHashMap.get, which in access order moves a behind b, so
        // adding c past the limit of 2 evicts b.
        map.getItem("a");
        map.setCached("c", true);
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
    }

    @Test
    public void createdFilenamesKeepTheExtensionAndAreNotInUse() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // createFilename takes .mp3 from the last path segment b.mp3, leaving out the query, then
        // skips a1.mp3 on disk and a2.mp3 set here, and returns a3.mp3.
        map.setFilename("a", "a2.mp3");
        // a1.mp3 is on disk: the song downloaded in setUp.
        assertEquals("a3.mp3", map.createFilename("http://127.0.0.1/songs/b.mp3?x=1"));
    }

    @Test
    public void mergeKeepsTheNewerItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename("a", "a1.mp3");
        map.setFilename("b", "a2.mp3");
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setFilename("b", "a3.mp3");
        // putAll replaces b's item with the newer map's and keeps a, which only the older map has.
        map.mergeFrom(newer);
        assertEquals("a1.mp3", map.getFilename("a"));
        assertEquals("a3.mp3", map.getFilename("b"));
    }
}
