/*
 * Tracks which remote audio URIs have been downloaded into cache files, and runs a download, load,
 * save and update pipeline by starting helper services with intents and handling their local
 * broadcasts in four inner receivers, all registered in onCreate. Each download accepted by
 * download() bumps a foreground counter and joins pendingDownloads; each end broadcast removes it
 * again, and when the counter reaches zero the map is saved if it changed and the service leaves
 * the foreground. Status changes reach statusListener, which stamps lastChangeTime; comparing that
 * with lastSaveTime decides whether a save is due. A static registry keyed by cache filename
 * shares maps, so switching files can reuse or merge them.
 */
package garsario.spb.melody.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages downloads of audio files into the audio cache
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * One notification ID serves both startForeground and the progress updates in the downloader
     * receiver, so each progress notify replaces the same foreground notification instead of
     * adding another.
     */
    public final static int ID = R.id.audio_download_notification;
    /**
     * Actions accepted by onStartCommand. START and SET_ITEM only start the service; the other
     * actions carry their arguments in the EXTRA_ keys below.
     */
    public final static String ACTION_DELETE = "garsario.spb.melody.songs.AudioCache.action.DELETE";
    public final static String ACTION_DOWNLOAD = "garsario.spb.melody.songs.AudioCache.action.DOWNLOAD";
    public final static String ACTION_LOAD_CACHE = "garsario.spb.melody.songs.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE = "garsario.spb.melody.songs.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_SET_ITEM = "garsario.spb.melody.songs.AudioCache.action.SET_ITEM";
    public final static String ACTION_START = "garsario.spb.melody.songs.AudioCache.action.START";
    /**
     * Outgoing broadcasts are sent through the local broadcast manager with CATEGORY_DEFAULT, so
     * only receivers in this process that filter on that category get them.
     */
    public final static String BROADCAST_ALREADY_IN_CACHE = "garsario.spb.melody.songs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DELETED = "garsario.spb.melody.songs.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_DOWNLOADED = "garsario.spb.melody.songs.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DOWNLOADING = "garsario.spb.melody.songs.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_ERROR = "garsario.spb.melody.songs.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_LOADED = "garsario.spb.melody.songs.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_SAVED = "garsario.spb.melody.songs.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_STATUS_CHANGE = "garsario.spb.melody.songs.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_CANCELLED = "garsario.spb.melody.songs.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys shared with the downloader, loader, saver and updater services and with broadcast
     * listeners; one name can carry different data depending on the intent, e.g. EXTRA_FILENAME
     * holds a cache file name.
     */
    public final static String EXTRA_ACCEPT_HEADER = "garsario.spb.melody.songs.extra.ACCEPT_HEADER";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "garsario.spb.melody.songs.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_AUTOPLAY = "garsario.spb.melody.songs.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT= "garsario.spb.melody.songs.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_ERROR_MESSAGE = "garsario.spb.melody.songs.extra.ERROR_MESSAGE";
    public final static String EXTRA_FROM_URI = "garsario.spb.melody.songs.extra.FROM_URI";
    public final static String EXTRA_OVERWRITE = "garsario.spb.melody.songs.extra.OVERWRITE";
    public final static String EXTRA_FILENAME = "garsario.spb.melody.songs.extra.FILENAME";
    public final static String EXTRA_FILE = "garsario.spb.melody.songs.extra.FILE";
    public final static String EXTRA_KEY = "garsario.spb.melody.songs.extra.KEY";
    public final static String EXTRA_ONLY_IF_CHANGED = "garsario.spb.melody.songs.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_MERGE_AND_DELETE = "garsario.spb.melody.songs.extra.MERGE_AND_DELETE";
    public final static String EXTRA_PATH = "garsario.spb.melody.songs.extra.PATH";
    public final static String EXTRA_STATUS = "garsario.spb.melody.songs.extra.STATUS";
    public final static String EXTRA_TIMESTAMP = "garsario.spb.melody.songs.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "garsario.spb.melody.songs.extra.TO_PATH";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "garsario.spb.melody.songs.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Name of the private preferences file where markNotFound records cache files.
     */
    public final static String PREF_KEY = "AudioCacheService";
    /**
     * The preference key is this prefix followed by the cache filename.
     */
    static final String PREF_NOTFOUND = "notfound_";
    /**
     * Used both to create the channel on API 26+ and by the notification builder; the two must
     * match or the notification has no channel there.
     */
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0) {
            if(caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Passing a null cache unregisters the name. Null or empty names are ignored, and the registry
     * is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                // ConcurrentHashMap rejects null values, so a null cache must go through remove
                // rather than put.
                if(cache == null) {
                    caches.remove(filename);
                } else {
                    caches.put(filename, cache);
                }
            }
        }
    }

    /**
     * Flags a cache file in preferences as not found by storing true under PREF_NOTFOUND plus the
     * filename; apply() writes asynchronously, so the call returns before the value is on disk.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Cache file that cacheMap belongs to. Downloader broadcasts compare their cache-filename
     * extra with it to tell whether a download belongs to this map. It starts empty, so until a
     * file is switched to, only URIs the map tracks are handled.
     */
    String currentFilename = "";
    /**
     * The map in use. It is null after onDestroy, which is why the public accessors and setters
     * all check it first.
     */
    AudioCacheMap cacheMap;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so they must not run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Counts downloads that hold the foreground notification. It rises once for each download
     * that download() hands to the downloader. It falls when a tracked download ends, and is
     * clamped at zero.
     */
    private int activeDownloads;
    /**
     * Static, so it outlives a single service instance and is shared by all of them; it is created
     * lazily by registerCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * URIs handed to the downloader or reported as DOWNLOADING. It is reset to null whenever its
     * last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is in flight. load() ignores a second request for the same name
     * until a loader broadcast clears it.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver loads this file as soon as the current save ends,
     * whatever the outcome.
     */
    private String queuedFilename = "";
    /**
     * Time of the last status change or applied load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File currently being saved. It blocks a second save of the same name and identifies the
     * saver replies that belong to it.
     */
    private String savingFilename;
    /**
     * Captured when the save starts and copied into lastSaveTime on success, so a change made
     * while the save is running still counts as unsaved.
     */
    private long savingStartTime;
    private long lastSaveTime;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * mapListener is a field initializer and runs before this constructor body, so the new map
     * receives a non-null delete listener. The status listener is only attached in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }

    /**
     * Each accessor below delegates to the current map and falls back to "", false or
     * CacheItem.empty() once onDestroy has nulled cacheMap.
     */
    public final String getCacheDirectory() {
        return cacheMap != null
            ? cacheMap.getDirectory()
            : "";
    }

    public final String getFilename(String uriString) {
        return cacheMap != null
            ? cacheMap.getFilename(uriString)
            : "";
    }


    public final String getPath(String uriString) {
        return cacheMap != null
            ? cacheMap.getPath(uriString)
            : "";
    }


    public final boolean isCached(String uriString) {
        return cacheMap != null
            ? cacheMap.isCached(uriString)
            : false;
    }

    public final boolean isTracked(String uriString) {
        return cacheMap != null
            ? cacheMap.isTracked(uriString)
            : false;
    }

    public final CacheItem getItem(String uriString) {
        CacheItem item;
        if(cacheMap != null) {
            item = cacheMap.getItem(uriString);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * The setters below silently do nothing after onDestroy, when cacheMap is null.
     */
    public final void setCachedFlag(String uriString, boolean flag) {
        if(cacheMap != null) {
            cacheMap.setCached(uriString, flag);
        }
    }


    public final void setStatus(String uriString, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(uriString, status);
        }
    }

    public final void setProgress(String uriString, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(uriString, progress);
        }
    }

    public final void setProgressAndStatus(String uriString, int progress, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setProgressAndStatus(uriString, progress, status);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay. Returns download()'s accepted flag.
     */
    public final boolean startDownload(String uriString) {
        return download(uriString, false, false, null);
    }

    /**
     * ArraySet keeps one copy of each URI, so adding it both in download() and again on the
     * DOWNLOADING broadcast leaves a single entry.
     */
    private void addPendingDownload(String uriString) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uriString);
    }

    /**
     * Built once and then reused. Callers change the content text and progress on this shared
     * builder before each build(), so earlier settings carry over unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises activeDownloads by one. It must be matched by exactly one decrement in a
     * receiver, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(ID, notification);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uriString) {
        return pendingDownloads != null
            && uriString != null
            && pendingDownloads.contains(uriString);
    }

    /**
     * If no map is registered under the name, a fresh one is created, registered and filled by
     * starting a load. Otherwise the registered map is reused with this service's listeners
     * reattached, and with rememberAndDelete set it first absorbs the entries of the map being
     * left. currentFilename changes either way, which decides which downloader broadcasts count as
     * current.
     */
    final void switchToFile(String filename, boolean rememberAndDelete) {
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            // Starts the loader for the new name. Its LOADED reply is applied only while this name
            // is still currentFilename.
            load(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if(rememberAndDelete
                && cacheMap != null && cache != cacheMap
            ) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Ignores null, empty and already-loading names. loadingFilename is set before startService so
     * that a reply arriving early still finds the match. A queued request for the same file is
     * dropped because this call satisfies it.
     */
    final void load(String filename) {
        if(filename != null
            && filename.length() > 0
            && !filename.equals(loadingFilename)
        ) {
            Intent msgIntent = new Intent(this, AudioCacheLoader.class);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(msgIntent);
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Saves the map in use under the given name, which need not be currentFilename.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Skips null or empty names, a null map, and a name already being saved. The intent carries
     * only the filename, so the map is published in the static registry under that name first.
     * ContextCompat uses startForegroundService on API 26+ and startService below.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if(filename != null
            && filename.length() > 0
            && cache != null
            && !filename.equals(savingFilename)
        ) {
            Intent msgIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, msgIntent);
        }
    }

    /**
     * Example: with a change at 1000 ms and lastSaveTime still 900 ms, a save of currentFilename
     * starts.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save start counts
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Accepted only when a map exists, the key is non-empty, the device is online and the map
     * marks the key as cached. Accepted then means the request was taken, not that the file is
     * gone: the deletion runs in a background task and its result arrives later through the
     * callback. True is returned even when the path is empty and nothing is done.
     */
    public final boolean deleteCached(final String key) {
        boolean isAccepted = false;
        if(cacheMap != null
            && key != null && key.length() > 0
            && NetworkUtil.isOnline()
            && cacheMap.isCached(key)
        ) {
            final String path = cacheMap.getPath(key);
            if(path != null && path.length() > 0) {
                final File file = new File(path);
                if(file.exists()) {
                    // On success the item is reset to not cached with status READY and DELETED is
                    // broadcast; on failure an error carrying the path is broadcast and the flags
                    // stay as they were.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean isDeleted) {
                            if(isDeleted) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(
                                    key,
                                    getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    })
                    .execute(path);
                } else {
                    // The file is already missing, so only the flags are reset; no DELETED
                    // broadcast is sent on this path.
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            isAccepted = true;
        }
        return isAccepted;
    }

    /**
     * Relays the results of deletions done by the map itself into the same DELETED or ERROR
     * broadcasts that deleteCached sends.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String uriString, String path, boolean success) {
            if(success) {
                broadcastDeleted(uriString, path);
            } else {
                broadcastErrorMessage(
                    uriString,
                    getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };
    /**
     * Stamping lastChangeTime here is what makes saveIfChanged and the only-if-changed save see
     * edits. The broadcast goes out before the optional in-process listener is called.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Tells listeners that download() found an existing file and did not fetch it again.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FROM_URI, fromUri);
        extraIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(extraIntent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_STATUS_CHANGE);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must convert it back with valueOf.
        extraIntent.putExtra(EXTRA_STATUS, status.name());
        extraIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(extraIntent);
    }

    /**
     * Error with no message; EXTRA_FILE is present but empty, so receivers cannot tie it to an
     * item.
     */
    final void broadcastError() {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_ERROR);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(extraIntent);
    }


    /**
     * Error tied to a key, with a message for display.
     */
    final void broadcastErrorMessage(String key, String errorMsg) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_ERROR);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        extraIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(extraIntent);
    }

    /**
     * DELETED and DOWNLOADED use the same FROM_URI and TO_PATH extras as ALREADY_IN_CACHE.
     */
    final void broadcastDeleted(String key, String path) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_DELETED);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FROM_URI, key);
        extraIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(extraIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_DOWNLOADED);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FROM_URI, key);
        extraIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(extraIntent);
    }

    /**
     * The saver, loader and cancel broadcasts carry only the cache filename.
     */
    final void broadcastSaved(String srcFilename) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_SAVED);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FILENAME, srcFilename);
        broadcastManager.sendBroadcast(extraIntent);
    }

    final void broadcastLoaded(String srcFilename) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_LOADED);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FILENAME, srcFilename);
        broadcastManager.sendBroadcast(extraIntent);
    }

    final void broadcastCancelled(String srcFilename) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_CANCELLED);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FILENAME, srcFilename);
        broadcastManager.sendBroadcast(extraIntent);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached and its file exists,
     * or when it was just queued. It returns false for a null map, an empty URI, or when offline
     * with nothing cached.
     */
    public final boolean download(String uriString, boolean overwrite,
        boolean playAfterDownloading, PendingIntent autoPlayIntent)
    {
        boolean isQueued = false;
        if(isPending(uriString)) {
            isQueued = true;
        } else {
            if(cacheMap != null
                && uriString != null && uriString.length() > 0
            ) {
                // A cached flag whose file has vanished falls through to a fresh download, as does
                // overwrite.
                if(!overwrite && cacheMap.isCached(uriString)) {
                    String path = cacheMap.getPath(uriString);
                    File file = new File(path);
                    if(file.exists()) {
                        cacheMap.setStatus(uriString, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uriString, path);
                        isQueued = true;
                    }
                }
                if(!isQueued && NetworkUtil.isOnline()) {
                    // The foreground notification is started before the downloader so that the
                    // counter already includes this download when its end broadcast arrives.
                    startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                    );
                    cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    // A new filename is created and stored before the path is read, so
                    // EXTRA_TO_PATH points at the new name.
                    String filename = cacheMap.createFilename(uriString);
                    cacheMap.setFilename(uriString, filename);
                    Intent msgIntent = new Intent(this, FileDownloader.class);
                    msgIntent.putExtra(EXTRA_FROM_URI, uriString);
                    msgIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uriString));
                    msgIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    msgIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownloading);
                    // The current cache filename travels with the download, so the reply can be
                    // matched to this map or, after a file switch, routed to the updater.
                    msgIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    msgIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if(autoPlayIntent != null) {
                        msgIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }
                    msgIntent.putExtra(EXTRA_OVERWRITE, false);
                    // HTML responses are listed as unacceptable to the downloader, alongside the
                    // audio Accept header above.
                    ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    msgIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, types);
                    // The URI becomes pending only after the downloader has been started, so
                    // isPending stays false for offline or rejected calls.
                    startService(msgIntent);
                    addPendingDownload(uriString);
                    isQueued = true;
                }
            }
        }
        return isQueued;
    }

    /**
     * A downloader broadcast applies to this map when its cache filename is currentFilename or the
     * map tracks the URI. DOWNLOADED for another cache file is additionally forwarded to the
     * updater. Every end state of a tracked download releases one count of the foreground counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String srcFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // srcFile can be null when the downloader omits the extra; it then never counts as
            // current.
            boolean isCurrentFile = srcFile != null
                && srcFile.equals(currentFilename);
            if("garsario.spb.melody.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0
                    && (isCurrentFile
                       || cacheMap.isTracked(fromUri)
                   )
                ) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Re-adds the URI so that downloads started before the switch to this file are
                    // tracked too; ArraySet prevents a duplicate entry.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if("garsario.spb.melody.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ignoreEx) {
                                }
                            }
                        }
                        // Must be computed before the removal below, which would make isPending
                        // false.
                        boolean isReleased = isCurrentFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter is clamped at zero, and the map is saved before the
                        // foreground state is dropped, while the service is still in the
                        // foreground.
                        if(isReleased) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!isCurrentFile) {
                        // The download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(srcFile != null && !srcFile.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && path != null && !path.isEmpty()
                        ) {
                            Intent msgIntent =
                                new Intent("garsario.spb.melody.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, then overrides the cache name, key
                            // and path explicitly. The autoplay flag and intent therefore reach
                            // the updater and come back on its SAVED broadcast, unless autoplay
                            // was already sent above for a map that tracks the URI.
                            if(intent != null) {
                                msgIntent.putExtras(intent.getExtras());
                            }
                            msgIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, srcFile);
                            msgIntent.putExtra(EXTRA_KEY, fromUri);
                            msgIntent.putExtra(EXTRA_PATH, path);
                            if(cacheMap.isTracked(fromUri)) {
                                msgIntent.putExtra(EXTRA_AUTOPLAY, false);
                            }
                            android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this, msgIntent);
                        }
                    }
                }
            }
            // Only updates the notification; no status change or broadcast is made for progress.
            if("garsario.spb.melody.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0
                    && (
                        isCurrentFile || cacheMap.isTracked(fromUri)
                    )
                ) {
                    long progress = intent.getLongExtra("garsario.spb.melody.songs.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("garsario.spb.melody.songs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String toFilename = "";
                    if(toPath != null) {
                        // Example: "/x/audio/a.mp3" gives "a.mp3". A backslash is tried only when
                        // there is no forward slash, and a path with neither is shown whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if(lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if(lastSlash >= 0) {
                            toFilename = toPath
                                .substring(lastSlash + 1);
                        } else {
                            toFilename = toPath;
                        }
                    }
                    // Bytes are cast to int for setProgress. A missing total arrives as 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    notificationManager.notify(ID, notification);
                }
            }
            // The status is set to CANCELLED for any matching broadcast, but the counter is
            // released only for a current-file or pending download.
            if("garsario.spb.melody.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.isTracked(fromUri))
                ) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrentFile || isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Uses the message-bearing broadcast when the downloader supplied text, otherwise the
            // generic one.
            if("garsario.spb.melody.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.isTracked(fromUri))
                ) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(errorMsg != null && errorMsg.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMsg);
                    } else {
                        broadcastError();
                    }
                    // The release steps are the same as on CANCELLED: drop the pending entry,
                    // decrement, and at zero save and leave the foreground.
                    if(isCurrentFile || isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies count only when their filename equals savingFilename. Every outcome clears that
     * guard and then loads a queued file, so a load requested during a save runs once the save is
     * over.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("garsario.spb.melody.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String srcFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(srcFilename != null && srcFilename.equals(savingFilename)) {
                    // Only success advances lastSaveTime, so cancelled or failed saves keep the
                    // cache marked as unsaved. Changes made while the save ran stay unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(srcFilename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("garsario.spb.melody.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String srcFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(srcFilename != null && srcFilename.equals(savingFilename)) {
                    broadcastCancelled(srcFilename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("garsario.spb.melody.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String srcFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(srcFilename != null && srcFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A merge-and-delete LOADED folds the current map into a map loaded
     * from another file and then removes that file. A plain LOADED is applied only to the current
     * file. CANCELLED, ERROR and not-found clear the in-flight marker for the matching load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("garsario.spb.melody.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(loadedFilename != null && loadedFilename.length() > 0) {
                    // Merge mode applies only to a file other than the current one that has a map
                    // registered under its name. That map absorbs the entries of the map in use,
                    // becomes cacheMap, and is registered under currentFilename.
                    boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(isMergeAndDelete) {
                        boolean cacheOk = false;
                        if(loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
                            AudioCacheMap cache =
                                AudioCacheService.this.getCache(loadedFilename);
                            if(cache != null) {
                              cacheOk = true;
                              if(cache != null) {
                                  cache.deleteListener = mapListener;
                                  cache.statusListener = statusListener;
                                  if(cache != cacheMap && cacheMap != null) {
                                      cache.mergeFrom(cacheMap);
                                  }
                                  cacheMap = cache;
                                  registerCache(currentFilename, cacheMap);
                              }
                              // getFileStreamPath resolves the name inside the app's private files
                              // directory.
                              final File file = getFileStreamPath(loadedFilename);
                              final String path = file.getAbsolutePath();
                              if(file.exists()) {
                                  // The deletion result is ignored; the file is still marked not
                                  // found and unregistered below.
                                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                      @Override
                                      public final void onDeleteResult(boolean isDeleted) {
                                      }
                                  })
                                  .execute(path);
                              }
                              markNotFound(AudioCacheService.this, loadedFilename);
                              AudioCacheService.registerCache(loadedFilename, null);
                            }
                        }
                        // Nothing is broadcast when no registered map was found for the loaded
                        // file.
                        if(cacheOk) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else if(loadedFilename.equals(currentFilename)) {
                        switchToFile(loadedFilename, true);
                        if(loadedFilename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFilename = "";
                    } else if(loadedFilename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            if("garsario.spb.melody.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // In merge mode a missing file is only recorded in preferences; otherwise it is
            // reported as a generic error, but only for the load in flight.
            if("garsario.spb.melody.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Errors in merge mode are ignored, since no caller waits on them.
            if("garsario.spb.melody.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(!isMergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads that were recorded into another cache file. Autoplay fires
     * here when the flag survived the downloader receiver, DOWNLOADED is broadcast in either case,
     * and only a pending key releases a count of the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("garsario.spb.melody.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean playAfterDownloading = intent
                        .getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(playAfterDownloading) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending guarantees pendingDownloads is non-null, so the removal below
                    // needs no separate null check.
                    boolean isReleased = isPending(key);
                    if(isReleased) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // CANCELLED and ERROR only release the counter for a pending key; nothing is
            // broadcast.
            if("garsario.spb.melody.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null
                    && key.length() > 0
                    && isPending(key)
                ) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("garsario.spb.melody.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null
                    && key.length() > 0
                    && isPending(key)
                ) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Optional in-process observer; when set, it receives every status change after the broadcast
     * has gone out.
     */
    private StatusListener listener;

    private void broadcastDownloading(String key, String path) {
        Intent extraIntent = new Intent();
        extraIntent.setAction(BROADCAST_DOWNLOADING);
        extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extraIntent.putExtra(EXTRA_FROM_URI, key);
        extraIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(extraIntent);
    }

    /**
     * Hands clients a binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Order matters: the static context and directory are set before any map is used,
     * broadcastManager before any receiver is registered, and the channel before any notification
     * is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = getApplicationContext();
        // Every AudioCacheMap shares this static directory, the "audio" subfolder of the app cache
        // directory.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26+. Low importance, secret on the lock screen, and no badge,
        // lights or vibration keep progress updates quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(NOTIFICATION_CHANNEL,
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance with a writable one.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only when its field is null, so it is registered
        // once per instance; onDestroy unregisters it and nulls the field.
        if(downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("garsario.spb.melody.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("garsario.spb.melody.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("garsario.spb.melody.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("garsario.spb.melody.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("garsario.spb.melody.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("garsario.spb.melody.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("garsario.spb.melody.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("garsario.spb.melody.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save guard so that the first save is not refused.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("garsario.spb.melody.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("garsario.spb.melody.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("garsario.spb.melody.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("garsario.spb.melody.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("garsario.spb.melody.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("garsario.spb.melody.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("garsario.spb.melody.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Unregisters every receiver before saving, so the SAVED reply to this final save is not
     * handled by this instance and lastSaveTime is not advanced. The save must come before
     * cacheMap is nulled, because startSaving skips a null map.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the listeners stops the registered map from calling back into a destroyed
        // service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
        } else
        if(action.equals(ACTION_DELETE)) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uriString);
        } else
        if(action.equals(ACTION_DOWNLOAD)) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean playAfterDownloading = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uriString, overwrite, playAfterDownloading, autoplayIntent);
        } else
        if(action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing filename falls back to currentFilename when that is set.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With only-if-changed set, the save is skipped unless a change is newer than the last
            // successful save.
            if(!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else
        if(action.equals(ACTION_LOAD_CACHE)) {
            // The same fallback to currentFilename as for saving.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0
            ) {
                filename = currentFilename;
            }
            // Another file becomes current first, so that its LOADED is applied.
            if(filename != null && !filename.equals(currentFilename)) {
                switchToFile(filename, false);
            } else {
                load(filename);
            }
        } else
        if(action.equals(ACTION_SET_ITEM)) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
