package com.cynelor.lagust12offline;

/**
 * One track of a Playlist. file is the audio's address; its metadata document is at file + ".json".
 */
class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
