/*
 * Keeps the audio cache map of one cache file in memory and runs its long tasks through other
 * services: FileDownloader fetches audio, and AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater read, write and update cache files. Requests arrive as start intents or direct
 * calls from a bound client. Replies come back as local broadcasts handled by four inner
 * receivers, which are registered in onCreate and removed in onDestroy. Every item status change
 * in cacheMap passes through serviceListener, which stamps a change time and rebroadcasts it.
 * pendingDownloads and activeDownloads track open downloads; when the count falls to zero the
 * service saves the map if it changed and leaves the foreground.
 */
package com.cynelor.lagust12offline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager, so only
     * receivers inside the same app process see them.
     */
    static final String BROADCAST_ACTION_DOWNLOADING = "com.example.lagust12offline.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.example.lagust12offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_ACTION_DOWNLOADED = "com.example.lagust12offline.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ACTION_ERROR = "com.example.lagust12offline.AudioCache.broadcast.ERROR";
    static final String BROADCAST_ACTION_LOADED = "com.example.lagust12offline.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ACTION_CANCELLED = "com.example.lagust12offline.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ACTION_SAVED = "com.example.lagust12offline.AudioCache.broadcast.SAVED";
    static final String BROADCAST_ACTION_DELETED = "com.example.lagust12offline.AudioCache.broadcast.DELETED";

    /**
     * Sent by serviceListener for every item status change, with the status enum name in
     * BROADCAST_EXTRA_STATUS and the item key in BROADCAST_EXTRA_FILE.
     */
    static final String BROADCAST_ACTION_STATUS_CHANGE = "com.example.lagust12offline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * This holds the same string as EXTRA_FROM_URI, and BROADCAST_EXTRA_FILENAME the same as
     * EXTRA_FILENAME, so a key put into a download intent under one name is read back from the
     * downloader's broadcasts under the other.
     */
    static final String BROADCAST_EXTRA_FROM_URI = "com.example.lagust12offline.extra.FROM_URI";
    static final String BROADCAST_EXTRA_TO_PATH = "com.example.lagust12offline.extra.TO_PATH";
    static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.example.lagust12offline.extra.ERROR_MESSAGE";
    static final String BROADCAST_EXTRA_FILENAME = "com.example.lagust12offline.extra.FILENAME";
    static final String BROADCAST_EXTRA_FILE = "com.example.lagust12offline.extra.FILE";

    static final String BROADCAST_EXTRA_STATUS = "com.example.lagust12offline.extra.STATUS";

    /**
     * Actions handled by onStartCommand; any other action is ignored and the service still returns
     * START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.example.lagust12offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.example.lagust12offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.lagust12offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.lagust12offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.example.lagust12offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.lagust12offline.AudioCache.action.DELETE";

    public static final String EXTRA_FILENAME = "com.example.lagust12offline.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.example.lagust12offline.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.example.lagust12offline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.example.lagust12offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =  "com.example.lagust12offline.extra.AUTOPLAY_INTENT";
    /**
     * On SAVE_CACHE, true makes onStartCommand skip the save when isChangedSinceSave reports
     * nothing new.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "com.example.lagust12offline.extra.ONLY_IF_CHANGED";

    /**
     * markNotFound stores "notfound_" plus a cache file name as true in this preferences file, and
     * hasNotFound reads that flag back.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * Name of the cache file that cacheMap belongs to. Each download carries it, and the
     * downloader receiver compares it with the name echoed back to tell this file's downloads from
     * others. Before any file is set it is empty.
     */
    String currentFile = "";
    /**
     * Name of the load in flight. Loader replies for any other name are ignored, and loadFile will
     * not start the same name twice until this is cleared.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. Saver replies for other names are ignored, and startSave refuses
     * a second save of this name until a reply clears it.
     */
    private String savingFilename;
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private String queuedFilename = "";

    /**
     * Keys whose downloads are still open. The set is created on first use and set back to null
     * whenever it empties, so null and empty both mean none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of open downloads holding the service in the foreground. It is clamped at zero, and
     * reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handed to every map made or adopted here, so deletes that a map carries out itself are
     * reported as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String filename, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(filename, filePath);
            } else {
                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built with mapListener only. onCreate attaches serviceListener or swaps in a fresh map, so
     * status changes are broadcast only after onCreate has run.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private AudioCacheApi.StatusListener serviceListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // isChangedSinceSave compares this timestamp with lastSaveTime, so any status change
            // makes the next saveIfChanged write the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            intent.putExtra(BROADCAST_EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.statusListener != null) AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
    };
    private AudioCacheApi.StatusListener statusListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only when the cache file name it
     * echoes equals currentFile or the current map already has its key; everything else is
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;
            String f = intent.getStringExtra("com.example.lagust12offline.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME that download put into its intent.
            // Because currentFile starts empty, a download started before any file was set still
            // matches while currentFile is empty.
            if (f != null && f.equals(currentFile)) isCurrent = true;

            if ("com.example.lagust12offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                // The key is marked pending so the end broadcasts count it down later.
                // activeDownloads is raised only for a download this instance did not start.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.hasItem(key))) {
                    String filePath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    if (!isPending(key)) activeDownloads++;
                    addPending(key);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_FROM_URI, key);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if ("com.example.lagust12offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    // A download of another cache file, with its file name and path, is handed on
                    // to AudioCacheUpdater below. It autoplays and is broadcast once the updater
                    // has saved it.
                    boolean forwarded = !isCurrent && f != null && !f.isEmpty() && filePath != null && !filePath.isEmpty();
                    // Even a forwarded download is marked kept and DOWNLOADED in the current map
                    // when that map has the key; only the autoplay and the DOWNLOADED broadcast
                    // are left to the updater path.
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setKept(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (!forwarded && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // dropped, so the download still completes without autoplay.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be read before the key is removed from pendingDownloads below,
                        // since removal makes isPending false and the open download would then
                        // never be counted down.
                        boolean pendingEndUpdated = (isCurrent || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (!forwarded) broadcastDownloaded(key, filePath);

                        // Example: two downloads started here give activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1 and nothing else happens; the second lowers it
                        // to 0, saves the map if it changed and removes the foreground
                        // notification.
                        if (pendingEndUpdated) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This is checked outside the hasItem test, so a download belonging to another
                    // cache file is handed on even when the current map has no entry for its key.
                    if (forwarded) {
                        // Let AudioCacheUpdater record the download in the cache file it belongs to.
                        // All extras of the downloader broadcast are copied first, so the autoplay
                        // flag and PendingIntent reach the updater. The three explicit extras then
                        // override any extras with the same names.
                        Intent updaterIntent = new Intent("com.example.lagust12offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.example.lagust12offline.extra.AUDIO_CACHE_FILENAME", f);
                        updaterIntent.putExtra("com.example.lagust12offline.extra.KEY", key);
                        updaterIntent.putExtra("com.example.lagust12offline.extra.PATH", filePath);

                        // ContextCompat calls startForegroundService on API 26 and later and
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                return;
            }
            // Turns byte counts into the shared progress notification. The visible text is the
            // last path segment after '/' or, failing that, '\\'; for example "/cache/a/track.mp3"
            // shows "track.mp3", and a path with neither separator is shown whole.
            if ("com.example.lagust12offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.example.lagust12offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.lagust12offline.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);

                        String filename = "";
                        if (filePath != null) {
                            int sep = filePath.lastIndexOf('/');
                            if (sep < 0) sep = filePath.lastIndexOf('\\');
                            if (sep >= 0) {
                                filename = filePath.substring(sep + 1);
                            } else {
                                filename = filePath;
                            }
                        }

                        // The builder is shared with download, so the text and progress set here
                        // remain until the next call changes them. The total and done byte counts
                        // are cast to int for setProgress.
                        NotificationCompat.Builder builder = getProgressNotification().setContentText(filename).setProgress((int) total, (int) progress, false);
                        Notification notification = builder.build();
                        // Uses the same notification id that startForeground uses, so this
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
                return;
            }
            // Marks the item CANCELLED and closes the open download. Unlike DOWNLOADED it sends no
            // broadcast of its own; clients learn of the change through the STATUS_CHANGE
            // broadcast from serviceListener.
            if ("com.example.lagust12offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Marks the item ERROR and passes on the downloader's message when one is given.
            // Without a message a generic ERROR broadcast with an empty file extra is sent.
            if ("com.example.lagust12offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, message);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        // Same countdown as for DOWNLOADED. Here pendingDownloads is only read
                        // after isPending has been checked, so no saved flag is needed.
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Each branch acts only on the name held in
     * savingFilename, then clears it so the same file can be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagust12offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the start time rather than the time of the reply, so changes stamped
                    // while the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // lastSaveTime is left unchanged, so the changes stay unsaved and the next
            // saveIfChanged tries again.
            if ("com.example.lagust12offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // As with a cancel, the failed save leaves lastSaveTime alone, so the map is still
            // seen as changed.
            if ("com.example.lagust12offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A MERGE_AND_DELETE load brings another cache file
     * into the current one; a plain load is taken only when it is for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagust12offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path: adopt the map held in cacheMaps for the loaded name, fold the
                    // current map's entries into it, make it current under currentFile, delete the
                    // loaded file, flag its name not found and mark the result as changed so it
                    // gets saved.
                    if (intent.getBooleanExtra("com.example.lagust12offline.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // When no map is held under the loaded name, nothing happens and no
                            // LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.statusListener = serviceListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }

                                cacheMap = map;

                                // The merged map is stored under currentFile before the loaded
                                // name is removed below; the earlier check that the two names
                                // differ keeps that removal from dropping the current entry.
                                putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place this name was loaded from by
                                // name.
                                File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete result is not used; the name is flagged not found
                                    // below whether or not the file is removed.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) cacheMaps.remove(filename);

                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under currentFile.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // setCurrentFile adopts the map held under this name and merges the
                        // previous map's entries into it. If none is held, it stores an empty map;
                        // its loadFile call then starts nothing, because loadingFilename still
                        // holds this name until it is cleared below.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.lagust12offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }
            // For a merge load, a missing file is only recorded through markNotFound. For the
            // plain load in flight it ends that load with a generic error.
            if ("com.example.lagust12offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.example.lagust12offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
                return;
            }
            // Errors from merge loads are dropped without a broadcast; only the plain load in
            // flight reports one.
            if ("com.example.lagust12offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.example.lagust12offline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads handed on by the downloader receiver.
     * These end the open download for the key if it is pending here, using the same countdown as
     * the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagust12offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagust12offline.extra.KEY");
                if (key != null && key.length() > 0) {

                    String filePath = intent.getStringExtra("com.example.lagust12offline.extra.PATH");

                    // The autoplay flag and PendingIntent are read from this broadcast; the
                    // downloader receiver skipped autoplay for forwarded downloads, so it is fired
                    // only here.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a key pending in this
                    // instance also lowers the count and may end the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
                return;
            }
            // A cancel or error from the updater only closes the pending count. It sends no
            // broadcast and changes no item status here.
            if ("com.example.lagust12offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagust12offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.lagust12offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.lagust12offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Maps by cache file name, shared by every service instance in the process. It is created on
     * first put and keeps its entries after a service instance is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for the name. A null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map was ever stored, or when none is held
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Returns true only after markNotFound has stored the flag for this name; an empty name always
     * gives false.
     */
    static boolean hasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sprefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sprefs != null) {
                String key = NOTFOUND_KEY_PREFIX + filename;
                result = sprefs.getBoolean(key, false);
            }
        }

        return result;
    }

    /**
     * apply() writes the flag to disk in the background, but later reads through the same
     * preferences object see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sprefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sprefs != null) {
                SharedPreferences.Editor editor = sprefs.edit();
                if (editor != null) {
                    String key = NOTFOUND_KEY_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    public AudioCacheService() {
        super();
    }

    /**
     * This compares wall-clock times. lastChangeTime is set on each status change and after loads,
     * while lastSaveTime is set only when the saver reports SAVED for the name in savingFilename,
     * to the time that save started, so changes made during the save still count.
     */
    private boolean isChangedSinceSave() {
        // Example: a status change at time 1000 and a save started at 900 that reported SAVED
        // leave lastSaveTime 900, so 1000 > 900 and the map still counts as changed.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Writes the current file's map only when it changed since the last completed save. startSave
     * ignores the call when currentFile is empty.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The saver intent carries only the file name; the map is placed in cacheMaps under that name
     * first. A save for a name already being saved is refused, and the start time is kept for the
     * SAVED reply.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * One builder is built lazily and reused on the "audio_cache" channel that onCreate creates on
     * API 26 and later. Callers change its text and progress in place.
     */
    private NotificationCompat.Builder getProgressNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service. Returning true from onUnbind
        // asks the system to call onRebind on later binds.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent,
        // since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing map or the shared empty map with a fresh one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener status changes would not be timestamped or broadcast, and
        // saveIfChanged would never see them.
        cacheMap.statusListener = serviceListener;

        // Each receiver is registered at most once, guarded by its field being null. onDestroy
        // unregisters it and clears the field again.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagust12offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagust12offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagust12offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagust12offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagust12offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagust12offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagust12offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagust12offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagust12offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagust12offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagust12offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagust12offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagust12offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagust12offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagust12offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no reply from a helper service reaches this instance while it is
        // being torn down.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared just above, so a save of the current file is not blocked by
        // an earlier one. Its SAVED reply is not received, because the saver receiver is already
        // gone.
        saveIfChanged();

        // Listeners are detached so the map no longer calls back into this destroyed service. A
        // map stored in cacheMaps stays there under its name.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Start with nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to currentFile when one is set.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !isChangedSinceSave()) {
                return Service.START_NOT_STICKY;
            } else {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The key is the source URI; overwrite, the autoplay flag and the PendingIntent are
            // passed on to download unchanged.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCached(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes the map held for this name current, reattaching this service's listeners. With
     * isNewMap true, entries of the previous map are merged into it first. currentFile is set in
     * both branches.
     */
    final void setCurrentFile(String filename, boolean isNewMap) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            // No map is held for this file yet: start an empty one and load the file into it
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;

            putCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            newMap.mapListener = mapListener;
            newMap.statusListener = serviceListener;

            if (isNewMap && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }

            cacheMap = newMap;
        }
        currentFile = filename;

    }

    /**
     * False for a null key or when no downloads are open.
     */
    final boolean isPending(String key) {
        if (pendingDownloads != null && key != null && pendingDownloads.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started. It returns false with no map, a null or empty key, or storage that is
     * not writable.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(key)) return true; // Treat pending as in cache, so don't try to re-download

        if (cacheMap != null && key != null && key.length() > 0) {
            String filePath = "";

            // The map entry is trusted only if the file still exists on disk; otherwise the code
            // falls through and downloads again to a freshly created path.
            if (!overwrite && cacheMap.isDownloaded(key)) {
                filePath = cacheMap.getFilePath(key);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_FROM_URI, key);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return true;
                }
            }

            if (StorageFlags.isWritable()) {
                // Setting QUEUED goes through serviceListener, so it is broadcast and stamps a
                // change before the download starts.
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // Make sure directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                filePath = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, key);
                downloadIntent.putExtra(BROADCAST_EXTRA_TO_PATH, cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.example.lagust12offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra("com.example.lagust12offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.lagust12offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached copy above is reused.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.lagust12offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Each download started here raises activeDownloads and enters the foreground.
                // The DOWNLOADED, CANCELLED and ERROR broadcasts from the downloader and updater
                // lower it again.
                NotificationCompat.Builder builder = getProgressNotification().setContentText("");
                Notification notification = builder.build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(downloadIntent);

                // Marking the key pending here makes the downloader's later DOWNLOADING broadcast
                // see it as pending, so activeDownloads is not raised a second time.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when storage is writable and the key is downloaded, even when its path is empty
     * and nothing is deleted. It returns false otherwise, including when no map is set.
     */
    public final boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {

            if (StorageFlags.isWritable() && cacheMap.isDownloaded(key)) {
                final String filename = key;
                final String filePath = cacheMap.getFilePath(key);
                // The map is captured now, because cacheMap may be replaced or set to null before
                // the delete finishes.
                final AudioCacheMap map = cacheMap;

                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The callback updates the map the delete was started on, even if the
                        // current map has changed or the service is gone by then.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    map.setKept(filename, false);
                                    map.setStatus(filename, CacheItem.Status.READY);

                                    broadcastDeleted(filename, filePath);
                                } else {
                                    // A failed delete leaves the item kept and its status
                                    // unchanged, and reports an ERROR with the path.
                                    broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    } else {
                        // The file is already gone, so the item is no longer kept
                        cacheMap.setKept(filename, false);
                        cacheMap.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() only when no map is set, for example after onDestroy; otherwise it
     * returns what the map returns for the key.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = null;

        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * This query and the two below answer false or an empty path when no map is set, instead of
     * failing.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * These setters do nothing when no map is set; otherwise the map's listeners broadcast any
     * resulting status change.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setKept(String key, boolean isKept) {
        if (cacheMap != null) cacheMap.setKept(key, isKept);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Starts AudioCacheLoader for the name unless that same name is already loading. The reply is
     * handled by the loader receiver, which takes a plain load only when the name equals
     * currentFile.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;

                startService(intent);

                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Saves the current map under any given name, not only currentFile, and that name then holds
     * this map in cacheMaps.
     */
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * A generic error: the file extra is empty and no message is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(BROADCAST_EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves; the extra carries the cache file name, not an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, callers pass the item key, which goes out in the FROM_URI extra
     * together with the deleted path.
     */
    final void broadcastDeleted(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, filename);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with DELETED, the first argument is the item key and is sent as the FROM_URI extra with
     * the downloaded path.
     */
    final void broadcastDownloaded(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, filename);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }
}
