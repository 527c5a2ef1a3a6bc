/*
 * Runs one download per start intent on the IntentService worker thread, so downloads queue one
 * after another and never overlap. Each reply comes from reply, which copies all of the start
 * intent's extras, so receivers can tell downloads apart by EXTRA_FROM_URI or EXTRA_TO_PATH;
 * broadcastError adds only the message. The HTTP status and the content type are checked before
 * the target file is opened.
 */
package garsario.spb.melody.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI into EXTRA_TO_PATH on its worker thread and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR through the local broadcast manager. Each broadcast carries
 * back every extra the download was started with. A failed download leaves no partial file.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "garsario.spb.melody.songs.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // DOWNLOADING goes out before the existence check, so a refused download still sends
        // DOWNLOADING and then ERROR.
        broadcast(reply(intent, "DOWNLOADING"));
        if(file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File exists: " + file);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 pass, while 304 gives 3 and
            // 404 gives 4, both thrown as IOException and ending in ERROR.
            if(code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameter is compared, trimmed and lower-cased:
            // "text/html; charset=utf-8" becomes "text/html", so list entries must be written in
            // that form.
            if(type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase())
            ) {
                throw new IOException("Unacceptable content type " + type);
            }
            // HttpURLConnection gives -1 when the length is unknown, and that -1 is then sent as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try(InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file)
            ) {
                byte[] buffer = new byte[65536];
                int count;
                // One PROGRESS broadcast per read, each with the running total; a 200000-byte body
                // read with this 65536-byte buffer yields at least four.
                while((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    broadcast(reply(intent, "PROGRESS")
                        .putExtra("garsario.spb.melody.songs.extra.PROGRESS_BYTES", done)
                        .putExtra("garsario.spb.melody.songs.extra.TOTAL_BYTES", total));
                }
            }
            broadcast(reply(intent, "DOWNLOADED"));
        } catch(IOException e) {
            // Also runs when the failure came before the file was opened; with EXTRA_OVERWRITE
            // this removes an earlier file at that path too.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent intent, String event) {
        Intent reply = new Intent(BROADCAST + event);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on the intent has
        // to be in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        return reply;
    }

    private void broadcastError(Intent intent, String message) {
        broadcast(reply(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
