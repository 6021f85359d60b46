package com.cynelor.lagust12offline;

/**
 * Holds the playlist that is playing. There is no playback engine; Audio556689_PlaylistManager
 * calls these hooks when a playlist is loaded or expanded.
 */
class AudioService {

    private static volatile Playlist playingPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        playingPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playingPlaylist = playlist;
    }
}
