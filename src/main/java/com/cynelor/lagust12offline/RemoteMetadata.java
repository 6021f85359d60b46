package com.cynelor.lagust12offline;

/**
 * The track info read from a track's metadata document.
 */
class RemoteMetadata extends TrackInfo {

    RemoteMetadata(String artist, String album, String year) {
        super(artist, album, year);
    }
}
