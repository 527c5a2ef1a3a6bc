package garsario.spb.melody.songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name,
 * one line per item: URI, file name, cached flag, status and progress, separated by tabs. It
 * broadcasts SAVED, or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The offset gives each foreground service its own notification ID.
     */
    static final int ID = AudioCacheService.ID + 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Android stops an app whose service, started with startForegroundService, does not call
        // startForeground in time.
        startForeground(ID, notification(this));
    }

    /**
     * The notification of a cache file service in the foreground, on the cache service's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The result is ERROR when no map is registered under the name and when writing fails.
        String result = "ERROR";
        if(cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch(IOException e) {
            }
        }
        Intent reply = new Intent("garsario.spb.melody.songs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes cache to the app's private file filename.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's content rather than appending.
        try(Writer writer = new BufferedWriter(new OutputStreamWriter(
            context.openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8))
        ) {
            // Holding the map's lock keeps other threads from changing the items mid-loop. The
            // lines come out least recently used first, and read puts them back in the same order.
            synchronized(cache) {
                for(Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // The status is written as its enum name, which read turns back with valueOf.
                    // The five fields must stay in read's order.
                    writer.write(entry.getKey() + "\t" + item.filename + "\t" + item.cached
                        + "\t" + item.status + "\t" + item.progress + "\n");
                }
            }
        }
    }
}
