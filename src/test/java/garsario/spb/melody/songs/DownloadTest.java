/*
 * Downloads songs served by SongServer through a service driven by Host and checks statuses,
 * broadcasts, file contents, the progress notification and autoplay, then the refusals: a
 * non-audio reply or HTTP error, a song already cached, an empty URI and no network.
 */
package garsario.spb.melody.songs;

import static garsario.spb.melody.songs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Downloading a song into the cache, and its checked mistakes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Host host;
    private SongServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new SongServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    @Test
    public void downloadsSongsIntoTheCache() throws Exception {
        byte[] first = SongServer.song(200000);
        byte[] second = SongServer.song(1000);
        String a = server.serve("/a.mp3", "audio/mpeg", first);
        String b = server.serve("/b.mp3", "audio/mpeg", second);
        NotificationManager manager =
            (NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = new ArrayList<>();
        // The filter lists CATEGORY_DEFAULT because FileDownloader adds it to every reply; on each
        // PROGRESS broadcast the receiver records the service's current notification under ID.
        IntentFilter progress = new IntentFilter("garsario.spb.melody.songs.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(shadowOf(manager).getNotification(ID));
            }
        }, progress);
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), 0);
        // a goes in as an intent with autoplay and b is started directly; run then works through
        // both, and the last PROGRESS notification is b's.
        host.send(download(a).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        assertTrue(host.service.startDownload(b));
        host.run();

        List<String> statuses = new ArrayList<>();
        for(Intent intent : host.broadcasts) {
            // Only a's status changes are collected, in the order they were broadcast.
            if(BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                && a.equals(intent.getStringExtra(EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(host.actions().contains(BROADCAST_DOWNLOADING));
        assertEquals(host.service.getPath(b),
            host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(first, Files.readAllBytes(new File(host.service.getPath(a)).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(host.service.getPath(b)).toPath()));
        assertTrue(host.service.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(b).status);
        // The autoplay PendingIntent given with a is the first app-wide broadcast.
        assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // The last recorded notification comes from b's final PROGRESS broadcast, so it shows b's
        // file name and a progress equal to b's full length.
        Notification notification = notifications.get(notifications.size() - 1);
        assertEquals(host.service.getFilename(b), shadowOf(notification).getContentText());
        assertEquals(second.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void htmlReplyAndHttpErrorEndInError() throws Exception {
        // FileDownloader compares only "text/html" from this header with
        // EXTRA_UNACCEPTABLE_MIME_TYPES, and /missing.mp3 is never served; both are expected to
        // end with ERROR status and no file left behind.
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes());
        for(String uri : new String[] { page, server.url("/missing.mp3") }) {
            host.send(download(uri));
            host.run();
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(uri).status);
            assertFalse(new File(host.service.getPath(uri)).exists());
        }
        // One ERROR broadcast per failed URI, two in all.
        assertEquals(2, host.actions().stream().filter(BROADCAST_ERROR::equals).count());
    }

    @Test
    public void songAlreadyInCacheIsNotDownloadedAgain() throws Exception {
        String a = server.serve("/a.mp3", "audio/mpeg", SongServer.song(100));
        host.send(download(a));
        host.run();
        // The second request is answered with ALREADY_IN_CACHE and no downloader service is queued
        // for it.
        host.send(download(a));
        assertEquals(a, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        assertNull(shadowOf(host.application).getNextStartedService());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void emptyUriOrNoNetworkStartsNothing() {
        // Refused while the network is still up, so the empty URI alone causes it.
        assertFalse(host.service.download("", false, false, null));
        ConnectivityManager connectivity =
            (ConnectivityManager)host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This network info makes NetworkUtil.isOnline return false, since isConnected is false;
        // startDownload is then expected to return false, start no service and post no foreground
        // notification.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.DISCONNECTED));
        assertFalse(host.service.startDownload(server.url("/a.mp3")));
        assertNull(shadowOf(host.application).getNextStartedService());
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }
}
