package com.cynelor.lagust12offline;

/**
 * What an audio cache tells its listeners.
 */
interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
