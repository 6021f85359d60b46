/*
 * Writes the audio cache map held for EXTRA_FILENAME to that private file, one request at a time
 * on the worker thread. The reply broadcast is SAVED, CANCELLED or ERROR, with the request's
 * extras attached.
 */
package com.cynelor.lagust12offline;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(EXTRA_FILENAME) to that file. AudioCacheService starts it
 * as a foreground service, on the notification channel that it creates.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    /**
     * The id under which the foreground notification is posted.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets AudioCacheUpdater run under its own worker name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground once per service instance, before any request is handled, on the
        // "audio_cache" channel.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the outcome both when no map is held for the file and when the write throws.
        String outcome = "ERROR";
        if (stopped) {
            outcome = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result(request, "com.example.lagust12offline.AudioCacheSaver.broadcast." + outcome));
    }
}
