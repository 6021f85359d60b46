/*
 * Copies a TrackInfo for one AudioItem into the activity's track info fields and opens dialog 2.
 * Title and description always come from the AudioItem. Artist, album and year come from the
 * TrackInfo, or are empty strings when it is null, and shoutcast is always empty.
 */
package com.cynelor.lagust12offline;

final class TrackInfoCallback implements ExpandCallback {
    
    final Audio556689 _parent;
    final AudioItem _audioItem;
    
    TrackInfoCallback(Audio556689 parent, AudioItem audioItem) {
        _parent = parent;
        _audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        _parent.removeDialog(3);
        _parent.closeJsonHtmlConnections();
        
        _parent.trackInfoTitle = _audioItem.title;
        if (trackInfo != null) {
            _parent.trackInfoArtist = trackInfo.artist;
            _parent.trackInfoAlbum = trackInfo.album;
            _parent.trackInfoYear = trackInfo.year;
        }
        else {
            _parent.trackInfoArtist = "";
            _parent.trackInfoAlbum = "";
            _parent.trackInfoYear = "";
        }
        _parent.trackInfoShoutcast = "";
        _parent.trackInfoDescription = _audioItem.description;
        _parent.reset_text();
        _parent.showingTrackInfo = true;
        _parent.stop_metadata_task();
        _parent.showDialog(2);
        
    }
}
