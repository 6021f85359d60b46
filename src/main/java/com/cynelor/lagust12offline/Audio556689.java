/*
 * Lists the current playlist's track titles and shows info for a picked track. On start it
 * registers for the playlist manager's local broadcasts, then either lists the playlist it already
 * holds or asks it to load the file "playlist". A not-loaded answer makes an empty playlist
 * current and asks the manager to expand it from resource arrays and save it. A tap shows progress
 * dialog 3, then shows the track's info at once or fetches its ".json" metadata document with a
 * RemoteMetadataTask. The trackInfo fields are the shared state that reset_text turns into dialog
 * 2's message.
 */
package com.cynelor.lagust12offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The player screen: the cover over the current playlist's tracks. Picking a track shows its info
 * in dialog 2, with dialog 3 up while the info is fetched.
 */
public class Audio556689 extends Activity {

    /**
     * Used as the file to load, as the new playlist's id, and as the file to save after expanding.
     */
    static final String PLAYLIST_FILENAME = "playlist";

    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo;
    /** The metadata address whose last answer was HTML or unreadable. */
    String lastBadHtml;

    /**
     * Dialog 2 is built with this text, and reset_text keeps it and the open dialog in step.
     */
    private String trackInfoText = "";
    /**
     * Null until onCreateDialog(2) runs, so reset_text may only store the text.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Holds at most one fetch, because pickTrack cancels the previous task before starting
     * another.
     */
    private RemoteMetadataTask metadataTask;
    private ArrayAdapter<String> trackTitles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers three actions, so the else branch covers both PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED.
            if ((Audio556689_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBuiltInPlaylist();
            } else {
                listTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Starts empty; listTracks fills it in the order of the playlist's items.
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(trackTitles);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to items because listTracks adds one title per item
                // in list order.
                pickTrack(Audio556689_PlaylistManager.getCurrentPlaylist().items.get(position));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        String prefix = Audio556689_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Broadcasts may carry CATEGORY_DEFAULT, and an intent matches only if the filter has all
        // of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onStop, so the list is updated only while the screen
        // is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A playlist the manager already holds is listed without reloading; otherwise the answer
        // to the load request arrives through playlistReceiver.
        if (Audio556689_PlaylistManager.getCurrentPlaylist() != null) {
            listTracks();
        } else {
            startService(Audio556689_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch still running.
        stop_metadata_task();
        super.onDestroy();
    }

    /**
     * Makes an empty playlist current and has it expanded from the built-in arrays, then saved.
     */
    private void expandBuiltInPlaylist() {
        // build() runs before any expansion, so the current playlist is empty with id "playlist"
        // until PLAYLIST_EXPANDED relists it.
        Audio556689_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
        Intent intent = new Intent(Audio556689_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio556689_PlaylistManager.class);
        // The four arrays are paired by index, one track per entry.
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void listTracks() {
        // Clearing first keeps a relist after PLAYLIST_EXPANDED from duplicating titles.
        trackTitles.clear();
        Playlist playlist = Audio556689_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (AudioItem item : playlist.items) {
                trackTitles.add(item.title);
            }
        }
    }

    private void pickTrack(AudioItem audioItem) {
        showDialog(3);
        String metadataAddress = audioItem.file + ".json";
        // Local files, and an address whose last answer was HTML or unreadable, skip the network,
        // and the info comes from the item alone.
        if (metadataAddress.equals(lastBadHtml) || !(audioItem.file.startsWith("http://") || audioItem.file.startsWith("https://"))) {
            runOnUiThread(new ShowTrackInfoRunnable(this, audioItem));
        } else {
            // Cancelling first means only the newest pick can deliver a result.
            stop_metadata_task();
            metadataTask = new RemoteMetadataTask(new TrackInfoResultListener(this, audioItem));
            metadataTask.execute(metadataAddress);
        }
    }

    /**
     * Shows the fetched info of the track, or a toast when there is none.
     */
    void showTrackInfo(AudioItem audioItem, final RemoteMetadata metadata) {
        // A null value is what a failed fetch delivers.
        if (metadata == null) {
            runOnUiThread(new UnableToGetTrackInfoRunnable(this));
        } else {
            final ExpandCallback callback = new TrackInfoCallback(this, audioItem);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(metadata);
                }
            });
        }
    }

    /**
     * Composes dialog 2's text: the title, then each field that is not empty.
     */
    void reset_text() {
        // For example, with album and description empty, the text is the title followed by the
        // labelled artist, the labelled year and the shoutcast line if set.
        StringBuilder text = new StringBuilder(trackInfoTitle);
        String[] lines = {
                labelled(R.string.track_info_artist, trackInfoArtist),
                labelled(R.string.track_info_album, trackInfoAlbum),
                labelled(R.string.track_info_year, trackInfoYear),
                trackInfoShoutcast,
                trackInfoDescription
        };
        for (String line : lines) {
            // Null and empty entries are skipped so the message has no blank lines.
            if (line != null && line.length() > 0) text.append('\n').append(line);
        }
        trackInfoText = text.toString();
        // Once the dialog exists, it is updated in place; before that, onCreateDialog picks up
        // trackInfoText.
        if (trackInfoDialog != null) trackInfoDialog.setMessage(trackInfoText);
    }

    private String labelled(int resId, String value) {
        // The value is formatted into the resource string. An empty value stays empty, so
        // reset_text drops that line.
        return value != null && value.length() > 0 ? getString(resId, value) : "";
    }

    void closeJsonHtmlConnections() {
        // Only disconnects; unlike stop_metadata_task, it neither cancels the task nor forgets it.
        if (metadataTask != null) metadataTask.close();
    }

    void stop_metadata_task() {
        if (metadataTask != null) {
            // Clearing the field keeps a later call from cancelling an already cancelled task.
            metadataTask.cancel(true);
            metadataTask = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and reuses it, so later text changes go through
        // setMessage in reset_text.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });
            return trackInfoDialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.fetching_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
