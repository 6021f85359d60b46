/*
 * Fills the activity's track info fields from the AudioItem alone and opens dialog 2. It first
 * removes dialog 3 and calls closeJsonHtmlConnections and stop_metadata_task; artist, album, year
 * and shoutcast become empty strings.
 */
package com.cynelor.lagust12offline;

/**
 * Shows the track info dialog with only the title and description of the audio item.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio556689 _parent;
    final AudioItem _audioItem;

    ShowTrackInfoRunnable(Audio556689 parent, AudioItem audioItem) {
        _parent = parent;
        _audioItem = audioItem;
    }

    public final void run() {
        _parent.removeDialog(3);
        _parent.closeJsonHtmlConnections();
        _parent.stop_metadata_task();
        
        _parent.trackInfoTitle = _audioItem.title;
        _parent.trackInfoArtist = _parent.trackInfoAlbum = _parent.trackInfoYear = _parent.trackInfoShoutcast = ""; 
        _parent.trackInfoDescription = _audioItem.description;
        _parent.reset_text();
        _parent.showingTrackInfo = true;
        _parent.showDialog(2);
        
    }
}
