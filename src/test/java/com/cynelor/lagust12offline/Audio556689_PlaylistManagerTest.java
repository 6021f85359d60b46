/*
 * Tests the playlist manager service by calling its onStartCommand directly. Each call is paired
 * with a wait for the local broadcast that answers it, and the test then checks that broadcast's
 * extras, the static current playlist and the status stored in shared preferences. Action and
 * broadcast names come from the service's prefix, while extra names are spelled out here as
 * strings. The tests cover a save-then-load round trip, expansion from resource arrays with a
 * save, cancelling, the reasons a load finds nothing, errors when there is no playlist or no
 * filename, and the status queries.
 */
package com.cynelor.lagust12offline;

import static com.cynelor.lagust12offline.TestHost.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556689_PlaylistManagerTest {
    /**
     * These extra names are written out by hand, so renaming an extra in the service means
     * changing it here too.
     */
    private static final String EXTRA = "com.cynelor.lagust12offline.PlaylistManager.extra.";
    private static final String BROADCAST = Audio556689_PlaylistManager.getActionPrefix() + "broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio556689_PlaylistManager service;
    private List<Intent> broadcasts;
    private int startId;

    @Before
    public void setUp() {
        TestHost.reset();
        // The receiver is registered before the service is created, so no answer broadcast can be
        // missed.
        broadcasts = TestHost.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        // The service is created but never started by Robolectric; every command goes through send
        // or a direct onStartCommand call with a rising start id.
        service = Robolectric.buildService(Audio556689_PlaylistManager.class).create().get();
    }

    private Intent intent(String action, String filename) {
        // Commands are explicit intents whose action is the service prefix plus "action." plus the
        // command name.
        Intent intent = new Intent(Audio556689_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio556689_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Hands the intent to the service as Android does and waits for its answer. */
    private Intent send(Intent intent, String answer) throws InterruptedException {
        // Clearing the list first makes awaitAction, and the later broadcasts.get(0), see only the
        // answers to this command.
        broadcasts.clear();
        service.onStartCommand(intent, 0, ++startId);
        return awaitAction(broadcasts, BROADCAST + answer);
    }

    private static Playlist playlist(String id, String... files) {
        // The same array serves as files, titles, descriptions and the fourth array, so item i's
        // file is files[i]. For example, "b" is the second file of p1.
        return new Playlist.PlaylistExpander(id, "Name " + id).expand(files, files, files, files).build();
    }

    private void savePlaylist(String filename) throws InterruptedException {
        Audio556689_PlaylistManager.setCurrentPlaylist(playlist("p1", "a", "b"));
        send(intent("SAVE", filename), "PLAYLIST_SAVED");
        // Clearing the current playlist after saving means a later load can only get p1 by reading
        // the file.
        Audio556689_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void saveThenLoadGivesTheSavedPlaylist() throws InterruptedException {
        savePlaylist("saved");
        assertEquals(PlaylistStatus.SAVED, Audio556689_PlaylistManager.getStatus(app));

        Intent loaded = send(Audio556689_PlaylistManager.createLoadIntent(app, "saved"), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio556689_PlaylistManager.getCurrentPlaylist();
        assertEquals("Name p1", playlist.name);
        assertEquals("b", playlist.items.get(1).file);
        // After a load the stored status reads FRESH rather than the SAVED left by the save.
        assertEquals(PlaylistStatus.FRESH, Audio556689_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandBuildsTracksFromArraysKeepsPlaylistFieldsAndSaves() throws InterruptedException {
        // The old playlist has no tracks but carries set values in version, position, flags and
        // extras, so the test can check that expanding keeps them.
        Playlist old = playlist("p2");
        old.version = 3;
        old.position = 1;
        old.flags = 4;
        old.extras = "x";
        Audio556689_PlaylistManager.setCurrentPlaylist(old);
        // The four resource ids name the arrays to build tracks from. SAVE_AFTER_EXPANDING makes
        // the service also save under "expanded", so its final answer is PLAYLIST_SAVED.
        Intent expand = intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(expand, "PLAYLIST_SAVED");
        // The first answer recorded after the clear carries p2, the old playlist's id.
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        send(Audio556689_PlaylistManager.createLoadIntent(app, "expanded"), "PLAYLIST_LOADED");
        Playlist loaded = Audio556689_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, loaded.items.size());
        AudioItem last = loaded.items.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_descriptions)[titles.length - 1], last.description);
        // The values 3, 1, 4 and "x" survive the expansion, the save and the reload.
        assertEquals("3 1 4 x", loaded.version + " " + loaded.position + " " + loaded.flags + " " + loaded.extras);
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() throws InterruptedException {
        savePlaylist("saved");
        // CANCEL is sent without waiting for an answer. The test expects the next LOAD to end in
        // ERROR with CANCELLED_LOADING, and the EXPAND after it with CANCELLED_EXPANDING.
        service.onStartCommand(intent("CANCEL", null), 0, ++startId);
        Intent error = send(Audio556689_PlaylistManager.createLoadIntent(app, "saved"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        Audio556689_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        error = send(intent("EXPAND", ""), "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // Idling the service's private looper, read by reflection, and then the main looper
        // flushes any late answer. This lets the count prove that the expand gave exactly one
        // broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio556689_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws InterruptedException {
        // Nothing was saved under "missing", so the load answers NOT_LOADED with NOT_FOUND rather
        // than an error.
        Intent missing = send(Audio556689_PlaylistManager.createLoadIntent(app, "missing"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        savePlaylist("old");
        // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE on the next load, so
        // that load reports STALE.
        Thread.sleep(5);
        Intent stale = send(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // An empty filename is treated as an error, ERROR_LOADING, not as a playlist that was not
        // found.
        Intent unnamed = send(Audio556689_PlaylistManager.createLoadIntent(app, ""), "ERROR");
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutPlaylistGiveErrors() throws InterruptedException {
        // setUp left no current playlist, so both EXPAND and SAVE fail. A playlist with an empty
        // filename still gives ERROR_SAVING.
        assertEquals("ERROR_EXPANDING", send(intent("EXPAND", "f"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", send(intent("SAVE", "f"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        Audio556689_PlaylistManager.setCurrentPlaylist(playlist("p4"));
        assertEquals("ERROR_SAVING", send(intent("SAVE", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusCallsReadTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio556689_PlaylistManager.getStatus(app));
        String[] statuses = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        // Each expected string is isLoading, isSaving and isExpanding for the status at the same
        // index. EXPANDING makes all three true, and SAVED makes all three false.
        String[] expected = {"true false false", "false true false", "true true true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // The status is written straight into the preferences file the service reads. commit
            // writes synchronously, so the following reads see the new value.
            app.getSharedPreferences("com.cynelor.lagust12offline.Audio556689.PlaylistManager", 0).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i], Audio556689_PlaylistManager.isLoading(app) + " " + Audio556689_PlaylistManager.isSaving(app) + " " + Audio556689_PlaylistManager.isExpanding(app));
        }
        assertEquals(PlaylistStatus.SAVED, Audio556689_PlaylistManager.getStatus(app));
    }
}
