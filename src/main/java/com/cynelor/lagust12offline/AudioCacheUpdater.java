package com.cynelor.lagust12offline;

import android.content.Intent;

/**
 * Records a finished download in the cache of AUDIO_CACHE_FILENAME, the map held for that name or
 * else its file, and saves that file. Started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String filename = request.getStringExtra("com.example.lagust12offline.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.lagust12offline.extra.KEY");
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = AudioCacheMap.read(this, filename);
            if (stopped) {
                outcome = "CANCELLED";
            } else {
                map.setFilePath(key, request.getStringExtra("com.example.lagust12offline.extra.PATH"));
                map.setKept(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
            }
        } catch (Exception e) {
            outcome = "ERROR";
        }
        broadcast(result(request, "com.example.lagust12offline.AudioCacheUpdater.broadcast." + outcome));
    }
}
