/*
 * Drives the playlist screen against a loopback HTTP server that serves the stubs directory. The
 * first test lets the screen's start run the playlist manager service until the built-in playlist
 * is saved and listed. The other tests put a playlist of served files in place, open the screen,
 * pick rows and read the track-info dialog or the toast. Robolectric only records service starts,
 * so TestHost.startNext runs each one, and TestHost.await idles the main looper until the
 * asynchronous result shows.
 */
package com.cynelor.lagust12offline;

import static com.cynelor.lagust12offline.TestHost.await;
import static com.cynelor.lagust12offline.TestHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio556689Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Static state such as the current playlist and the local broadcaster outlives a test in
        // the process, so it is cleared before each test.
        TestHost.reset();
        server = TestHost.serveStubs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startExpandsSavesAndListsTheBuiltInPlaylist() throws Exception {
        Audio556689 activity = Robolectric.buildActivity(Audio556689.class).setup().get();
        // The screen's start asks for the playlist manager, and running it leads to a second start
        // of the same service. The test waits for that start to be queued, then runs it too, and
        // only after that does the stored status reach SAVED.
        startNext(Audio556689_PlaylistManager.class);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        startNext(Audio556689_PlaylistManager.class);
        await(() -> Audio556689_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);

        ListView tracks = activity.findViewById(R.id.tracks);
        // The list fills asynchronously, so the test waits for all three tracks rather than
        // reading the count at once.
        await(() -> tracks.getCount() == 3);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[2], tracks.getItemAtPosition(2));
    }

    /** Opens the screen on a playlist of these tracks, titled "T0", "T1"..., and described "D0", "D1"... */
    private static Audio556689 open(String... files) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
        }
        // The file addresses are passed again as the fourth array. The playlist must be current
        // before the activity is built so that the screen lists these tracks.
        Audio556689_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("t", "t")
                .expand(files, titles, descriptions, files).build());
        return Robolectric.buildActivity(Audio556689.class).setup().get();
    }

    /**
     * The row is clicked without a view, and its position is also passed as its id.
     */
    private static void pick(Audio556689 activity, int position) {
        ((ListView) activity.findViewById(R.id.tracks)).performItemClick(null, position, position);
    }

    private static String trackInfoText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void trackInfoShowsTheServedMetadata() throws Exception {
        // Picking a track makes the screen fetch that track's address plus ".json" from the stub
        // server, and the dialog shows the served artist, album and year.
        Audio556689 activity = open(TestHost.address(server, "track1.wav"), TestHost.address(server, "track2.wav"));
        pick(activity, 0);
        await(() -> activity.showingTrackInfo);
        // The message is the title, then the Artist, Album and Year lines, then the description,
        // each on its own line.
        assertEquals("T0\nArtist: Sample Ensemble\nAlbum: Test Tones\nYear: 2026\nD0", trackInfoText());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Waiting for the flag to clear means the next await sees the second track's dialog, not
        // the one just dismissed.
        await(() -> !activity.showingTrackInfo);
        pick(activity, 1);
        await(() -> activity.showingTrackInfo);
        assertEquals("T1\nArtist: Sample Quartet\nAlbum: Test Tones\nYear: 2025\nD1", trackInfoText());
    }

    @Test
    public void htmlAnswerIsRememberedAndTheNextPickShowsTitleAndDescription() throws Exception {
        // No JSON file for track3 is served, so the server answers with its HTML 404 page.
        String file = TestHost.address(server, "track3.wav");
        Audio556689 activity = open(file);
        pick(activity, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The screen remembers the metadata address that answered with HTML.
        assertEquals(file + ".json", activity.lastBadHtml);
        assertFalse(activity.showingTrackInfo);

        // With the server down, the second pick can only succeed without a fetch. The remembered
        // HTML answer leads to a dialog with just the title and description.
        server.stop(0);
        pick(activity, 0);
        await(() -> activity.showingTrackInfo);
        assertEquals("T0\nD0", trackInfoText());
    }

    @Test
    public void serverThatIsDownGivesTheUnableToast() throws Exception {
        // The server is stopped before the screen opens, so the fetch fails at the connection and
        // no HTML answer is ever read.
        server.stop(0);
        Audio556689 activity = open(TestHost.address(server, "track1.wav"));
        pick(activity, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed connection shows the same toast as an HTML answer but remembers no address,
        // which tells the two cases apart.
        assertNull(activity.lastBadHtml);
    }
}
