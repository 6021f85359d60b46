/*
 * Tests the audio cache service against a loopback stub server with mounted external storage. The
 * covered work includes downloads run by FileDownloader, saving and loading the cache map through
 * AudioCacheSaver and AudioCacheLoader, deletes, merges, updates recorded through
 * AudioCacheUpdater, and status broadcasts. Robolectric only records the services the app starts,
 * so each test runs the expected one with TestHost.startNext and then waits for the matching local
 * broadcast. TestHost.reset in setUp clears the static cache maps, so tests do not share them.
 */
package com.cynelor.lagust12offline;

import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE;
import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_DELETED;
import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_DOWNLOADED;
import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_ERROR;
import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_LOADED;
import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_SAVED;
import static com.cynelor.lagust12offline.AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE;
import static com.cynelor.lagust12offline.TestHost.awaitAction;
import static com.cynelor.lagust12offline.TestHost.startNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Writable storage is required for queueDownload to accept a key; the refusal test
        // switches to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestHost.serveStubs();
        // All seven broadcast actions are recorded, so any test can wait on whichever answer it
        // expects.
        broadcasts = TestHost.record(BROADCAST_ACTION_DOWNLOADED, BROADCAST_ACTION_ALREADY_IN_CACHE, BROADCAST_ACTION_ERROR,
                BROADCAST_ACTION_DELETED, BROADCAST_ACTION_SAVED, BROADCAST_ACTION_LOADED, BROADCAST_ACTION_STATUS_CHANGE);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Queues the URL as the cache key, runs the FileDownloader start the service asked for, and
     * waits until the key is no longer pending. The key is returned for later checks.
     */
    private String download(String path) throws InterruptedException {
        String key = TestHost.address(server, path);
        assertTrue(service.queueDownload(key));
        startNext(FileDownloader.class);
        TestHost.await(() -> !service.isPending(key));
        return key;
    }

    @Test
    public void downloadKeepsTheFileAndKnowsItIsCached() throws Exception {
        String key = download("track1.wav");
        Intent downloaded = awaitAction(broadcasts, BROADCAST_ACTION_DOWNLOADED);
        assertEquals(key, downloaded.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
        assertTrue(service.isDownloaded(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        // The cached file must match the stub byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/track1.wav").toPath()), Files.readAllBytes(new File(service.getFilePath(key)).toPath()));

        // Queueing a cached key still returns true, but it answers ALREADY_IN_CACHE and starts no
        // service.
        assertTrue(service.queueDownload(key));
        TestHost.await(() -> broadcasts.stream().anyMatch(i -> BROADCAST_ACTION_ALREADY_IN_CACHE.equals(i.getAction())));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cacheIsSavedAndForegroundLeftAfterTheLastStartedDownload() throws Exception {
        String cached = download("track1.wav");
        // The service's map is stored under the name "cache" and that name is made current, so the
        // download below has a cache file to be saved into.
        AudioCacheService.putCacheMap("cache", service.cacheMap);
        service.setCurrentFile("cache", false);
        assertTrue(service.queueDownload(cached));
        awaitAction(broadcasts, BROADCAST_ACTION_ALREADY_IN_CACHE);

        String key = download("track2.wav");
        // After the last started download the service asks for a saver. Once that runs, the file
        // read back holds the new key and the service has left the foreground.
        startNext(AudioCacheSaver.class);
        awaitAction(broadcasts, BROADCAST_ACTION_SAVED);
        assertTrue(AudioCacheMap.read(app, "cache").isDownloaded(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerGivesErrorWithTheDownloadersMessage() throws Exception {
        // missing.wav is not in stubs, so the server answers with HTML. The error message names
        // text/html, the item is marked ERROR and no file is kept.
        String key = download("missing.wav");
        Intent error = awaitAction(broadcasts, BROADCAST_ACTION_ERROR);
        assertTrue(error.getStringExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
        assertFalse(service.isDownloaded(key));
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void downloadIsRefusedWhenStorageIsNotWritable() {
        // With read-only storage, queueDownload returns false, starts no service and posts no
        // foreground notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(service.queueDownload(TestHost.address(server, "track1.wav")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = download("track2.wav");
        String filePath = service.getFilePath(key);
        AudioCacheMap map = service.cacheMap;
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, key), 0, 2);
        // The current file changes before the delete ends: the map the delete came from is updated.
        service.setCurrentFile("other", false);
        // The deleted broadcast reports the path that was removed, which matches the path computed
        // before the delete.
        Intent deleted = awaitAction(broadcasts, BROADCAST_ACTION_DELETED);
        assertEquals(filePath, deleted.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        assertFalse(new File(filePath).exists());
        // The delete is checked on the map captured before switching files, not on the new current
        // map.
        assertFalse(map.isDownloaded(key));
    }

    @Test
    public void savedCacheLoadsBackAsTheCurrentMap() throws Exception {
        // k is kept and DOWNLOADED in the current map when it is saved to "cache".
        service.setKept("k", true);
        service.setStatus("k", CacheItem.Status.DOWNLOADED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache"), 0, 1);
        startNext(AudioCacheSaver.class);
        assertEquals("cache", awaitAction(broadcasts, BROADCAST_ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Dropping the static map and unkeeping k means isDownloaded("k") can only become true by
        // loading the saved file. Setting "cache" as the current file is what starts the loader.
        AudioCacheService.putCacheMap("cache", null);
        service.setKept("k", false);
        service.setCurrentFile("cache", false);
        startNext(AudioCacheLoader.class);
        awaitAction(broadcasts, BROADCAST_ACTION_LOADED);
        assertTrue(service.isDownloaded("k"));
        // The loaded map becomes both the service's current map and the static one stored under
        // "cache".
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("cache"));
    }

    @Test
    public void statusChangedDuringASaveIsSavedAgain() throws Exception {
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache"), 0, 1);
        // The 2 ms sleep places the status change after the save began. A later save with
        // ONLY_IF_CHANGED is expected to start a saver again.
        Thread.sleep(2);
        service.setStatus("k", CacheItem.Status.QUEUED);
        startNext(AudioCacheSaver.class);
        awaitAction(broadcasts, BROADCAST_ACTION_SAVED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingCacheFileGivesError() throws Exception {
        // Nothing was written under "cache", so loading it gives an error and no loaded broadcast.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache"), 0, 1);
        startNext(AudioCacheLoader.class);
        awaitAction(broadcasts, BROADCAST_ACTION_ERROR);
        assertFalse(broadcasts.stream().anyMatch(i -> BROADCAST_ACTION_LOADED.equals(i.getAction())));
    }

    @Test
    public void mergeAndDeleteTakesTheFilesItemsIntoTheCurrentMap() throws Exception {
        // The other file holds b as kept, and the current map holds a.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setKept("b", true);
        other.write(app, "other");
        service.setKept("a", true);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra("com.example.lagust12offline.extra.MERGE_AND_DELETE", true));
        startNext(AudioCacheLoader.class);
        awaitAction(broadcasts, BROADCAST_ACTION_LOADED);
        assertTrue(service.isDownloaded("a") && service.isDownloaded("b"));
        // The file's deletion is awaited on its own, since it may finish after the loaded
        // broadcast.
        TestHost.await(() -> !app.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The current file is "other" when the download is queued, so the download belongs to that
        // file.
        service.setCurrentFile("other", false);
        String key = TestHost.address(server, "track3.wav");
        service.queueDownload(key);
        Intent download = shadowOf(app).getNextStartedService();
        // Other starts queued ahead of the FileDownloader one are skipped.
        while (!FileDownloader.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        // Switching to "cache" before the download runs, and clearing recorded starts, means the
        // next start seen comes from the downloader.
        service.setCurrentFile("cache", false);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        TestHost.await(() -> shadowOf(app).peekNextStartedService() != null);
        // The downloader hands its result to an updater. The updater records the key in the file
        // "other" and leaves the current map without the key.
        startNext(AudioCacheUpdater.class);
        Intent downloaded = awaitAction(broadcasts, BROADCAST_ACTION_DOWNLOADED);
        assertEquals(key, downloaded.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI));
        assertTrue(AudioCacheMap.read(app, "other").isDownloaded(key));
        assertFalse(service.hasItem(key));
    }

    @Test
    public void boundClientsStatusChangesAreBroadcast() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        bound.setStatus("k", CacheItem.Status.QUEUED);
        Intent change = awaitAction(broadcasts, BROADCAST_ACTION_STATUS_CHANGE);
        assertEquals("k", change.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.BROADCAST_EXTRA_STATUS));
        assertTrue(bound.hasItem("k"));
    }
}
