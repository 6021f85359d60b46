package com.cynelor.lagust12offline;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file EXTRA_FILENAME into a new AudioCacheMap and holds it with
 * AudioCacheService.putCacheMap. Its broadcasts carry the request's extras, MERGE_AND_DELETE
 * among them.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            if (stopped) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (Exception e) {
            outcome = "ERROR";
        }
        broadcast(result(request, "com.example.lagust12offline.AudioCacheLoader.broadcast." + outcome));
    }
}
