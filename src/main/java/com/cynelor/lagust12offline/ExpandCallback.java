package com.cynelor.lagust12offline;

/**
 * Takes the track info found for a track.
 */
interface ExpandCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
