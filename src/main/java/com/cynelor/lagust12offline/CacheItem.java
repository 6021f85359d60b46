package com.cynelor.lagust12offline;

/**
 * One entry of an AudioCacheMap: where the audio of a key is stored, whether it is kept and how
 * far its download is.
 */
class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    String filePath = "";
    boolean kept;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
