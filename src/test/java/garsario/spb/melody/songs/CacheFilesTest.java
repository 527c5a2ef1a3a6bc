/*
 * Drives the cache service through Host and checks cache files end to end: a save read back by a
 * second Host, loads that overlap, a missing file, a download recorded in a file that stopped
 * being active, and an old file merged into the active one. Each test starts with a song served by
 * SongServer at the URL held in song.
 */
package garsario.spb.melody.songs;

import static garsario.spb.melody.songs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving, loading and merging cache files, and downloads of another file. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    private Host host;
    private SongServer server;
    private String song;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new SongServer();
        song = server.serve("/song.mp3", "audio/mpeg", SongServer.song(100));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Intent withFile(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        host.service.startDownload(song);
        host.run();
        String path = host.service.getPath(song);
        host.send(withFile(ACTION_SAVE_CACHE, "songs.cache"));
        assertEquals("songs.cache", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // Nothing changed since the save just above, so with EXTRA_ONLY_IF_CHANGED no saver
        // service is started.
        host.send(withFile(ACTION_SAVE_CACHE, "songs.cache").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(host.application).getNextStartedService());

        // The checks below cover the round trip of file name, cached flag and status through the
        // tab-separated line of AudioCacheSaver.write and AudioCacheLoader.read.
        Host fresh = new Host();
        fresh.send(withFile(ACTION_LOAD_CACHE, "songs.cache"));
        assertEquals("songs.cache", fresh.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(fresh.service.isCached(song));
        assertEquals(path, fresh.service.getPath(song));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.service.getItem(song).status);
    }

    @Test
    public void loadThatEndsAfterAnotherFileBecameCurrentCanBeRepeated() throws Exception {
        host.send(withFile(ACTION_SAVE_CACHE, "a.cache"));
        host.await(BROADCAST_SAVED);
        Host fresh = new Host();
        // Both loads are queued before run, so a.cache's load finishes after b.cache was
        // requested; the two later requests for a.cache must still end in LOADED for it.
        fresh.send(withFile(ACTION_SAVE_CACHE, "b.cache"));
        fresh.send(withFile(ACTION_LOAD_CACHE, "a.cache"));
        fresh.send(withFile(ACTION_LOAD_CACHE, "b.cache"));
        fresh.run();
        fresh.send(withFile(ACTION_LOAD_CACHE, "a.cache"));
        fresh.send(withFile(ACTION_LOAD_CACHE, "a.cache"));
        assertEquals("a.cache", fresh.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void loadingMissingFileEndsInError() throws Exception {
        // No file of that name was saved, so openFileInput in AudioCacheLoader.read throws
        // FileNotFoundException; the test expects the service's error broadcast and never LOADED.
        host.send(withFile(ACTION_LOAD_CACHE, "missing.cache"));
        host.await(BROADCAST_ERROR);
        assertFalse(host.actions().contains(BROADCAST_LOADED));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        host.send(withFile(ACTION_LOAD_CACHE, "a.cache"));
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), 0);
        // b.cache is requested while the download is pending, so the finished download belongs to
        // a.cache, which by then is no longer active.
        host.service.download(song, false, true, play);
        host.send(withFile(ACTION_LOAD_CACHE, "b.cache"));
        assertEquals(song, host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The item goes to a.cache's registered map and becomes the first field of that file's
        // first line, while the now active map does not track it.
        assertFalse(host.service.isTracked(song));
        assertTrue(getCache("a.cache").isCached(song));
        assertTrue(new String(Files.readAllBytes(
            host.application.getFileStreamPath("a.cache").toPath())).startsWith(song + "\t"));
        // The PendingIntent given to download is the first app-wide broadcast, and the service has
        // left the foreground by the end.
        assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void oldCacheFileIsMergedIntoTheActiveOneAndDeleted() throws Exception {
        host.service.setCachedFlag("old", true);
        host.send(withFile(ACTION_SAVE_CACHE, "old.cache"));
        host.await(BROADCAST_SAVED);
        host.send(withFile(ACTION_LOAD_CACHE, "current.cache"));
        host.run();
        host.service.setCachedFlag("new", true);
        // Loaded with EXTRA_MERGE_AND_DELETE, old.cache's items end up in the service and in
        // current.cache's registered map, beside the item set after current.cache became active.
        Intent merge = new Intent(host.application, AudioCacheLoader.class)
            .putExtra(EXTRA_FILENAME, "old.cache")
            .putExtra(EXTRA_MERGE_AND_DELETE, true);
        host.application.startService(merge);
        assertEquals("old.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.service.isCached("old"));
        assertTrue(host.service.isCached("new"));
        assertTrue(getCache("current.cache").isCached("old"));
        File old = host.application.getFileStreamPath("old.cache");
        // The deletion happens later, so poll every 10 ms while running queued work, for at most
        // 500 rounds, about five seconds.
        for(int i = 0; old.exists() && i < 500; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertFalse(old.exists());

        // A file marked not found is not merged again, even when it turns up.
        old.createNewFile();
        host.broadcasts.clear();
        // AudioCacheLoader finds the PREF_NOTFOUND preference for old.cache and never reads the
        // empty file; nothing is expected to reach host.broadcasts.
        host.application.startService(merge);
        host.run();
        assertTrue(host.broadcasts.isEmpty());
    }
}
