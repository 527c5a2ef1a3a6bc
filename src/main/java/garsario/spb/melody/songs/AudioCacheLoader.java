package garsario.spb.melody.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file EXTRA_FILENAME, written by AudioCacheSaver, into a new cache map,
 * registers it under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, passing back
 * EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean isMergeAndDelete =
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // Stays LOADED unless the not-found mark or a failed read below replaces it.
        String result = "LOADED";
        // A file that the service marked not found has been merged and deleted already.
        if(isMergeAndDelete
            && getSharedPreferences(AudioCacheService.PREF_KEY, MODE_PRIVATE)
                .getBoolean(AudioCacheService.PREF_NOTFOUND + filename, false)
        ) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after the whole file has been read, so a read that
                // fails registers nothing.
                AudioCacheService.registerCache(filename, read(this, filename));
            } catch(FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch(IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // The result is the last part of the action, so receivers filter on LOADED, FILE_NOT_FOUND
        // or ERROR.
        Intent reply = new Intent("garsario.spb.melody.songs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, isMergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads the app's private file filename into a new cache map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A file with more lines than defaultCacheSize drops its earliest lines while reading, and
        // dropping a cached item deletes that item's file.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(
            context.openFileInput(filename), StandardCharsets.UTF_8))
        ) {
            String line;
            while((line = reader.readLine()) != null) {
                // A limit of -1 keeps empty fields at the end, so a line always yields one field
                // more than it has tabs.
                String[] fields = line.split("\t", -1);
                // The field order matches AudioCacheSaver.write: URI, file name, cached flag,
                // status, progress.
                cache.setFilename(fields[0], fields[1]);
                cache.setCached(fields[0], Boolean.parseBoolean(fields[2]));
                cache.setProgressAndStatus(fields[0], Integer.parseInt(fields[4]),
                    CacheItem.Status.valueOf(fields[3]));
            }
        }
        return cache;
    }
}
